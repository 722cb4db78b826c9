package kd.mmc.mds.common.plandata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The calculated fields of the forecast data entry (mds_data.detailentity) and the column alias of
 * each in t_mds_fcdatadtlent. verType "0" is the plan version, "1" the plan-execution version; both
 * calculate the same fields.
 */
public class PlanDataFieldsSetter {

	/**
	 * 反查来源字段与别名关系：分录字段 -> 分录表列名
	 */
	public static Map<String, String> getBackFieldRelAlias(String verType) {
		Map<String, String> rel = new LinkedHashMap<>(16);
		rel.put("materialid", "fmaterialid");
		rel.put("baseunit", "fbaseunitid");
		rel.put("datenode", "fdatenode");
		rel.put("fcqty", "ffcqty");
		rel.put("prodorg", "fprodorg");
		rel.put("configid", "fconfigid");
		return rel;
	}

	/**
	 * 所有计算字段
	 */
	public static List<String> getCalcFields(String verType) {
		return new ArrayList<>(getBackFieldRelAlias(verType).keySet());
	}
}
