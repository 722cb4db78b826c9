/*
 * Runs one plan execution end to end. PlanCalcData's static helpers seed two source rows and a
 * plan, and the test adds a dummy-site org and a plan-execution record. PlanExecCommonUtil turns
 * that record into a job, and JobClient dispatches it. The test then waits on the task and checks
 * its status, its two progress messages, the record's stored enable flag and the rows in the
 * target.
 */
package kd.mmc.mds.formplugin.basedata.task;

import static kd.mmc.mds.common.plancalc.PlanCalcData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.bos.standin.Tasks;
import kd.mmc.mds.common.plancalc.PlanCalcData;
import kd.mmc.mds.common.util.PlanExecCommonUtil;

/** The plan-execution job: PlanExecCommonUtil builds it, the scheduler runs BaseCalcRunningTask on mds_rplancal. */
class BaseCalcRunningTaskTest {
	/**
	 * Ids for the plan-execution record and the dummy-site org.
	 */
	static final long EXEC = 92, DUMMY = 109;

	@BeforeEach
	void setUp() {
		PlanCalcData.setUp();
	}

	@Test
	void scheduledPlanExecutionCalculatesAndFinishes() {
		row(DATA_S, M1, day(1), "10");
		row(DATA_T, M1, day(1), "2");
		plan("mds_rplancal", "mds_vrds", SRC, "1", true);
		// with the plan's quota flag, the row without a quota goes to the dummy site
		Store.update("insert into t_bos_org (fid, fnumber) values (?, 'DUMMY')", DUMMY);
		// Every plan row gets DUMMY as its dummy site.
		Store.update("update t_mds_rplancal set fdummysite=?", DUMMY);
		Store.update("insert into t_mds_planexec (fid, fnumber, frplancal, frepeat, frunningtype, fenable) values (?,'PE01',?,false,'0','A')", EXEC, PLAN);
		DynamicObject exec = BusinessDataServiceHelper.loadSingle(EXEC, "mds_planexec");
		JobInfo job = PlanExecCommonUtil.initJobInfo(exec, 1, "number");
		PlanExecCommonUtil.initPlanInfo(job.getId(), exec);
		// initPlanInfo moves the record's flag from the inserted "A" to "B" before dispatch.
		assertEquals("B", exec.getString("enable"));

		String taskId = JobClient.dispatch(job);
		// Waits at most 30000 ms, then expects a completed task.
		assertEquals(TaskInfo.COMPLETED, Tasks.await(taskId, 30000).getStatus());
		assertEquals(List.of("预测汇总计算开始。", "预测汇总计算完成。"), Tasks.progress(taskId));
		// After the run the stored flag is "C".
		assertEquals("C", Store.query("select fenable from t_mds_planexec where fid=?", EXEC).get(0).get("fenable"));
		// Quantity 2 stays at ORG, while 10 lands on DUMMY.
		assertEquals(List.of(r(M1, ORG, day(1), "2"), r(M1, DUMMY, day(1), "10")), target());
	}
}
