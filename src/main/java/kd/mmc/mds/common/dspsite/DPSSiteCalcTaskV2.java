/*
 * Runs the supply-organization allocation for one material within a DPS site execution. doTask
 * skips suspended executions. Otherwise it opens a run log, then keeps the sale-order lines whose
 * unfilled quantity is positive and sorts them. It stores these with the scheme ids on the shared
 * DPSSiteMaterialBO and passes that BO into a handler chain chosen from the material's plan
 * attribute and complete tag. Context holds the inputs and the BO every handler receives, and the
 * run log's final result is written in doTask's finally block.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mds.common.dspsite.impl.DPSSiteBDGatherHandler;
import kd.mmc.mds.common.dspsite.impl.DPSSiteDummySiteGatherHandler;
import kd.mmc.mds.common.dspsite.impl.DPSSiteFNReleResultGatherHandler;
import kd.mmc.mds.common.dspsite.impl.DPSSiteResultGatherHandler;
import kd.mmc.mds.common.impl.KDCloudMdsNewLogRecorder;
import kd.mmc.mds.common.util.MDSUtils;

/**
 * @desc: v2 供应组织分配计算
 */
public class DPSSiteCalcTaskV2 {

	/**
	 * Created once per task. Its BO is the single object the handler chain reads and fills.
	 */
	private final Context context;

	private static final Log logger = LogFactory.getLog(DPSSiteCalcTaskV2.class);

	public DPSSiteCalcTaskV2(Long dpsSiteExecId, Long materialId, DynamicObject def, long startTime,
			Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> saleOrders, DPSSiteCalcTaskQuotaV2 quota) {
		// Context's six-argument constructor takes startTime before def, unlike this constructor's
		// parameter order.
		this.context = new Context(dpsSiteExecId, materialId, startTime, def, saleOrders, quota);
	}

	public void doTask() {
		boolean isException = false;
		boolean doLog = true;
		String errorinfo = null;
		try {
			// 判断当前方案是否为暂停状态,如果方案为暂停状态,则不执行本次计划
			if (!checkDPSSuppendStatus(context.dpsSiteExecId)) {
				startLog();
				startBusinessFlow();
			} else {
				// No run log was started for a suspended execution, so the finally block must not
				// update one.
				doLog = false;
			}
		} catch (Exception e) {
			// Falls back to the stack trace when there is no message. Anything of 1000 characters
			// or more is cut to its first 999, so a 1500-character message is stored as 999.
			errorinfo = e.getMessage();
			if (errorinfo == null)
				errorinfo = ExceptionUtils.getExceptionStackTraceMessage(e);
			if (errorinfo != null && errorinfo.length() >= 1000)
				errorinfo = errorinfo.substring(0, 999);
			isException = true;
			// The exception is logged and swallowed. Callers of doTask only see the outcome
			// through the result log.
			logger.info("DPSSite计算：", e);
		} finally {
			if (doLog) {
				// Writes "异常" with the error text, or "成功" with an empty detail.
				if (isException) {
					context.bo.getLogger().updateResultLog(ResManager.loadKDString("异常", "DPSSiteCalcTaskV2_0", "mmc-mds-common", new Object[0]), errorinfo);
				} else {
					context.bo.getLogger().updateResultLog(ResManager.loadKDString("成功", "DPSSiteCalcTaskV2_1", "mmc-mds-common", new Object[0]), "");
				}
			}
		}

	}

	/**
	 * 检查该条运行计划是否为暂停状态
	 */
	static boolean checkDPSSuppendStatus(Long dpsSiteExecId) {
		// 默认为false
		boolean isSuppend = false;
		// Reads only the enable field of the execution record. "E" counts as suspended, and any
		// other value lets the calculation run.
		QFilter filter = new QFilter("id", "=", dpsSiteExecId);
		QFilter[] qfilters = new QFilter[] { filter };
		DynamicObject dpsplan = QueryServiceHelper.queryOne("mds_dpsplanexec", "enable", qfilters);
		if (dpsplan.getString("enable").equals("E")) {
			isSuppend = true;
		}
		return isSuppend;
	}

	private void startLog() {
		// The recorder is keyed by execution id and start time.
		KDCloudMdsNewLogRecorder recorder =
				new KDCloudMdsNewLogRecorder(context.dpsSiteExecId, context.startTime);
		QFilter filter = new QFilter("id", "=", context.materialId);
		DynamicObject obj = QueryServiceHelper.queryOne("bd_material", "name", new QFilter[] { filter });
		// An unknown material still gets a log set on the BO, so the finally block in doTask can
		// update it. startBusinessFlow still runs afterwards.
		if (obj == null) {
			// 物料查询不到，无法计算
			recorder.initMDSRunLog(String.format(ResManager.loadKDString("物料ID为【%s】,查询不到物料，无法计算...", "DPSSiteCalcTaskV2_11", "mmc-mds-common", new Object[0]), context.materialId));
			context.bo.setLogger(recorder);
			return;
		}
		recorder.initMDSRunLog(String.format(ResManager.loadKDString("物料【%s】,供应组织分配计算任务开始...", "DPSSiteCalcTaskV2_12", "mmc-mds-common", new Object[0]), obj.getString("name")));
		context.bo.setLogger(recorder);
	}

	private void startBusinessFlow() {
		context.bo.getLogger().createStepLog(false, 
				ResManager.loadKDString("正在准备来源数据", "DPSSiteCalcTaskV2_6", "mmc-mds-common", new Object[0]), 
				"", "");
		// sm_salorder排序
		List<DPSSiteSaleOrderBO> saleorderList = new ArrayList<>();
		// With no sale orders, the scheme ids are not copied onto the BO and an empty list is
		// stored.
		if (!context.saleOrders.isEmpty()) {
			// 传递公共信息
			Long sitbasedataid = context.def.getLong("sitebasedata.id");
			Boolean isquota = context.def.getBoolean("isquota");
			Long dummysiteid = context.def.getLong("dummysite.id");
			Long siteschemeid = context.def.getLong("id");
			Long fnschemeid = context.def.getLong("setoffsetting.id");
			Long snapshotschemeid = context.def.getLong("dataversion.id");

			context.bo.setMaterialid(context.materialId);
			context.bo.setBasedataid(sitbasedataid);
			context.bo.setQuota(isquota);
			context.bo.setDummysiteid(dummysiteid);
			context.bo.setSiteschemeid(siteschemeid);
			context.bo.setFnschemeid(fnschemeid);
			context.bo.setSnapshotschemeid(snapshotschemeid);

			// The bill-number keys are not used. Null line lists are skipped.
			context.saleOrders.forEach((billNo, orderItems) -> {
				if (orderItems == null) {
					return;
				}

				for (DPSSiteCalcTaskSaleOrderItemV2 orderItem : orderItems) {
					// Each item is mapped to a BO, and its unfilled quantity decides whether it is
					// kept.
					DPSSiteSaleOrderBO saleorderbo = orderItem.mapperToSaleOrderBO();
					// 添加未齐套数量大于0的销售订单
					if (saleorderbo.getUnyetqty().compareTo(BigDecimal.ZERO) > 0) {
						saleorderList.add(saleorderbo);
					}
				}
			});
			// 按下单时间、未齐套数量排序
			Collections.sort(saleorderList, new Comparator<DPSSiteSaleOrderBO>() {

				@Override
				public int compare(DPSSiteSaleOrderBO o1, DPSSiteSaleOrderBO o2) {
					// Equal order times fall back to unfilled quantity ascending. Two lines at the
					// same time with 5 and 3 sort as 3, then 5.
					if (o1.getOrdertime().compareTo(o2.getOrdertime()) == 0) {
						return o1.getUnyetqty().compareTo(o2.getUnyetqty());
					} else {
						return o1.getOrdertime().compareTo(o2.getOrdertime());
					}
				}
			});

			// 将最后一个标记一下
			int salecount = saleorderList.size();
			if (salecount > 0) {
				// After sorting this is the latest order, or the largest unfilled quantity among
				// the latest. An empty list marks nothing.
				saleorderList.get(salecount - 1).setCargo(true);
			}
		}

		// The list is stored even when empty, before the handler chain starts.
		context.bo.setSaleorders(saleorderList);

		AbstractDPSSiteCalcHandler handler = getHandlerByMaterialType();
		// Starts the chain at its first handler, which forwards the BO to each next handler.
		handler.handlerNext(context.bo);
	}

	/**
	 * 读取物料的齐套标识
	 */
	private Boolean getCompleteTag() {
		// Defaults to false when the material cannot be loaded.
		Boolean isCompleteTag = Boolean.FALSE;
		DynamicObject material =
				BusinessDataServiceHelper.loadSingleFromCache(context.materialId, "bd_material", "completetag");
		if (material != null) {
			isCompleteTag = material.getBoolean("completetag");
		}
		return isCompleteTag;
	}

	private AbstractDPSSiteCalcHandler getHandlerByMaterialType() {
		// 读取物料计划信息中的物料属性，据此组装处理链
		QFilter filter = new QFilter("masterid", "=", context.materialId);
		// Only plan records with status "C" and enable "1" for this master id qualify.
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		DataSet dataSet = MDSUtils.loadCacheDatas(context.def.getLong("dataversion.id"),
				"mpdm_materialplan", "id,materialattr", new QFilter[] { filter });
		DynamicObject materialplan;
		String materialattr = null;
		Row row;
		if (dataSet != null) {
			Iterator<Row> iter = dataSet.iterator();
			// The dataset is closed before throwing, so an empty result does not leak it.
			if (dataSet.isEmpty()) {
				dataSet.close();
				throw new KDBizException(
						ResManager.loadKDString("该物料请先维护物料计划信息", "DPSSiteCalcTaskV2_7", "mmc-mds-common", new Object[0]));
			}
			// 只取第一行
			if (iter.hasNext()) {
				row = iter.next();
				materialattr = row.getString("materialattr");
			}
			dataSet.close();
		} else {
			materialplan = QueryServiceHelper.queryOne(
					"mpdm_materialplan", "id,materialattr", new QFilter[]{filter});
			if (materialplan == null)
				throw new KDBizException(
						ResManager.loadKDString("该物料请先维护物料计划信息", "DPSSiteCalcTaskV2_7", "mmc-mds-common", new Object[0]));
			materialattr = materialplan.getString("materialattr");
		}
		// Read after the plan check, so a material without a plan record fails before this lookup.
		Boolean completeTag = getCompleteTag();
		AbstractDPSSiteCalcHandler gather = null;

		// Only an exact "10030" match takes the longer chains. Any other value, including a null
		// materialattr, uses the dummy-site chain below.
		if ("10030".equals(materialattr)) {
			if (completeTag) {
				context.bo.getLogger().createStepLog(false, ResManager.loadKDString("流转流程为:供应+配额+缺配额组织",
						"DPSSiteCalcTaskV2_8", "mmc-mds-common", new Object[0]), "", "");
				// Chain order: BD gather, quota, dummy site, result, FN result.
				AbstractDPSSiteCalcHandler bdgather = new DPSSiteBDGatherHandler();
				// The quota handler is the only one given the context, from which it can read the
				// quota passed to this task.
				AbstractDPSSiteCalcHandler quota = new DPSSiteQuotaDealHandlerV2(context);
				AbstractDPSSiteCalcHandler dummysitegather = new DPSSiteDummySiteGatherHandler();
				AbstractDPSSiteCalcHandler resultgather = new DPSSiteResultGatherHandler();
				AbstractDPSSiteCalcHandler fnresultgather = new DPSSiteFNReleResultGatherHandler();
				bdgather.setNextHandler(quota);
				quota.setNextHandler(dummysitegather);
				dummysitegather.setNextHandler(resultgather);
				resultgather.setNextHandler(fnresultgather);
				gather = bdgather;

			} else {
				// Same chain as above without the BD gather step.
				context.bo.getLogger().createStepLog(false, ResManager.loadKDString("流转流程为:配额+缺配额组织",
						"DPSSiteCalcTaskV2_9", "mmc-mds-common", new Object[0]), "", "");
				AbstractDPSSiteCalcHandler quota = new DPSSiteQuotaDealHandlerV2(context);
				AbstractDPSSiteCalcHandler dummysitegather = new DPSSiteDummySiteGatherHandler();
				AbstractDPSSiteCalcHandler resultgather = new DPSSiteResultGatherHandler();
				AbstractDPSSiteCalcHandler fnresultgather = new DPSSiteFNReleResultGatherHandler();
				quota.setNextHandler(dummysitegather);
				dummysitegather.setNextHandler(resultgather);
				resultgather.setNextHandler(fnresultgather);
				gather = quota;
			}
		}
		// 其他
		else {
			context.bo.getLogger().createStepLog(false, ResManager.loadKDString("流转流程为:缺配额组织",
					"DPSSiteCalcTaskV2_10", "mmc-mds-common", new Object[0]), "", "");
			AbstractDPSSiteCalcHandler dummysitegather = new DPSSiteDummySiteGatherHandler();
			AbstractDPSSiteCalcHandler resultgather = new DPSSiteResultGatherHandler();
			AbstractDPSSiteCalcHandler fnresultgather = new DPSSiteFNReleResultGatherHandler();
			dummysitegather.setNextHandler(resultgather);
			resultgather.setNextHandler(fnresultgather);
			gather = dummysitegather;
		}
		return gather;
	}

	/**
	 * Holds the task inputs and the shared BO. Fields are private but reachable from the enclosing
	 * class.
	 */
	public static class Context {
		public static final String SM_SALORDER = "sm_salorder";
		private final Long dpsSiteExecId;
		private final Long materialId;
		private final long startTime;
		private final DynamicObject def;
		private DPSSiteCalcTaskQuotaV2 quota;
		/**
		 * The empty map stays only when the four-argument constructor is used.
		 */
		private Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> saleOrders = new HashMap<>();
		/**
		 * The BO is filled by startLog and startBusinessFlow and then passed through the whole
		 * handler chain.
		 */
		private DPSSiteMaterialBO bo = new DPSSiteMaterialBO();

		/**
		 * Leaves quota null and saleOrders empty.
		 */
		public Context(Long dpsSiteExecId, Long materialId, DynamicObject def, long startTime) {
			this.dpsSiteExecId = dpsSiteExecId;
			this.materialId = materialId;
			this.def = def;
			this.startTime = startTime;
		}

		public Context(Long dpsSiteExecId, Long materialId, long startTime, DynamicObject def, Map<String, List<DPSSiteCalcTaskSaleOrderItemV2>> saleOrders, DPSSiteCalcTaskQuotaV2 quota) {
			this.dpsSiteExecId = dpsSiteExecId;
			this.materialId = materialId;
			this.startTime = startTime;
			this.def = def;
			this.saleOrders = saleOrders;
			this.quota = quota;
		}

		public DPSSiteCalcTaskQuotaV2 getQuota() {
			return quota;
		}
	}

}
