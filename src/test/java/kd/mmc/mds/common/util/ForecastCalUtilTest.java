/*
 * These tests cover the forecast calculation job from both of its starts. One start runs it at
 * once and the other builds a scheduled job and plan. The task then runs through the scheduler and
 * sets the scheme's status fields. The tests also cover the lock helpers and the stop and error
 * messages. setUp seeds a source row of 10 for M1 on day 1, a plan, and scheme 91 repeating weekly
 * on days "1,3". schemeState reads that scheme back as "status/calstatus".
 */
package kd.mmc.mds.common.util;

import static kd.mmc.mds.common.plancalc.PlanCalcData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.HeadlessView;
import kd.bos.standin.Store;
import kd.bos.standin.Tasks;
import kd.mmc.mds.common.plancalc.PlanCalcData;

/** The forecast calculation job: run at once or scheduled, through the scheduler to ForecastCalRunningTask. */
class ForecastCalUtilTest {
	/**
	 * The scheme id inserted in setUp, also used as the lock key "91".
	 */
	static final long SCHEME = 91;

	@BeforeEach
	void setUp() {
		PlanCalcData.setUp();
		row(DATA_S, M1, day(1), "10");
		plan("mds_forecastcalplan", "mds_vrds", SRC, "0", false);
		Store.update("insert into t_mds_forecastcal (fid, fnumber, ffcalplan, frepeat, frunningtype, frepeattype, fdaysofweek, fpredtime, fstatus, fcalstatus)"
				+ " values (?,'FC01',?,true,'1','0','1,3',30600,'A','A')", SCHEME, PLAN);
	}

	private static String schemeState() {
		Map<String, Object> s = Store.query("select fstatus, fcalstatus from t_mds_forecastcal where fid=?", SCHEME).get(0);
		return s.get("fstatus") + "/" + s.get("fcalstatus");
	}

	private static TaskInfo lastTask() {
		List<TaskInfo> all = Tasks.all();
		// Takes the newest task in Tasks and waits up to 30 seconds for it. A test must dispatch a
		// task before calling this.
		return Tasks.await(all.get(all.size() - 1).getId(), 30000);
	}

	@Test
	void runImediatlyDispatchesTheTaskWhichFinishesTheScheme() {
		HeadlessView view = new HeadlessView();
		ForecastCalUtil.runImediatly(BusinessDataServiceHelper.loadSingle(PLAN, "mds_forecastcalplan"), view, SCHEME, 0);
		assertEquals(List.of("计算任务分发成功，请到列表界面查看。"), view.messages());
		// Dispatching disables the save button on the view.
		assertFalse(view.isEnabled(ForecastCalUtil.BTNSAVE));

		TaskInfo task = lastTask();
		assertEquals(TaskInfo.COMPLETED, task.getStatus());
		assertEquals("P1", task.getJobInfo().getId());
		assertEquals(List.of("预测汇总计算开始。", "预测汇总计算完成。"), Tasks.progress(task.getId()));
		// After the immediate run, status is "B" and calc status is "C", and the target holds M1's
		// 10 on day 1.
		assertEquals("B/C", schemeState());
		assertEquals(List.of(r(M1, ORG, day(1), "10")), target());
	}

	@Test
	void scheduledJobRunsThePlanAndWaitsForTheNextRun() {
		Store.update("insert into t_sch_taskdefine (fid, fnumber, fclassname) values (7, 'T1', ?)", ForecastCalUtil.TASK_CLASS_NAME);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(SCHEME, "mds_forecastcal");
		JobInfo job = ForecastCalUtil.initJobInfo(scheme, 0, "number");
		PlanInfo plan = ForecastCalUtil.initPlanInfo(job.getId(), scheme);
		assertEquals("7", job.getTaskDefineId());
		// The job carries the plan id, the repeat flag, the task type passed in (0) and the scheme
		// id.
		assertEquals(Map.of("calplanid", PLAN, "repeat", true, "tasktype", 0, "schemeid", SCHEME), job.getParams());
		assertEquals(List.of("FORECAST-FC01", RepeatModeEnum.ByWeeks, "1,3"), List.of(plan.getNumber(), plan.getRepeatMode(), plan.getWeekdaysExp()));
		assertEquals(List.of("JOB-FC01", "A", "B"), List.of(scheme.getString("jobid"), scheme.getString("calstatus"), scheme.getString("status")));

		// Calc status is set to "B" first. The scheduled run is expected to end at "A/A", ready
		// for its next run.
		Store.update("update t_mds_forecastcal set fcalstatus='B'");
		assertEquals(TaskInfo.COMPLETED, Tasks.await(JobClient.dispatch(job), 30000).getStatus());
		assertEquals("A/A", schemeState());
		assertEquals(List.of(r(M1, ORG, day(1), "10")), target());
	}

	@Test
	void failedCalculationEndsTheSchemeInError() {
		// With the target data gone, the task fails with that reason and the scheme ends at "B/D".
		Store.update("delete from t_mds_fcdata where fid=?", DATA_T);
		ForecastCalUtil.runImediatly(BusinessDataServiceHelper.loadSingle(PLAN, "mds_forecastcalplan"), null, SCHEME, 0);
		TaskInfo task = lastTask();
		assertEquals(TaskInfo.FAILED, task.getStatus());
		assertEquals("目标版本对应数据为空。", task.getFailureReason());
		assertEquals("B/D", schemeState());
	}

	@Test
	void lockIsRefusedUntilReleased() {
		assertTrue(ForecastCalUtil.createLock("mds_forecastcal", "calc", "91"));
		// A second lock on the same entity, operation and key is refused until releaseLock is
		// called.
		assertFalse(ForecastCalUtil.createLock("mds_forecastcal", "calc", "91"));
		ForecastCalUtil.releaseLock("mds_forecastcal", "calc", "91");
		assertTrue(ForecastCalUtil.createLock("mds_forecastcal", "calc", "91"));
	}

	@Test
	void stopAndCalcMessages() {
		HeadlessView view = new HeadlessView();
		Map<String, String> errs = new LinkedHashMap<>();
		errs.put("FC01", "数据被锁定");
		errs.put("FC02", "已终止");
		// With one bill, each error becomes its own notification. An empty error list notifies
		// success instead.
		ForecastCalUtil.showStopTip(view, List.of(errs), new DynamicObject[1]);
		ForecastCalUtil.showStopTip(view, List.of(), new DynamicObject[1]);
		ForecastCalUtil.showCalcErr(view, errs, 1);
		assertEquals(List.of("FC01：数据被锁定", "FC02：已终止", "终止成功。", "FC01：数据被锁定。", "FC02：已终止。"), view.notifications());

		// With three bills and one error map, the message reads 3 total, 1 failed and 3 - 1 = 2
		// succeeded. showCalcErr with 5 counts the map's 2 entries, which gives 5 - 2 = 3
		// succeeded.
		ForecastCalUtil.showStopTip(view, List.of(errs), new DynamicObject[3]);
		ForecastCalUtil.showCalcErr(view, errs, 5);
		assertEquals(List.of("共3张单据，终止成功2张，失败1张。\nFC01：数据被锁定\nFC02：已终止\n",
				"共5张单据，成功3张，失败2张。\nFC01：数据被锁定\nFC02：已终止\n"), view.messages());
	}
}
