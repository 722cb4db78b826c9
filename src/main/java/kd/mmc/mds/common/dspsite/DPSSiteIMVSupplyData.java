/*
 * Reads stock on hand for one material from the real-time balance and returns it as supply rows
 * tagged IMV, grouped by stock org. The data comes from the snapshot or a live query, and the rows
 * are sorted with the same keys as the other supply readers.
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
 * 库存供应：即时库存（im_inv_realbalance）中物料的现存量，按库存组织。
 */
public class DPSSiteIMVSupplyData implements ISupplyDataByMaterialID {

	/**
	 * Stock is available now, so its rows carry no plan end time and sort before dated supply of
	 * the same priority.
	 */
	@Override
	public List<JSONObject> getData(DPSSiteMaterialBO bo, Long materialid, Long basedataid, int priority) {
		QFilter filter = new QFilter("material", "=", materialid);
		// Only balances with a positive base quantity count as supply.
		filter.and(new QFilter("baseqty", ">", BigDecimal.ZERO));
		DataSet dataSet = ISupplyDataByMaterialID.loadSupplyData(bo, "im_inv_realbalance", "org,baseqty", new QFilter[] { filter });
		List<JSONObject> list = new ArrayList<>();
		for (Row row : dataSet) {
			// A balance is not a bill, so billno, seq and the plan end time are all null.
			list.add(ISupplyDataByMaterialID.createSupplyRow(DPSSiteSupplyTypeEnum.CO_WAREHOUSE.getCode(), priority,
					row.getLong("org"), row.getBigDecimal("baseqty"), null, null, null));
		}
		// Uses the same sort keys as the WIP and DPS readers, so their rows line up alike.
		SliceUtil.sortComposeCollPriority(list, "PRIORITY", "treeentryentity.planendtime", "BASEQTY");
		return list;
	}
}
