/*
 * These tests start a supply-site allocation run through PlanExecCommonUtil.runImediatly and
 * follow it through the scheduler to its result rows. They check the scheme lock, which blocks a
 * second start and is released when the run ends. They also build a scheduled plan-execution job.
 * setUp seeds the DPSSiteHandlerTaskTest base data with material 103 and order 3, and resets the
 * run to status "A/A". runState reads the run back as "status/enable".
 */
package kd.mmc.mds.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.bos.standin.Tasks;
import kd.mmc.mds.common.dspsite.DPSSiteHandlerTaskTest;
import kd.mmc.mds.common.FreshStart;

/**
 * Starting a supply-site allocation run (runImediatly -> scheduler -> DPSSiteHandlerTask) and scheduling a
 * plan-execution job.
 */
public class PlanExecCommonUtilTest {

	/**
	 * The scheme and run ids are shared with DPSSiteHandlerTaskTest so its seeding helpers can be
	 * reused.
	 */
	static final long SCHEME = DPSSiteHandlerTaskTest.SCHEME, RUN = DPSSiteHandlerTaskTest.RUN;

	@BeforeEach
	void setUp() {
		FreshStart.start();
		DPSSiteHandlerTaskTest.baseData(false, 0L);
		// Every run starts at "A/A", so a change made by the job shows in runState.
		Store.update("update t_mds_dpsplanexec set fstatus = 'A', fenable = 'A'");
		DPSSiteHandlerTaskTest.material(103, "10010", false);
		DPSSiteHandlerTaskTest.order(3, 103, "2026-03-01", 7, 0);
	}

	static String runState() {
		Map<String, Object> run = Store.query("select fstatus, fenable from t_mds_dpsplanexec where fid = ?", RUN).get(0);
		return run.get("fstatus") + "/" + run.get("fenable");
	}

	@Test
	void runImediatlyDispatchesTheAllocationAndReleasesTheLockWhenDone() {
		// Counts existing tasks so that exactly one new dispatch can be asserted.
		int before = Tasks.all().size();

		PlanExecCommonUtil.runImediatly(BusinessDataServiceHelper.loadSingle(SCHEME, "mds_siteschemedef"), RUN);

		List<TaskInfo> tasks = Tasks.all();
		assertEquals(before + 1, tasks.size());
		TaskInfo task = Tasks.await(tasks.get(tasks.size() - 1).getId(), 30000);
		JobInfo job = task.getJobInfo();
		assertEquals("SS01", job.getId());
		assertEquals(JobType.REALTIME, job.getJobType());
		// The realtime job carries both the scheme id and the run id.
		assertEquals(Map.of("DPSSiteSchemeID", SCHEME, "DPSSiteExecID", RUN), job.getParams());
		assertEquals(TaskInfo.COMPLETED, task.getStatus());
		assertEquals("B/C", runState());
		assertEquals(List.of("SO3@999 DUMMYSITE7"), DPSSiteHandlerTaskTest.results(103));
		// An empty mutex table shows that the scheme lock was released once the run finished.
		assertTrue(Store.query("select * from t_bos_datamutex").isEmpty());
	}

	@Test
	void secondStartWhileTheSchemeIsLockedDispatchesNothing() {
		// Holds the scheme's "update" lock in advance. runImediatly must then dispatch nothing,
		// leave the run at "A/A" and write no results.
		assertTrue(ForecastCalUtil.createLock("mds_siteschemedef", "update", String.valueOf(SCHEME)));
		int before = Tasks.all().size();

		PlanExecCommonUtil.runImediatly(BusinessDataServiceHelper.loadSingle(SCHEME, "mds_siteschemedef"), RUN);

		assertEquals(before, Tasks.all().size());
		assertEquals("A/A", runState());
		assertTrue(DPSSiteHandlerTaskTest.results(103).isEmpty());
	}

	@Test
	void schedulingCallsBuildTheJobAndPlan() {
		// Defines two tasks. The job below takes define 7, while getTaskId returns 8.
		Store.update("insert into t_sch_taskdefine(fid, fnumber, fclassname) values (7, 'T1', 'kd.mmc.mds.formplugin.basedata.task.ForecastCalRunningTask'), "
				+ "(8, 'T2', 'kd.mmc.mds.common.dspsite.DPSSiteHandlerTask')");
		Store.update("update t_mds_dpsplanexec set frplancal = ?, frepeat = true, frunningtype = '1', frepeattype = '0', fdaysofweek = '1,3' where fid = ?",
				SCHEME, RUN);
		DynamicObject task = BusinessDataServiceHelper.loadSingle(RUN, "mds_dpsplanexec");

		JobInfo job = PlanExecCommonUtil.initJobInfo(task, 2, "number");
		PlanInfo plan = PlanExecCommonUtil.initPlanInfo(job.getId(), task);

		assertEquals("JOB-RUN01", job.getId());
		assertEquals(JobType.BIZ, job.getJobType());
		assertEquals("7", job.getTaskDefineId());
		assertEquals(PlanExecCommonUtil.BASE_TASK, job.getTaskClassname());
		// billno comes from the run's frplancal (set to SCHEME above), and schemeid is the run
		// itself.
		assertEquals(Map.of("billno", SCHEME, "repeat", true, "tasktype", 2, "schemeid", RUN), job.getParams());
		assertEquals("PLAN-RUN01", plan.getNumber());
		assertEquals(RepeatModeEnum.ByWeeks, plan.getRepeatMode());
		assertEquals("1,3", plan.getWeekdaysExp());
		// Building the job also writes the job id and enable "A" back onto the loaded run.
		assertEquals("JOB-RUN01", task.getString("jobid"));
		assertEquals("A", task.getString("enable"));
		assertEquals("8", PlanExecCommonUtil.getTaskId());
		Map<String, Object> params = PlanExecCommonUtil.getSetParamsByScheme(task, "h");
		assertEquals(List.of("h", RUN, "0", "1,3"), List.of(params.get("hidden"), params.get("id"), params.get("repeattype"), params.get("daysofweek")));
	}
}
