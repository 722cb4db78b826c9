package kd.mmc.mds.common.dspsite.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mmc.mds.common.dspsite.AbstractDPSSiteCalcHandler;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderBO;

/**
 * 关联冲销结果：方案设了冲销方案时，把该方案冲销报表（t_mds_fnreport）中同一订单分录的行记到分配结果上。
 */
public class DPSSiteFNReleResultGatherHandler extends AbstractDPSSiteCalcHandler {

	private static final DBRoute ROUTE = DBRoute.of("scm");

	/**
	 * Result rows of an order line (the line and its child orders) get the setoff scheme and the
	 * id of that scheme's report row for the same order and row number; lines without a report row
	 * stay unrelated.
	 */
	@Override
	protected void handlerRequest(DPSSiteMaterialBO bo) {
		Long fnschemeid = bo.getFnschemeid();
		if (fnschemeid == null || fnschemeid == 0L) {
			return;
		}
		bo.getLogger().createStepLog(false, ResManager.loadKDString("正在关联冲销结果", "DPSSiteFNReleResultGatherHandler_0", "mmc-mds-common", new Object[0]), "", "");
		for (DPSSiteSaleOrderBO saleorder : bo.getSaleorders()) {
			Long reportid = DB.query(ROUTE, "select fid from t_mds_fnreport where fsetid=? and fbillid=? and frowno=?",
					new Object[] { fnschemeid, saleorder.getSaleorderid(), String.valueOf(saleorder.getSeq()) },
					rs -> rs.next() ? rs.getLong(1) : 0L);
			if (reportid != 0L) {
				DB.execute(ROUTE, "update t_mds_dpssiteresult set ffnschemeid=?, ffnreportid=? where fsiteschemeid=? and fmaterialid=? and fsaleorderid=? and fsaleorderseq=?",
						new Object[] { fnschemeid, reportid, bo.getSiteschemeid(), bo.getMaterialid(), saleorder.getSaleorderid(), saleorder.getSeq() });
			}
		}
	}
}
