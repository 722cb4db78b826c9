/*
 * Saves one material's allocation to the result and result-detail tables. For each order line it
 * builds one header row, then one row for each child order, which points back to the line's row
 * through fparentid. Each header row collects its details. All rows are collected in memory first
 * and then batch-inserted inside a single transaction, which is rolled back on any throwable.
 */
package kd.mmc.mds.common.dspsite.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.mmc.mds.common.dspsite.AbstractDPSSiteCalcHandler;
import kd.mmc.mds.common.dspsite.DPSSiteMaterialBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderBO;
import kd.mmc.mds.common.dspsite.DPSSiteSaleOrderDetailBO;

/**
 * 保存分配结果（mds_dpssiteresult）：每条订单分录一行，其拆出的子订单各一行（parentid 指向订单行），匹配明细在分录中。
 */
public class DPSSiteResultGatherHandler extends AbstractDPSSiteCalcHandler {

	private static final DBRoute ROUTE = DBRoute.of("scm");

	/**
	 * Seventeen columns; the arrays built in addResult must keep this exact order.
	 */
	private static final String INSERT_RESULT = "insert into t_mds_dpssiteresult (fid, fsiteschemeid, fmaterialid, fsaleorderid, fsaleorderno, fsaleorderseq, fbilltype, fsaleorg, fbaseunit, fordertime, fqty, funyetqty, fdpssiteid, fmatchqty, fparentid, fiscargo, fcreatetime) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String INSERT_DETAIL = "insert into t_mds_dpssiteresultdtl (fentryid, fid, fseq, fsupplytype, fbillflag, fmatchreq, fsupplytime, fmatchqty) values (?,?,?,?,?,?,?,?)";

	/**
	 * Saves the result of this material in one transaction (DPSSiteHandlerTask clears the earlier one).
	 */
	@Override
	protected void handlerRequest(DPSSiteMaterialBO bo) {
		bo.getLogger().createStepLog(false, ResManager.loadKDString("正在保存分配结果", "DPSSiteResultGatherHandler_0", "mmc-mds-common", new Object[0]), "", "");
		// With no orders there is nothing to write, and an empty batch is never sent.
		if (bo.getSaleorders().isEmpty()) {
			return;
		}
		List<Object[]> results = new ArrayList<>();
		List<Object[]> details = new ArrayList<>();
		// One timestamp is shared by every row of this material.
		Date now = new Date();
		for (DPSSiteSaleOrderBO saleorder : bo.getSaleorders()) {
			// The line's own row has parentid 0, and its id becomes the parent id of each child
			// row.
			long parentid = addResult(bo, saleorder, saleorder, 0L, now, results, details);
			for (DPSSiteSaleOrderBO child : saleorder.getCargo()) {
				addResult(bo, saleorder, child, parentid, now, results, details);
			}
		}
		try (TXHandle h = TX.required()) {
			try {
				DB.executeBatch(ROUTE, INSERT_RESULT, results);
				// Lines may have no details at all, so the detail batch is skipped when it is
				// empty.
				if (!details.isEmpty()) {
					DB.executeBatch(ROUTE, INSERT_DETAIL, details);
				}
			} catch (Throwable e) {
				// Marks the transaction for rollback, so no header rows are kept without their
				// details, and then rethrows.
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * One result row: the order line's data with the site and details of the line itself or of
	 * one of its child orders.
	 */
	private long addResult(DPSSiteMaterialBO bo, DPSSiteSaleOrderBO saleorder, DPSSiteSaleOrderBO site, long parentid,
			Date now, List<Object[]> results, List<Object[]> details) {
		long id = ID.genLongId();
		// matchqty is the sum of this row's details. For example, with quotas of 60% and 40% on 10
		// outstanding, the line row gets 6 and the child row gets 4.
		BigDecimal matchqty = BigDecimal.ZERO;
		int seq = 0;
		for (DPSSiteSaleOrderDetailBO detail : site.getDetials()) {
			matchqty = matchqty.add(detail.getMatchqty());
			// Detail numbers restart at 1 for each result row.
			details.add(new Object[] { ID.genLongId(), id, ++seq,
					detail.getSupplytype() == null ? null : detail.getSupplytype().getCode(), detail.getBillflag(),
					detail.getMatchreq(), toTime(detail.getSupplytime()), detail.getMatchqty() });
		}
		// Child rows copy the order line's data and store the original outstanding quantity.
		// fiscargo is true only for child rows, because only they have a nonzero parent id.
		results.add(new Object[] { id, bo.getSiteschemeid(), bo.getMaterialid(), saleorder.getSaleorderid(),
				saleorder.getSaleordernumber(), saleorder.getSeq(), saleorder.getBilltype(), saleorder.getSaleorg(),
				saleorder.getBaseunitid(), toTime(saleorder.getOrdertime()), saleorder.getQty(), saleorder.getUnyetqtyBak(),
				site.getDpssiteid(), matchqty, parentid, parentid != 0L, new Timestamp(now.getTime()) });
		return id;
	}

	private Timestamp toTime(Long time) {
		// Null stays null, for example when a detail has no supply time.
		return time == null ? null : new Timestamp(time);
	}
}
