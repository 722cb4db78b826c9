/*
 * Scheduled job that reads a plan id and scheme id from the job parameters, loads the plan, and
 * runs CalculateDataSetHandler.calculate with its change way and quota flag. It then writes a
 * status to the scheme: ERROR on failure, WAIT when the repeat flag is set, FINISH otherwise.
 * Progress is reported as 0 at the start and 100 at the end, whether the run succeeds or fails.
 * Subclasses override the four hook methods to run the same flow against other entities.
 */
package kd.mmc.mds.formplugin.basedata.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plancalc.CalculateDataSetHandler;
import kd.mmc.mds.common.util.ForecastCalUtil;
import kd.mmc.mds.common.util.PlanExecCommonUtil;

/**
 * 计划执行运算任务：按计划计算单（mds_rplancal）汇总预测数据到目标版本，结束时回写计划执行方案（mds_planexec）的计算状态。
 * ForecastCalRunningTask runs the same steps on the forecast calculation plan and scheme.
 */
public class BaseCalcRunningTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(BaseCalcRunningTask.class);

	/** job param holding the calculation plan id */
	protected String planIdKey() {
		return "billno";
	}

	protected String planEntity() {
		return "mds_rplancal";
	}

	protected String schemeEntity() {
		return PlanExecCommonUtil.CO_MDS_PLANEXEC;
	}

	/** scheme field holding the calculation status */
	protected String statusKey() {
		return PlanExecCommonUtil.CO_ENABLE;
	}

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		Object planId = params.get(planIdKey());
		Object schemeId = params.get(ForecastCalUtil.CO_SCHEMEID);
		// A missing or non-Boolean value, such as the string "true", counts as not repeating.
		boolean repeat = Boolean.TRUE.equals(params.get(ForecastCalUtil.CO_REPEAT));
		log.info("BaseCalcRunningTask计算开始，计划：" + planId + "，方案：" + schemeId + "，任务类型："
				+ params.get(ForecastCalUtil.CO_EXE));
		feedbackProgress(0, ResManager.loadKDString("预测汇总计算开始。", "BaseCalcRunningTask_0", "mmc-mds-common", new Object[0]), null);
		try {
			DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, planEntity());
			CalculateDataSetHandler.calculate(planId, planEntity(), plan.getString(ForecastCalUtil.CO_CHANGEWAY),
					plan.getBoolean("isquota"));
		} catch (RuntimeException e) {
			log.error("BaseCalcRunningTask计算失败", e);
			setCalcStatus(schemeId, ForecastCalUtil.CalcStatus.ERROR.getCode());
			feedbackProgress(100, e.getMessage(), null);
			throw e;
		}
		// 重复执行的方案计算完成后等待下次运行
		setCalcStatus(schemeId, repeat ? ForecastCalUtil.CalcStatus.WAIT.getCode() : ForecastCalUtil.CalcStatus.FINISH.getCode());
		feedbackProgress(100, ResManager.loadKDString("预测汇总计算完成。", "BaseCalcRunningTask_1", "mmc-mds-common", new Object[0]), null);
	}

	private void setCalcStatus(Object schemeId, String code) {
		// With no scheme id there is nothing to write back, and only the calculation runs.
		if (schemeId == null) {
			return;
		}
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, schemeEntity());
		// A scheme that cannot be loaded is skipped without error.
		if (scheme != null) {
			scheme.set(statusKey(), code);
			SaveServiceHelper.save(new DynamicObject[] { scheme });
		}
	}
}
