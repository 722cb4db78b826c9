package kd.mmc.mds.common.dspsite;

import java.util.HashMap;
import java.util.Map;

/**
 * 供应组织分配的常量
 */
public class DPSSiteConst {

	/**
	 * Maps a supply type of mds_sitebasedata.entryentity.supplytype to the class that reads that
	 * supply: IMV stock on hand, WIP open production orders, DPS planned supply.
	 */
	public static Map<String, String> getSupplyDataMap() {
		Map<String, String> map = new HashMap<>();
		map.put(DPSSiteSupplyTypeEnum.CO_WAREHOUSE.getCode(), DPSSiteIMVSupplyData.class.getName());
		map.put(DPSSiteSupplyTypeEnum.CO_WIP.getCode(), DPSSiteWIPSupplyData.class.getName());
		map.put(DPSSiteSupplyTypeEnum.CO_DPS.getCode(), DPSSiteDPSSupplyData.class.getName());
		return map;
	}
}
