/*
 * Reads planned supply for one material from the plan orders and returns it as supply rows tagged
 * DPS. The rows come from the scheme's snapshot or a live query through
 * ISupplyDataByMaterialID.loadSupplyData, and they are sorted before they are returned.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.mmc.mds.common.util.SliceUtil;

/**
 * 计划供应：计划订单（mrp_planorder）的计划数量，按供应组织和计划完工时间。
 */
public class DPSSiteDPSSupplyData implements ISupplyDataByMaterialID {

	@Override
	public List<JSONObject> getData(DPSSiteMaterialBO bo, Long materialid, Long basedataid, int priority) {
		QFilter filter = new QFilter("material", "=", materialid);
		// Only plan orders with a positive base quantity count as supply.
		filter.and(new QFilter("baseqty", ">", BigDecimal.ZERO));
		DataSet dataSet = ISupplyDataByMaterialID.loadSupplyData(bo, "mrp_planorder", "billno,org,baseqty,planendtime",
				new QFilter[] { filter });
		List<JSONObject> list = new ArrayList<>();
		for (Row row : dataSet) {
			// Plan orders carry no entry number, so seq is passed as null.
			list.add(ISupplyDataByMaterialID.createSupplyRow(DPSSiteSupplyTypeEnum.CO_DPS.getCode(), priority,
					row.getLong("org"), row.getBigDecimal("baseqty"), row.getDate("planendtime"), row.getString("billno"), null));
		}
		SliceUtil.sortComposeCollPriority(list, "PRIORITY", "treeentryentity.planendtime", "BASEQTY");
		return list;
	}
}
