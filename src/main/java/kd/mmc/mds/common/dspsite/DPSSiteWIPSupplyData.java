/*
 * Reads work-in-progress supply for one material from audited production orders, one row per entry
 * with quantity still open. Open quantity is the entry's base quantity less what has already been
 * stocked in. Entries with nothing left are dropped, and the rest are sorted like the other supply
 * readers.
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
 * 在制供应：已审核生产工单（pom_mftorder）分录中尚未入库的数量，按生产组织和计划完工时间。
 */
public class DPSSiteWIPSupplyData implements ISupplyDataByMaterialID {

	@Override
	public List<JSONObject> getData(DPSSiteMaterialBO bo, Long materialid, Long basedataid, int priority) {
		// Only orders with bill status C are read.
		QFilter filter = new QFilter("billstatus", "=", "C");
		filter.and(new QFilter("treeentryentity.material", "=", materialid));
		DataSet dataSet = ISupplyDataByMaterialID.loadSupplyData(bo, "pom_mftorder",
				"billno,org,treeentryentity.seq,treeentryentity.baseqty,treeentryentity.stockinbaseqty,treeentryentity.planendtime",
				new QFilter[] { filter });
		List<JSONObject> list = new ArrayList<>();
		for (Row row : dataSet) {
			BigDecimal stockin = row.getBigDecimal("treeentryentity.stockinbaseqty");
			// A null stocked-in quantity counts as zero, for example baseqty 100 with stockin 30
			// gives 70.
			BigDecimal openqty = row.getBigDecimal("treeentryentity.baseqty").subtract(stockin == null ? BigDecimal.ZERO : stockin);
			// Unlike the other readers, there is no quantity filter in the query, so this check
			// drops entries that are fully or over stocked in.
			if (openqty.compareTo(BigDecimal.ZERO) > 0) {
				list.add(ISupplyDataByMaterialID.createSupplyRow(DPSSiteSupplyTypeEnum.CO_WIP.getCode(), priority,
						row.getLong("org"), openqty, row.getDate("treeentryentity.planendtime"), row.getString("billno"),
						row.getInteger("treeentryentity.seq")));
			}
		}
		// Uses the same sort keys as the IMV and DPS readers.
		SliceUtil.sortComposeCollPriority(list, "PRIORITY", "treeentryentity.planendtime", "BASEQTY");
		return list;
	}
}
