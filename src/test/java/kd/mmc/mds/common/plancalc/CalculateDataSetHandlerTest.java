/*
 * Runs CalculateDataSetHandler.calculate for the plan PLAN of a given plan entity and checks the
 * rows left in the target version's data. Each test uses PlanCalcData to write source rows and a
 * calculation plan that names the source kind. Where needed, it then changes plan or version
 * columns directly with Store before calling calc. The cases cover copying version data grouped by
 * day, week or month, mixing versions by proportion, reading setoff report rows, and splitting by
 * quota across orgs. They also cover adding to existing rows and the error endings, which must
 * leave the target untouched.
 */
package kd.mmc.mds.common.plancalc;

import static kd.mmc.mds.common.plancalc.PlanCalcData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;

class CalculateDataSetHandlerTest {
	static final String FCPLAN = "mds_forecastcalplan";

	@BeforeEach
	void setUp() {
		PlanCalcData.setUp();
	}

	/**
	 * The plan row and this call both carry the change way and quota flag, and each test passes
	 * the same values to both.
	 */
	private static void calc(String entity, String changeWay, boolean isquota) {
		CalculateDataSetHandler.calculate(PLAN, entity, changeWay, isquota);
	}

	@Test
	void vrdsSourceReplacesTargetRowsUpToOutlookDate() {
		// Three M1 rows on day 1 (10, 5 and 3). Once 5 and 3 get configuration 7, they sum to 8,
		// while 10 stays a separate row.
		row(DATA_S, M1, day(1), "10");
		row(DATA_S, M1, day(1), "5");
		row(DATA_S, M1, day(1), "3");
		row(DATA_S, M2, day(2), "4");
		// Day 40 lies beyond the 30-day outlook that plan writes, so this row is not copied.
		row(DATA_S, M1, day(40), "7");
		// With change way 0 this existing target row is replaced, not kept.
		row(DATA_T, M2, day(3), "9");
		// the configuration is a calculated field: rows of another configuration stay apart
		Store.update("update t_mds_fcdatadtlent set fconfigid=7 where ffcqty in (5, 3)");
		plan(FCPLAN, "mds_vrds", SRC, "0", false);
		calc(FCPLAN, "0", false);
		assertEquals(List.of(r(M1, ORG, day(1), "8"), r(M1, ORG, day(1), "10"), r(M2, ORG, day(2), "4")), target());
		// Each of the three written rows gets its own entry id.
		assertEquals(3, Store.query("select distinct fentryid from t_mds_fcdatadtlent where fid=? and fentryid<>0", DATA_T).size());
	}

	@Test
	void weekAndMonthBuckets() {
		// The first Wednesday after today, which is where a week bucket starting on WED begins.
		LocalDate wed = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY));
		LocalDate month = LocalDate.now().plusMonths(1).withDayOfMonth(1);
		// Days 0, 1 and 6 fall in the week starting at wed and sum to 3. Day 7 starts the next
		// week.
		for (LocalDate d : List.of(wed, wed.plusDays(1), wed.plusDays(6), wed.plusDays(7))) {
			row(DATA_S, M1, date(d), "1");
		}
		row(DATA_S, M2, date(month.plusDays(2)), "2");
		row(DATA_S, M2, date(month.plusDays(9)), "3");
		// The last day of the current month lands in its own month bucket. The rows on days 2 and
		// 9 of the next month sum to 5.
		row(DATA_S, M2, date(month.minusDays(1)), "4");
		plan(FCPLAN, "mds_vrds", SRC, "0", false);
		// A 60-day outlook keeps the next month's rows in range.
		Store.update("update t_mds_forecastcalplan set foutlookperiod=60");
		// With cytype '1' rows are summed into weeks. The '3' set below sums them into months.
		Store.update("update t_mds_vrds set fcytype='1' where fid=?", TGT);
		calc(FCPLAN, "0", false);
		// weeks start on the version's day of week (WED)
		assertEquals(List.of(r(M1, ORG, date(wed), "3"), r(M1, ORG, date(wed.plusDays(7)), "1")), target().subList(0, 2));

		Store.update("update t_mds_vrds set fcytype='3' where fid=?", TGT);
		calc(FCPLAN, "0", false);
		LocalDate thisMonth = month.minusMonths(1);
		// Month buckets are dated on the first of the month, so the row of the previous day is
		// dated thisMonth.
		assertEquals(List.of(r(M2, ORG, date(thisMonth), "4"), r(M2, ORG, date(month), "5")), target().subList(target().size() - 2, target().size()));
	}

	@Test
	void corlSourceScalesByProportion() {
		// A third version, v3, with its own data row of 100 for M1 on day 1.
		long v3 = 33, data3 = 43, corl = 61;
		version(v3, "0", data3);
		row(DATA_S, M1, day(1), "200");
		row(data3, M1, day(1), "100");
		Store.update("insert into t_mds_corl (fid, fbillno) values (?,?)", corl, "C1");
		// Weights 25 on SRC and 50 on v3: 200 × 25 / 100 + 100 × 50 / 100 = 50 + 50 = 100, as
		// expected below.
		Store.update("insert into t_mds_corlentry (fentryid, fid, fseq, fsrcvrnnum, fpropt) values (1,?,1,?,25), (2,?,2,?,50)", corl, SRC, corl, v3);
		plan(FCPLAN, "mds_corl", corl, "0", false);
		calc(FCPLAN, "0", false);
		assertEquals(List.of(r(M1, ORG, day(1), "100")), target());
	}

	@Test
	void setoffSourceTakesUnsetReportRowsByDay() {
		long set = 71;
		Store.update("insert into t_mds_setoffsetting (fid) values (?)", set);
		// 15:00 on day 2. The written row carries day 2 at midnight.
		Date afternoon = new Date(day(2).getTime() + 15 * 3600_000L);
		String sql = "insert into t_mds_fnreport (fid, fsetid, fmaterialid, ffordate, fexecqty, fsetoffqty, fforecastqty) values (?,?,?,?,?,?,?)";
		// Of these three report rows, only the first is expected in the target. The second is
		// fully set off and the third has a forecast quantity of 0.
		Store.update(sql, 1, set, M1, afternoon, 8, 0, 8);
		Store.update(sql, 2, set, M1, afternoon, 6, 6, 6);
		Store.update(sql, 3, set, M2, afternoon, 5, 0, 0);
		plan("mds_rplancal", "mds_setoffsetting", set, "0", false);
		calc("mds_rplancal", "0", false);
		// Rows taken from the setoff report carry org 0.
		assertEquals(List.of(r(M1, 0, day(2), "8")), target());
		Map<String, Object> written = Store.query("select fbaseunitid, fdatenode from t_mds_fcdatadtlent").get(0);
		// The material's base unit is filled in, and the date is cut to the start of the day.
		assertEquals(List.of(UNIT, day(2)), List.of(written.get("fbaseunitid"), written.get("fdatenode")));
	}

	@Test
	void quotaSplitsAmongOrgsWithAndWithoutDummySite() {
		long q = 81, lost = 82, a = 101, b = 102, c = 103, dummy = 109;
		String quotaSql = "insert into t_mds_quotadata (fid, fquotatype, fmaterial, feffectdate, flosedate, fstatus, fenable) values (?,?,?,?,?,?,?)";
		// M1's quota has no lose date, so it is in effect on day 1.
		Store.update(quotaSql, q, "bd_material", M1, day(0), null, "C", "1");
		// M2's quota has lost its effect before the row's date
		Store.update(quotaSql, lost, "bd_material", M2, day(-5), day(0), "C", "1");
		// Orgs a, b and c share M1 by 33.3, 33.3 and 33.4. M2's single entry gives org a 100, but
		// that quota has expired.
		Store.update("insert into t_mds_quotadataentry (fentryid, fid, fseq, fallocateorg, fquotamod) values (1,?,1,?,33.3), (2,?,2,?,33.3), (3,?,3,?,33.4), (4,?,1,?,100)",
				q, a, q, b, q, c, lost, a);
		row(DATA_S, M1, day(1), "10");
		row(DATA_S, M2, day(1), "5");
		plan(FCPLAN, "mds_vrds", SRC, "0", true);
		calc(FCPLAN, "0", true);
		// 3.33, 3.33 and 3.34 round to 3 each; the rounding rest goes to the largest share
		List<String> quota = List.of(r(M1, a, day(1), "3"), r(M1, b, day(1), "3"), r(M1, c, day(1), "4"));
		assertEquals(quota, target());

		Store.update("insert into t_bos_org (fid, fnumber) values (?, 'DUMMY')", dummy);
		// Once a dummy site is set, M2, which has no effective quota, goes wholly to that org.
		Store.update("update t_mds_forecastcalplan set fdummysite=?", dummy);
		calc(FCPLAN, "0", true);
		assertEquals(List.of(quota.get(0), quota.get(1), quota.get(2), r(M2, dummy, day(1), "5")), target());
	}

	@Test
	void changeWayOneAddsToExistingRows() {
		row(DATA_S, M1, day(1), "10");
		// Existing target rows: M1's 3 gets the source's 10 added, M2's 4 stays, and the
		// material-0 row is gone afterwards.
		row(DATA_T, M1, day(1), "3");
		row(DATA_T, M2, day(2), "4");
		row(DATA_T, 0, day(2), "1");
		plan(FCPLAN, "mds_vrds", SRC, "1", false);
		calc(FCPLAN, "1", false);
		assertEquals(List.of(r(M1, ORG, day(1), "13"), r(M2, ORG, day(2), "4")), target());
	}

	@Test
	void errorEndingsWriteNothing() {
		row(DATA_T, M2, day(3), "9");
		List<String> before = target();
		// An unknown source type fails with the source-query message.
		plan(FCPLAN, "mds_other", SRC, "0", false);
		assertEquals("查询来源数据异常。", assertThrows(KDBizException.class, () -> calc(FCPLAN, "0", false)).getMessage());

		Store.update("update t_mds_forecastcalplan set fsourcetype='mds_vrds', foutlookperiod=200");
		// Rows on days 0 to 150 give 151 date nodes inside the 200-day outlook, one more than the
		// 150 allowed.
		for (int i = 0; i <= 150; i++) {
			row(DATA_S, M1, day(i), "1");
		}
		assertEquals("分录时间节点大于150列。", assertThrows(KDBizException.class, () -> calc(FCPLAN, "0", false)).getMessage());
		assertEquals(before, target());

		// Without the target version's data header the calculation fails, and the detail rows stay
		// as they were.
		Store.update("delete from t_mds_fcdata where fid=?", DATA_T);
		assertEquals("目标版本对应数据为空。", assertThrows(KDBizException.class, () -> calc(FCPLAN, "0", false)).getMessage());
		assertEquals(before, target());
	}
}
