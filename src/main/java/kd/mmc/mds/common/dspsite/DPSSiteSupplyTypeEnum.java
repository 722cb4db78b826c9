/*
 * Lists the supply and match kinds, each with the short code that is stored and used as a map key.
 */
package kd.mmc.mds.common.dspsite;

/**
 * 供应类型
 */
public enum DPSSiteSupplyTypeEnum {

	/** 库存 */
	CO_WAREHOUSE("IMV"),
	/** 在制 */
	CO_WIP("WIP"),
	/** 计划供应 */
	CO_DPS("DPS"),
	/** 货源尾数 */
	CO_CARGO("CARGO"),
	/** 配额比例 */
	CO_SR("SR"),
	/** 缺配额组织 */
	CO_DUMMYSITE("DUMMYSITE");

	/**
	 * The value written to fsupplytype and used as keys in DPSSiteConst.getSupplyDataMap.
	 */
	private final String code;

	DPSSiteSupplyTypeEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
