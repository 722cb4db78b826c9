/*
 * Runs supply-site allocation end to end through the scheduler on scheme 10 and run 30. Fixture
 * helpers add orgs, materials, sales orders, quotas and stock, and two readers render result rows
 * as short texts and list the per-material run log. The tests cover which handler chain a material
 * gets and how open order quantity is matched against stock, production and planned orders or
 * split by quota. They also check that a new run replaces earlier results and how a suspended run
 * or a missing material plan is handled.
 */
package kd.mmc.mds.common.dspsite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.Store;
import kd.bos.standin.Tasks;
import kd.mmc.mds.common.FreshStart;

/**
 * Supply-site allocation run by the scheduler (DPSSiteHandlerTask -> DPSSiteCalcTaskV2 per material -> handler chain).
 * Scheme 10 uses base data 20 (IMV, WIP, DPS in that priority) and dummy site 999; run 30.
 */
public class DPSSiteHandlerTaskTest {

	public static final long SCHEME = 10L, RUN = 30L;

	@BeforeEach
	void setUp() {
		FreshStart.start();
		baseData(false, 0L);
	}

	/** Orgs, supply definition, scheme and a running run. */
	public static void baseData(boolean isquota, long setoff) {
		Store.update("insert into t_bos_org(fid, fnumber) values (201, 'S1'), (202, 'S2'), (203, 'S3'), (999, 'DUMMY')");
		Store.update("insert into t_mds_sitebasedata(fid, fnumber) values (20, 'SB')");
		// Entry sequence gives the priority among the selected supply types; SR is present but not
		// selected.
		Store.update("insert into t_mds_sitebasedataentry(fentryid, fid, fseq, fsupplytype, fisselected) values "
				+ "(21, 20, 1, 'IMV', true), (22, 20, 2, 'SR', false), (23, 20, 3, 'WIP', true), (24, 20, 4, 'DPS', true)");
		Store.update("insert into t_mds_siteschemedef(fid, fnumber, fsitebasedata, fisquota, fdummysite, fsetoffsetting) values (?, 'SS01', 20, ?, 999, ?)",
				SCHEME, isquota, setoff);
		// The run starts with fenable B; a finished run is expected to move it to C, and a run set
		// to E is skipped.
		Store.update("insert into t_mds_dpsplanexec(fid, fnumber, fstatus, fenable) values (?, 'RUN01', 'B', 'B')", RUN);
	}

	/** A material with a material plan of the given attribute (no plan when null). */
	public static void material(long id, String attr, boolean completetag) {
		Store.update("insert into t_bd_material(fid, fnumber, fname, fmasterid, fcompletetag) values (?, ?, ?, ?, ?)", id, "M" + id, "M" + id, id,
				completetag);
		if (attr != null) {
			// The plan's id is the material id plus 1000, and fmasterid links it to the material.
			Store.update("insert into t_mpdm_materialplan(fid, fmasterid, fstatus, fenable, fmaterialattr) values (?, ?, 'C', '1', ?)", id + 1000, id, attr);
		}
	}

	/** A sales order with one line. */
	public static void order(long id, long material, String day, int baseqty, int outqty) {
		// Open quantity is fbaseqty minus finvbaseqty, the quantity already out; for example, 10
		// and 2 leave 8, and 4 and 4 leave nothing.
		Store.update("insert into t_sm_salorder(fid, fbillno, fbiztime, forg) values (?, ?, ?, 100)", id, "SO" + id, Timestamp.valueOf(day + " 10:00:00"));
		Store.update("insert into t_sm_salorderentry(fentryid, fid, fseq, fmaterialmasterid, fbaseqty, finvbaseqty) values (?, ?, 1, ?, ?, ?)",
				id * 10, id, material, baseqty, outqty);
	}

	static void quota(long id, long material, Object... orgPercent) {
		// Each quota belongs to one material and is valid over a range covering the order days;
		// orgPercent alternates allocation org and percentage, as in 201, 40, 202, 60.
		Store.update("insert into t_mds_quotadata(fid, fquotatype, fmaterial, feffectdate, flosedate, fstatus, fenable) values (?, 'bd_material', ?, ?, ?, 'C', '1')",
				id, material, Timestamp.valueOf("2026-01-01 00:00:00"), Timestamp.valueOf("2026-12-31 00:00:00"));
		for (int i = 0; i < orgPercent.length; i += 2) {
			// With i stepping by 2, entry ids are id*10, id*10+2 and so on, while sequences run 1,
			// 2 and onward.
			Store.update("insert into t_mds_quotadataentry(fentryid, fid, fseq, fallocateorg, fquotamod) values (?, ?, ?, ?, ?)", id * 10 + i, id, i / 2 + 1,
					orgPercent[i], orgPercent[i + 1]);
		}
	}

	public static TaskInfo runTask() {
		JobInfo job = new JobInfo();
		job.setTaskClassname(DPSSiteHandlerTask.class.getName());
		job.setParams(Map.of("DPSSiteSchemeID", SCHEME, "DPSSiteExecID", RUN));
		return Tasks.await(JobClient.dispatch(job), 30000);
	}

	/** One text per result row in write order: "SO1@201 IMV5" for an order line, "SO1>202 WIP3" for a child order. */
	public static List<String> results(long material) {
		// Keyed by result fid in query order, so each result row becomes one text and its detail
		// rows are appended to it.
		Map<Object, StringBuilder> rows = new LinkedHashMap<>();
		for (Map<String, Object> r : Store.query("select r.fid, r.fsaleorderno, r.fparentid, r.fdpssiteid, d.fsupplytype, d.fmatchqty from t_mds_dpssiteresult r "
				+ "left join t_mds_dpssiteresultdtl d on d.fid = r.fid where r.fmaterialid = ? order by r.fid, d.fseq", material)) {
			StringBuilder row = rows.computeIfAbsent(r.get("fid"), k -> new StringBuilder(r.get("fsaleorderno")
					+ (((Number) r.get("fparentid")).longValue() == 0L ? "@" : ">") + r.get("fdpssiteid")));
			if (r.get("fsupplytype") != null) {
				// Quantities lose trailing zeros, so 5.000 prints as 5.
				row.append(' ').append(r.get("fsupplytype")).append(((BigDecimal) r.get("fmatchqty")).stripTrailingZeros().toPlainString());
			}
		}
		List<String> texts = new ArrayList<>();
		rows.values().forEach(b -> texts.add(b.toString()));
		return texts;
	}

	/** Result and error text of each material's run log, with the flow chosen (the step naming it). */
	static List<String> runLog() {
		List<String> texts = new ArrayList<>();
		// The flow column is the largest step message that starts with the flow prefix, and it is
		// null when the material stopped before one was chosen.
		for (Map<String, Object> r : Store.query("select l.fmessage, l.fresult, l.ferrorinfo, (select max(s.fstepmsg) from t_mds_dpsplanexecstep s "
				+ "where s.fid = l.fentryid and s.fstepmsg like '流转流程为%') as flow from t_mds_dpsplanexeclog l where l.fid = ? order by l.fseq", RUN)) {
			texts.add(r.get("fmessage") + "|" + r.get("fresult") + "|" + r.get("ferrorinfo") + "|" + r.get("flow"));
		}
		return texts;
	}

	@Test
	void allocatesSupplyBySiteAndSplitsCargoOverTwoSites() {
		material(101, "10030", true);
		order(1, 101, "2026-03-01", 10, 2);
		order(2, 101, "2026-03-05", 10, 0);
		order(3, 101, "2026-03-02", 4, 4);
		// Stock of 5 at 201; production order MO1 at 202 still owes 12 − 2 = 10, and planned order
		// PL1 at 203 brings 4 later. SO1 takes 5 + 3, and SO2 takes the other 7 plus 3 of the 4.
		Store.update("insert into t_im_inv_realbalance(fid, forg, fmaterial, fbaseqty) values (40, 201, 101, 5)");
		Store.update("insert into t_pom_mftorder(fid, fbillno, fbillstatus, forg) values (41, 'MO1', 'C', 202)");
		Store.update("insert into t_pom_mftorderentry(fentryid, fid, fseq, fmaterial, fbaseqty, fstockinbaseqty, fplanendtime) values (42, 41, 1, 101, 12, 2, ?)",
				Timestamp.valueOf("2026-03-03 00:00:00"));
		Store.update("insert into t_mrp_planorder(fid, fbillno, forg, fmaterial, fbaseqty, fplanendtime) values (43, 'PL1', 203, 101, 4, ?)",
				Timestamp.valueOf("2026-03-04 00:00:00"));

		TaskInfo task = runTask();

		assertEquals(TaskInfo.COMPLETED, task.getStatus());
		// SO1 (8 open): stock 5 at its site 201, the 3 left from the production order at 202. SO2, the last order, is
		// split into child orders per supply: 7 left of the production order, then 3 of the planned order. SO3 is delivered.
		assertEquals(List.of("SO1@201 IMV5", "SO1>202 WIP3", "SO2@null", "SO2>202 WIP7", "SO2>203 DPS3"), results(101));
		// The WIP detail with the smaller matched quantity, SO1's 3, names bill MO1 with 1 in
		// fmatchreq.
		assertEquals("MO1/1", Store.query("select fbillflag, fmatchreq from t_mds_dpssiteresultdtl where fsupplytype = 'WIP' order by fmatchqty")
				.stream().map(r -> r.get("fbillflag") + "/" + r.get("fmatchreq")).findFirst().get());
		assertEquals(List.of("物料【M101】,供应组织分配计算任务开始...|成功||流转流程为:供应+配额+缺配额组织"), runLog());
		// The finished run has moved fenable from B to C.
		assertEquals("C", Store.query("select fenable from t_mds_dpsplanexec where fid = ?", RUN).get(0).get("fenable"));
	}

	@Test
	void choosesTheChainByMaterialAttributeAndSplitsByQuota() {
		Store.reset();
		// Quota is on, and setoff setting 77 has report row 5001 referring to bill 2, row 1.
		baseData(true, 77L);
		Store.update("insert into t_mds_setoffsetting(fid, fnumber) values (77, 'FN')");
		Store.update("insert into t_mds_fnreport(fid, fsetid, fbillid, frowno) values (5001, 77, 2, '1')");
		material(101, "10030", true);
		material(102, "10030", false);
		// The chain follows attribute and completetag: 10030 and complete gets supply, quota and
		// missing-quota handling; 10030 and not complete skips supply; 10010 gets only
		// missing-quota handling.
		material(103, "10010", true);
		order(1, 101, "2026-03-01", 6, 0);
		order(2, 102, "2026-03-01", 10, 0);
		order(3, 103, "2026-03-01", 7, 0);
		// Splitting 10 by 40% to 201 and 60% to 202 gives 4 and 6, leaving nothing.
		quota(60, 102, 201, 40, 202, 60);

		assertEquals(TaskInfo.COMPLETED, runTask().getStatus());

		assertEquals(List.of("物料【M101】,供应组织分配计算任务开始...|成功||流转流程为:供应+配额+缺配额组织",
				"物料【M102】,供应组织分配计算任务开始...|成功||流转流程为:配额+缺配额组织",
				"物料【M103】,供应组织分配计算任务开始...|成功||流转流程为:缺配额组织"), runLog());
		// No supply and no quota: all to the dummy site.
		assertEquals(List.of("SO1@999 DUMMYSITE6"), results(101));
		// The quota covers it all: the first org is the line's site, the second a child order.
		assertEquals(List.of("SO2@201 SR4", "SO2>202 SR6"), results(102));
		assertEquals(List.of("SO3@999 DUMMYSITE7"), results(103));
		// Lines found in the setoff report of the scheme's setoff setting are related to its row.
		assertEquals(List.of(5001L, 5001L), Store.query("select ffnreportid from t_mds_dpssiteresult where fsaleorderid = 2 and ffnschemeid = 77")
				.stream().map(r -> r.get("ffnreportid")).toList());
	}

	@Test
	void givesWhatTheQuotaLeavesToTheDummySite() {
		material(102, "10030", false);
		order(2, 102, "2026-03-01", 10, 0);
		Store.update("update t_mds_siteschemedef set fisquota = true");
		// The quotas add up to 50%, so 10 gives 3 and 2 as child orders, and the remaining 5 stays
		// on the line at dummy site 999.
		quota(60, 102, 201, 30, 202, 20);

		runTask();

		assertEquals(List.of("SO2@999 DUMMYSITE5", "SO2>201 SR3", "SO2>202 SR2"), results(102));
	}

	@Test
	void aNewRunReplacesTheSchemesWholeResult() {
		material(101, "10030", true);
		material(102, "10030", true);
		order(1, 101, "2026-03-01", 5, 0);
		order(2, 102, "2026-03-01", 6, 0);
		runTask();
		assertEquals(List.of("SO1@999 DUMMYSITE5"), results(101));
		// SO1 is now fully out (5 of 5), so the second run has nothing to allocate for material
		// 101.
		Store.update("update t_sm_salorderentry set finvbaseqty = 5 where fid = 1");

		assertEquals(TaskInfo.COMPLETED, runTask().getStatus());

		// Material 101's earlier rows are removed even though it gets no new ones, because the
		// whole scheme result is replaced.
		assertEquals(List.of(), results(101));
		assertEquals(List.of("SO2@999 DUMMYSITE6"), results(102));
	}

	@Test
	void suspendedRunDoesNothing() {
		material(103, "10010", false);
		order(3, 103, "2026-03-01", 7, 0);
		// A result written before the run, which must survive it.
		Store.update("insert into t_mds_dpssiteresult(fid, fsiteschemeid, fmaterialid, fsaleorderno, fparentid, fdpssiteid) values (1, ?, 103, 'SO0', 0, 201)", SCHEME);
		Store.update("update t_mds_dpsplanexec set fenable = 'E'");

		// A suspended run still ends as a completed task, and it writes no log.
		assertEquals(TaskInfo.COMPLETED, runTask().getStatus());

		assertEquals(List.of("SO0@201"), results(103));
		assertEquals(List.of(), runLog());
		assertEquals("E", Store.query("select fenable from t_mds_dpsplanexec where fid = ?", RUN).get(0).get("fenable"));
	}

	@Test
	void materialWithoutMaterialPlanEndsWithTheFailureInItsLog() {
		material(104, null, false);
		order(4, 104, "2026-03-01", 7, 0);

		// The failure is logged per material, while the task itself completes.
		assertEquals(TaskInfo.COMPLETED, runTask().getStatus());

		// The flow is null because the material stops before any chain is chosen.
		assertEquals(List.of("物料【M104】,供应组织分配计算任务开始...|异常|该物料请先维护物料计划信息|null"), runLog());
		assertTrue(results(104).isEmpty());
	}
}
