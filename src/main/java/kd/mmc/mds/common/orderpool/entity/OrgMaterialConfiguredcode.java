/*
 * Immutable three-id key; equals and hashCode use the same three fields, so instances work as
 * HashMap or HashSet keys, and null ids count as equal to null.
 */
package kd.mmc.mds.common.orderpool.entity;

import java.util.Objects;

/**
 * 组织、整机物料、配置号：资源校验中一组订单池数据的键。三个id都相等时视为同一个键。
 */
public class OrgMaterialConfiguredcode {

	private final Long orgId;

	private final Long materialId;

	private final Long configuredcodeId;

	public OrgMaterialConfiguredcode(Long orgId, Long materialId, Long configuredcodeId) {
		this.orgId = orgId;
		this.materialId = materialId;
		this.configuredcodeId = configuredcodeId;
	}

	public Long getOrgId() {
		return orgId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof OrgMaterialConfiguredcode)) {
			return false;
		}
		OrgMaterialConfiguredcode other = (OrgMaterialConfiguredcode) obj;
		return Objects.equals(orgId, other.orgId) && Objects.equals(materialId, other.materialId)
				&& Objects.equals(configuredcodeId, other.configuredcodeId);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal keys always get the same hash.
		return Objects.hash(orgId, materialId, configuredcodeId);
	}
}
