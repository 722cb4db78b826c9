/*
 * Checks ResourceCheckUtil.resourceCheck, which takes keys "material&&configuration&&org" and
 * returns, per org, material and configuration, a map from material id to messages about missing
 * resources. The helpers insert each kind of resource with an id offset by kind: 1000 for the
 * material plan, 2000 for manufacturing info, 3000 for routing and 4000 for the BOM. This keeps
 * ids for one material from clashing across tables. A complete machine maps to an empty inner map.
 * A machine whose BOM expansion is empty gets a single message and is also removed from the
 * caller's input set.
 */
package kd.mmc.mds.common.orderpool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;
import kd.mmc.mds.common.FreshStart;

/**
 * Resource check of whole machines (material plan, BOM, routing) and of their BOM components.
 */
public class ResourceCheckUtilTest {

	/**
	 * Every row and key uses this one org and configuration code, so results have exactly one
	 * entry per machine.
	 */
	static final long ORG = 200L;
	static final long CONF = 9L;

	@BeforeEach
	void setUp() {
		FreshStart.start();
		// Materials 1 to 4 are machines and 11 to 15 are components. Each needs a number and a
		// name because the messages quote both, e.g. "M2 Mat2".
		for (long id : new long[] { 1, 2, 3, 4, 11, 12, 13, 14, 15 }) {
			Store.update("insert into t_bd_material(fid, fnumber, fname) values (?, ?, ?)", id, "M" + id, "Mat" + id);
		}
	}

	static void plan(long material) {
		Store.update("insert into t_mpdm_materialplan(fid, fmasterid, fcreateorg, fstatus, fenable) values (?, ?, ?, 'C', '1')",
				1000 + material, material, ORG);
	}

	/**
	 * Stores the material attribute in the manufacturing info, which is what separates checked
	 * components from purchased ones in the tests below.
	 */
	static void attr(long material, String attr) {
		Store.update("insert into t_bd_materialmftinfo(fid, fmasterid, fcreateorg, fstatus, fenable, fmaterialattr)"
				+ " values (?, ?, ?, 'C', '1', ?)", 2000 + material, material, ORG, attr);
	}

	static void route(long material) {
		Store.update("insert into t_pdm_route(fid, fmaterial, fcreateorg, fstatus, fenable) values (?, ?, ?, 'C', '1')",
				3000 + material, material, ORG);
	}

	/** A BOM of the material; each component as {material, attribute, type}. */
	static void bom(long material, Object[]... components) {
		// BOM ids are 4000 plus the material. Entry ids are the BOM id times ten plus the
		// sequence, so BOM 4001 gets entries 40011 and 40012.
		long id = 4000 + material;
		Store.update("insert into t_pdm_mftbom(fid, fnumber, fmaterial, fcreateorg) values (?, ?, ?, ?)", id, "BOM" + material,
				material, ORG);
		int seq = 1;
		for (Object[] c : components) {
			Store.update("insert into t_pdm_mftbomentry(fentryid, fid, fseq, fentrymaterial, fentrymaterialattr, fentrytype)"
					+ " values (?, ?, ?, ?, ?, ?)", id * 10 + seq, id, seq++, c[0], c[1], c[2]);
		}
	}

	static Object[] part(long material, String attr, String type) {
		return new Object[] { material, attr, type };
	}

	/**
	 * Key order is material, configuration, org, e.g. "1&&9&&200".
	 */
	static String key(long material) {
		return material + "&&" + CONF + "&&" + ORG;
	}

	static OrgMaterialConfiguredcode omc(long material) {
		return new OrgMaterialConfiguredcode(ORG, material, CONF);
	}

	@Test
	void machineWithAllResourcesHasNoMessages() {
		plan(1);
		attr(1, "10030");
		route(1);
		// Component 11 has its own BOM and routing, so the nested level is complete as well.
		bom(1, part(11, "10030", "C"), part(13, "10040", "C"));
		bom(11, part(13, "10040", "C"));
		route(11);

		Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result = ResourceCheckUtil.resourceCheck(new HashSet<>(Set.of(key(1))));

		// A complete machine still appears in the result, with an empty inner map.
		assertEquals(Map.of(omc(1), Map.of()), result);
	}

	@Test
	void eachMissingResourceIsReported() {
		// machine 2: no plan, no routing; components: 12 without BOM, 14 without routing,
		// 13 purchased (not checked), 15 a standard part that is no product (no BOM needed)
		attr(2, "10030");
		bom(2, part(12, "10030", "C"), part(14, "10030", "C"), part(13, "10040", "C"), part(15, "10030", "B"));
		route(12);
		bom(14, part(13, "10040", "C"));
		route(15);
		// machine 3: no BOM at all
		plan(3);
		route(3);
		// machine 4: purchased, so only its material plan is required
		attr(4, "10040");
		bom(4, part(13, "10040", "C"));
		// The set must be mutable because resourceCheck removes keys from it.
		Set<String> input = new HashSet<>(Set.of(key(2), key(3), key(4)));

		Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result = ResourceCheckUtil.resourceCheck(input);

		assertEquals(Map.of(
				omc(2), Map.of(
						2L, Set.of("整机物料M2 Mat2 不存在物料计划信息。", "整机物料M2 Mat2 不存在工艺路线。"),
						12L, Set.of("组件物料M12 Mat12 不存在BOM信息。"),
						14L, Set.of("组件物料M14 Mat14 不存在工艺路线。")),
				omc(3), Map.of(3L, Set.of("物料M3 Mat3 BOM展开为空。")),
				omc(4), Map.of(4L, Set.of("整机物料M4 Mat4 不存在物料计划信息。"))), result);
		// the machine whose expansion is empty leaves the caller's set
		assertEquals(Set.of(key(2), key(4)), input);
	}

	@Test
	void expansionWithoutRowsIsReportedEmpty() {
		plan(1);
		route(1);
		// A BOM header without entries is reported as an empty expansion, even though the plan and
		// routing exist.
		bom(1);

		Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result = ResourceCheckUtil.resourceCheck(new HashSet<>(Set.of(key(1))));

		assertEquals(Map.of(omc(1), Map.of(1L, Set.of("物料M1 Mat1 BOM展开为空。"))), result);
	}
}
