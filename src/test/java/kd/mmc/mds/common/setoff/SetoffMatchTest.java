/*
 * Runs FNSetoffByMatid.setOffByOneSet on settings built by SetoffData and compares the report rows
 * as strings from SetoffData.matches. Each test resets the store and creates materials 1, 2, 3 and
 * 5. runWith builds a fresh order, sources, setting and tool on each call, and every run sees the
 * same demand and supply rows, as the repeated "1@0=1" in the window test shows. Other tests read
 * the unmatched report rows, the failure log of settings that cannot run, and a run stopped
 * through SetOffCommonUtil before it starts.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.setoff.SetoffData.day;
import static kd.mmc.mds.common.setoff.SetoffData.demand;
import static kd.mmc.mds.common.setoff.SetoffData.demandSource;
import static kd.mmc.mds.common.setoff.SetoffData.material;
import static kd.mmc.mds.common.setoff.SetoffData.order;
import static kd.mmc.mds.common.setoff.SetoffData.setting;
import static kd.mmc.mds.common.setoff.SetoffData.supply;
import static kd.mmc.mds.common.setoff.SetoffData.supplySource;
import static kd.mmc.mds.common.setoff.SetoffData.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

/**
 * How a setting matches demand against supply: own material first, the setoff order's windows
 * and buckets, the remaining rows, and the settings or runs that are skipped.
 */
public class SetoffMatchTest {

	@BeforeEach
	void setUp() {
		SetoffData.reset();
		material(1, 2, 3, 5);
	}

	/** Runs a new setting over the standard sources and returns its matches. */
	static String runWith(String qtype, long aheads, long tails, String ordertype) {
		// A new order, two sources, a setting and a tool on every call keep the runs independent
		// of each other.
		long set = setting("C", order(qtype, aheads, tails, ordertype), demandSource(), supplySource());
		assertTrue(SetoffData.run(tool(set), set));
		return SetoffData.matches(set);
	}

	@Test
	void ownMaterialBeforeSubstitutes() {
		demand(1, 10, day(0));
		long sub = supply(2, 10, day(0));
		supply(1, 4, day(0));
		SetoffData.family(1, 2);
		// Demand of 10 for material 1: its own supply of 4 is used first, then 6 of the
		// substitute's 10.
		assertEquals("1@0=4 2@0=6", runWith("B", 0, 0, "B"));
		// Report rows with no setoff quantity are the leftovers of this run.
		List<Map<String, Object>> rest = Store.query("select fmaterialid, fsrcmaterialid, fplanentryid, fremainqty, fexecqty from t_mds_fnreport"
				+ " where fsetoffqty = 0");
		assertEquals(1, rest.size());
		// The substitute's unused 4 remains as a plan row with remaining and executable quantity
		// 4.
		assertEquals(sub, ((Number) rest.get(0).get("fplanentryid")).longValue());
		assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) rest.get(0).get("fremainqty")));
		assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) rest.get(0).get("fexecqty")));
	}

	@Test
	void eachOrderTypeWindow() {
		demand(1, 6, day(0));
		// Supply at days -5, -2, 0, 2 and 5: 1 on the demand day and 4 on each other day. With
		// windows of 3 days, -5 and 5 are out of reach.
		for (int offset : new int[] { -5, -2, 0, 2, 5 }) {
			supply(1, offset == 0 ? 1 : 4, day(offset));
		}
		// Same day first; A then forward and backward, B backward and forward, C backward only, others forward only.
		assertEquals("1@0=1 1@2=4 1@-2=1", runWith("B", 3, 3, "A"));
		assertEquals("1@0=1 1@-2=4 1@2=1", runWith("B", 3, 3, "B"));
		assertEquals("1@0=1 1@-2=4", runWith("B", 3, 3, "C"));
		assertEquals("1@0=1 1@2=4", runWith("B", 3, 3, "D"));
	}

	@Test
	void weeklyAndDailyBuckets() {
		demand(1, 10, day(0));
		// Monday and Sunday of the demand's week, then the next Monday.
		for (int offset : new int[] { -2, 4, 5 }) {
			supply(1, 4, day(offset));
		}
		// qtype A groups by week, so 4 + 4 of the 10 are found inside the demand's week.
		assertEquals("1@-2=4 1@4=4", runWith("A", 0, 0, "B"));
		// qtype B groups by day, and no supply falls on day 0.
		assertEquals("", runWith("B", 0, 0, "B"));
		// A tails value of 1 also reaches day 5 for the remaining 2.
		assertEquals("1@-2=4 1@4=4 1@5=2", runWith("A", 0, 1, "B"));
	}

	@Test
	void remainingOrderAndPlanRows() {
		long own = demand(1, 10, day(0));
		supply(1, 4, day(0));
		// Material 3 has demand but no supply, and material 5 has supply but no demand.
		long none = demand(3, 3, day(0));
		long plan = supply(5, 7, day(1));
		assertEquals("1@0=4", runWith("B", 3, 3, "B"));
		List<Map<String, Object>> rest = Store.query("select fbillentryid, fplanentryid, fqty, fremainqty, fsalremainqty, fexecqty, fisqtysetoff"
				+ " from t_mds_fnreport where fsetoffqty = 0 order by fmaterialid");
		assertEquals(3, rest.size());
		// Ordered by material: own demand 10 less the 4 matched leaves 6, flagged "1". The
		// unmatched demand keeps 3, flagged "0". The plan row keeps 7.
		assertRow(rest.get(0), own, 0, 10, 6, "1");
		assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) rest.get(0).get("fsalremainqty")));
		assertRow(rest.get(1), none, 0, 3, 3, "0");
		assertRow(rest.get(2), 0, plan, 7, 7, "1");
		assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) rest.get(2).get("fexecqty")));
	}

	/**
	 * Compares entry ids as numbers and quantities by compareTo, so the scale of a BigDecimal does
	 * not matter.
	 */
	static void assertRow(Map<String, Object> row, long order, long plan, int qty, int remain, String setoff) {
		assertEquals(order, ((Number) row.get("fbillentryid")).longValue());
		assertEquals(plan, ((Number) row.get("fplanentryid")).longValue());
		assertEquals(0, new BigDecimal(qty).compareTo((BigDecimal) row.get("fqty")));
		assertEquals(0, new BigDecimal(remain).compareTo((BigDecimal) row.get("fremainqty")));
		assertEquals(setoff, row.get("fisqtysetoff"));
	}

	@Test
	void skippedAndFailedSettingsAreLoggedAsFailed() {
		demand(1, 5, day(0));
		long order = order("B", 3, 3, "B");
		// A log of an empty tool, used below to make a setting look busy.
		long busyLog = SetoffData.log(tool()).getLong("id");
		long noDate = SetoffData.source("sm_delivernotice", "mds_requestrecord", null, new String[] { "materiel", "0", "billentry.materialmasterid" });
		// In order: status A, no setoff order, a busy plan id, and a demand source without a date,
		// matching reasons one to one.
		long[] sets = { setting("A", order, demandSource(), supplySource()), setting("C", 0, demandSource(), supplySource()),
				setting("C", order, demandSource(), supplySource()), setting("C", order, noDate, supplySource()) };
		Store.update("update t_mds_setoffsetting set fplanid = ? where fid = ?", String.valueOf(busyLog), sets[2]);
		// The last one fails in its batch: its demand mapping has no record date.
		String[] reasons = { "未审核", "冲减顺序", "正在运行", "获取需方数据失败" };
		// Each setting runs under its own tool and log. The log is reloaded afterwards to see what
		// the run wrote.
		for (int i = 0; i < sets.length; i++) {
			long tool = tool(sets[i]);
			DynamicObject log = SetoffData.log(tool);
			assertFalse(new FNSetoffByMatid().setOffByOneSet(sets[i], log, BusinessDataServiceHelper.loadSingle(tool, "mds_setofftool"), 1));
			log = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "mds_setofflog");
			// A failed setting sets the log status to D, and its last log line carries the reason
			// in its detail message.
			assertEquals("D", log.getString("execstat"));
			DynamicObjectCollection lines = log.getDynamicObjectCollection("logentry");
			assertEquals("失败", lines.get(lines.size() - 1).getString("entryresult"));
			assertTrue(lines.get(lines.size() - 1).getString("entrydetailmsg").contains(reasons[i]), reasons[i]);
		}
		// None of the settings got as far as writing demand records.
		assertTrue(Store.query("select fid from t_mds_requestrecord").isEmpty());
	}

	@Test
	void stoppedRun() {
		demand(1, 5, day(0));
		supply(1, 5, day(0));
		long set = setting("C", order("B", 3, 3, "B"), demandSource(), supplySource());
		long tool = tool(set);
		DynamicObject log = SetoffData.log(tool);
		long logId = log.getLong("id");
		// Ties the setting to this log and a job and leaves a report row, so the log counts as
		// working.
		Store.update("update t_mds_setoffsetting set fplanid = ?, fjobid = 'job' where fid = ?", String.valueOf(logId), set);
		Store.update("insert into t_mds_fnreport(fid, fsetid, fqty) values (1, ?, 5)", set);
		assertTrue(SetOffCommonUtil.getTaskIsWork(logId));

		// Stopping sets the log status to C and clears the plan and job ids on the setting.
		SetOffCommonUtil.stoptask(logId);
		assertEquals("C", SetOffCommonUtil.getExecStat(logId));
		assertFalse(SetOffCommonUtil.getTaskIsWork(logId));
		assertEquals(List.of(Map.of("fplanid", "", "fjobid", "")), Store.query("select fplanid, fjobid from t_mds_setoffsetting"));

		// A run under the stopped log returns false, keeps the existing report row and writes no
		// demand records.
		assertFalse(new FNSetoffByMatid().setOffByOneSet(set, log, BusinessDataServiceHelper.loadSingle(tool, "mds_setofftool"), 1));
		assertEquals(1, Store.query("select fid from t_mds_fnreport").size());
		assertTrue(Store.query("select fid from t_mds_requestrecord").isEmpty());
	}
}
