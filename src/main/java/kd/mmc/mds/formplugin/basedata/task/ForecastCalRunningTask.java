/*
 * Reuses BaseCalcRunningTask's run and status flow unchanged, swapping only the plan-id parameter
 * key, the plan entity, the scheme entity and the scheme's status field.
 */
package kd.mmc.mds.formplugin.basedata.task;

import kd.mmc.mds.common.util.ForecastCalUtil;

/**
 * 预测运算任务：按预测计算单（mds_forecastcalplan）汇总，结束时回写预测计算方案（mds_forecastcal）的 calstatus。
 */
public class ForecastCalRunningTask extends BaseCalcRunningTask {

	@Override
	protected String planIdKey() {
		return ForecastCalUtil.CO_CALPLANID;
	}

	@Override
	protected String planEntity() {
		return ForecastCalUtil.MDS_FORECASTCALPLAN;
	}

	@Override
	protected String schemeEntity() {
		return ForecastCalUtil.MDS_FORECASTCAL;
	}

	@Override
	protected String statusKey() {
		return ForecastCalUtil.CO_CALSTATUS;
	}
}
