/*
 * Runs supply-org allocation for one scheme and one run. It loads the open sales-order lines,
 * grouped by material and then by bill, and loads the quotas when the scheme asks for them. It
 * then runs one DPSSiteCalcTaskV2 per material in turn, reporting progress after each one. The
 * earlier result is cleared once, before any material is computed, because the result handler only
 * inserts rows. The run status is written at the end, and the scheme lock is released in the
 * finally block.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mds.common.util.ForecastCalUtil;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * 供应组织分配任务：按方案（mds_siteschemedef）对每个有未出库销售订单的物料执行一次 {@link DPSSiteCalcTaskV2}，
 * 结束后把运行计划（mds_dpsplanexec）置为完成并释放方案的 update 锁。
 */
public class DPSSiteHandlerTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DPSSiteHandlerTask.class);

	/**
	 * Fields read from each sales-order entry; the column names in loadSaleOrders must match
	 * these.
	 */
	private static final String SALORDER_FIELDS = "id,billno,billtype,org,biztime,billentry.seq,billentry.materialmasterid,billentry.baseunit,billentry.baseqty,billentry.invbaseqty";

	/**
	 * Params DPSSiteSchemeID (the scheme) and DPSSiteExecID (the run). A suspended run (enable "E")
	 * stays suspended and keeps the scheme's earlier result; otherwise the earlier result is cleared and
	 * the run ends finished ("C"), or failed ("D") when the task itself fails.
	 * The scheme lock taken by PlanExecCommonUtil.runImediatly is released in every case.
	 */
	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		// Both ids are parsed from the string form of the params, so a missing key turns into the
		// text null and Long.valueOf throws.
		Long schemeId = Long.valueOf(String.valueOf(params.get("DPSSiteSchemeID")));
		Long execId = Long.valueOf(String.valueOf(params.get("DPSSiteExecID")));
		long startTime = System.currentTimeMillis();
		try {
			feedbackProgress(0, ResManager.loadKDString("供应组织分配计算开始", "DPSSiteHandlerTask_0", "mmc-mds-common", new Object[0]), (Object) null);
			DynamicObject def = BusinessDataServiceHelper.loadSingle(schemeId, "mds_siteschemedef");
			Map<Long, Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>>> saleOrders = loadSaleOrders(def);
			// With quotas off, the map is empty, so quotas.get returns null for every material.
			Map<Long, DPSSiteCalcTaskQuotaV2> quotas = def.getBoolean("isquota") ? loadQuotas(saleOrders.keySet()) : new HashMap<>();
			if (!DPSSiteCalcTaskV2.checkDPSSuppendStatus(execId)) {
				clearResult(schemeId);
			}
			int done = 0;
			// saleOrders is a TreeMap, so the materials are computed in ascending id order.
			for (Map.Entry<Long, Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>>> entry : saleOrders.entrySet()) {
				Long materialId = entry.getKey();
				new DPSSiteCalcTaskV2(execId, materialId, def, startTime, entry.getValue(), quotas.get(materialId)).doTask();
				done++;
				// Integer percentage, for example 3 of 8 materials gives 37.
				feedbackProgress(done * 100 / saleOrders.size(), String.format(ResManager.loadKDString("已计算物料%s/%s", "DPSSiteHandlerTask_1", "mmc-mds-common", new Object[0]), done, saleOrders.size()), (Object) null);
			}
			updateRunStatus(execId, ForecastCalUtil.CalcStatus.FINISH.getCode());
			feedbackProgress(100, ResManager.loadKDString("供应组织分配计算结束", "DPSSiteHandlerTask_2", "mmc-mds-common", new Object[0]), (Object) null);
		} catch (RuntimeException e) {
			logger.error("DPSSite计算：", e);
			updateRunStatus(execId, ForecastCalUtil.CalcStatus.ERROR.getCode());
			throw e;
		} finally {
			ForecastCalUtil.releaseLock("mds_siteschemedef", "update", String.valueOf(schemeId));
		}
	}

	private void updateRunStatus(Long execId, String enable) {
		// The fenable<>STOP condition keeps a run that was stopped in the meantime from being
		// overwritten with finished or failed.
		DB.execute(DBRoute.of("scm"), "update t_mds_dpsplanexec set fenable=? where fid=? and fenable<>?",
				new Object[] { enable, execId, ForecastCalUtil.CalcStatus.STOP.getCode() });
	}

	private void clearResult(Long schemeId) {
		// Detail rows are deleted first, because they are found through the header rows; deleting
		// the headers first would leave those details unmatched.
		DB.execute(DBRoute.of("scm"), "delete from t_mds_dpssiteresultdtl where fid in (select fid from t_mds_dpssiteresult where fsiteschemeid=?)", new Object[] { schemeId });
		DB.execute(DBRoute.of("scm"), "delete from t_mds_dpssiteresult where fsiteschemeid=?", new Object[] { schemeId });
	}

	/**
	 * The open sales-order lines (base quantity not yet all out), by material and then bill
	 * number, read from the scheme's data snapshot or live when it has none.
	 */
	private Map<Long, Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>>> loadSaleOrders(DynamicObject def) {
		// Entries with no material or no positive base quantity are filtered out before any row is
		// read.
		QFilter filter = new QFilter("billentry.materialmasterid", ">", 0L);
		filter.and(new QFilter("billentry.baseqty", ">", BigDecimal.ZERO));
		QFilter[] filters = new QFilter[] { filter };
		// Reads from the scheme's data version snapshot; a null return falls back to the live
		// query below.
		DataSet dataSet = MDSUtils.loadCacheDatas(def.getLong("dataversion.id"), DPSSiteCalcTaskV2.Context.SM_SALORDER, SALORDER_FIELDS, filters);
		if (dataSet == null) {
			dataSet = QueryServiceHelper.queryDataSet("DPSSiteSaleOrder", DPSSiteCalcTaskV2.Context.SM_SALORDER, SALORDER_FIELDS, filters, null);
		}
		Map<Long, Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>>> saleOrders = new TreeMap<>();
		for (Row row : dataSet) {
			BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
			BigDecimal outqty = row.getBigDecimal("billentry.invbaseqty");
			// Skips lines already fully out, for example baseqty 10 with invbaseqty 10 or more; a
			// null out quantity keeps the line.
			if (outqty != null && baseqty.compareTo(outqty) <= 0) {
				continue;
			}
			Long materialId = row.getLong("billentry.materialmasterid");
			String billno = row.getString("billno");
			// The inner LinkedHashMap keeps bills, and their entries, in the order the rows were
			// read.
			saleOrders.computeIfAbsent(materialId, k -> new LinkedHashMap<>()).computeIfAbsent(billno, k -> new ArrayList<>())
					.add(new DPSSiteCalcTaskSaleOrderItemV2(row.getLong("id"), billno, row.getLong("billtype"), row.getLong("org"),
							row.getInteger("billentry.seq"), materialId, row.getLong("billentry.baseunit"), baseqty, outqty,
							row.getDate("biztime")));
		}
		// Closed once every row has been read, because the rows are copied into item objects.
		dataSet.close();
		return saleOrders;
	}

	/**
	 * The audited, enabled material quotas of the given materials.
	 */
	private Map<Long, DPSSiteCalcTaskQuotaV2> loadQuotas(Set<Long> materialIds) {
		Map<Long, DPSSiteCalcTaskQuotaV2> quotas = new HashMap<>();
		if (materialIds.isEmpty()) {
			return quotas;
		}
		QFilter filter = new QFilter("quotatype", "=", "bd_material");
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(new QFilter("material", "in", materialIds));
		DataSet dataSet = QueryServiceHelper.queryDataSet("DPSSiteQuota", "mds_quotadata",
				"id,material,effectdate,losedate,entryentity.allocateorg,entryentity.quotamod", new QFilter[] { filter }, null);
		for (Row row : dataSet) {
			// Each row is one quota entry and repeats its header dates; addQuota groups the rows
			// by quota id.
			quotas.computeIfAbsent(row.getLong("material"), k -> new DPSSiteCalcTaskQuotaV2()).addQuota(row.getLong("id"),
					row.getDate("effectdate"), row.getDate("losedate"), row.getLong("entryentity.allocateorg"),
					row.getBigDecimal("entryentity.quotamod"));
		}
		dataSet.close();
		return quotas;
	}
}
