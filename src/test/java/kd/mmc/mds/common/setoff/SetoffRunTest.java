/*
 * These tests drive the setoff jobs end to end against the store. SetoffData helpers seed
 * materials, demand and supply rows, orders, settings and tools. Each test then calls one entry
 * point: a whole log, a single tool, a single setting, source-record generation or a setting's
 * material scope. It reads back log entries, match strings and report tables. The first argument
 * of demand and supply is the material id, so rows for different materials never match each other.
 */
package kd.mmc.mds.common.setoff;

import static kd.mmc.mds.common.setoff.SetoffData.day;
import static kd.mmc.mds.common.setoff.SetoffData.demand;
import static kd.mmc.mds.common.setoff.SetoffData.demandSource;
import static kd.mmc.mds.common.setoff.SetoffData.material;
import static kd.mmc.mds.common.setoff.SetoffData.matches;
import static kd.mmc.mds.common.setoff.SetoffData.order;
import static kd.mmc.mds.common.setoff.SetoffData.setting;
import static kd.mmc.mds.common.setoff.SetoffData.source;
import static kd.mmc.mds.common.setoff.SetoffData.supply;
import static kd.mmc.mds.common.setoff.SetoffData.supplySource;
import static kd.mmc.mds.common.setoff.SetoffData.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.HeadlessView;
import kd.bos.standin.Store;

/**
 * The setoff jobs through their entry points: a whole log, one tool, the records of one source,
 * and the material scope of a setting.
 */
public class SetoffRunTest {

	@BeforeEach
	void setUp() {
		// Clears rows seeded by an earlier test so they cannot leak into match strings or counts.
		// After the material call, materials 1, 2, 3 and 5 are the ones getTableMatidlst finds
		// later.
		SetoffData.reset();
		material(1, 2, 3, 5);
	}

	/**
	 * Loads the log again from storage instead of using the caller's object, so only entries the
	 * job actually saved appear. Each entry becomes "step:result", for example "数据冲减:失败".
	 */
	static List<String> steps(Object logId) {
		List<String> names = new ArrayList<>();
		for (DynamicObject line : BusinessDataServiceHelper.loadSingle(logId, "mds_setofflog").getDynamicObjectCollection("logentry")) {
			names.add(line.getString("entrystepname") + ":" + line.getString("entryresult"));
		}
		return names;
	}

	@Test
	void runsALogToItsReport() {
		// Material 1 has demand 10 and supply 4 on day 0. The supply of 3 belongs to material 2,
		// so the only match expected is "1@0=4".
		demand(1, 10, day(0));
		supply(1, 4, day(0));
		supply(2, 3, day(1));
		long set = setting("C", order("B", 3, 3, "B"), demandSource(), supplySource());
		long tool = tool(set);
		HeadlessView view = new HeadlessView();
		// The same tool is passed twice. The helper creates the log and shows exactly one form,
		// which the next assertion checks.
		DynamicObject log = SetOffCommonUtil.CreateSetoffLogAddShow(view, List.of(tool, tool));
		assertEquals(1, view.shownForms().size());

		assertTrue(new FNSetoffByMatid().setOff(log));
		DynamicObject done = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "mds_setofflog");
		assertEquals("A", done.getString("execstat"));
		// A finished log has progress 100 and status "A".
		assertEquals(0, new BigDecimal(100).compareTo(done.getBigDecimal("calculatepro")));
		assertTrue(steps(log.getPkValue()).containsAll(List.of("获取物料数据:成功", "反冲减:成功", "数据冲减:成功", "保存日志:成功")), steps(log.getPkValue())
				.toString());
		assertEquals("1@0=4", matches(set));
		// Three report rows, one for each of the three seeded demand and supply rows. Their backup
		// copies are found by the log id.
		assertEquals(3, Store.query("select fid from t_mds_fnreport where fsetid = ? and fsalremainqty is not null", set).size());
		assertEquals(3, Store.query("select fid from t_mds_fnreportbk where fsetofflogid = ? and fmodifytime is not null", log.getPkValue()).size());
		// The run must record a non-empty job id on the log row.
		assertFalse(Store.query("select fjobid from t_mds_setofflog where fid = ?", log.getPkValue()).get(0).get("fjobid").toString().isEmpty());
		DynamicObject setting = BusinessDataServiceHelper.loadSingle(set, "mds_setoffsetting");
		// The concatenation equals "" only when both planid and jobid are empty on the setting
		// after the run.
		assertEquals("", setting.getString("planid") + setting.getString("jobid"));
	}

	@Test
	void runsOneTool() {
		demand(1, 5, day(0));
		supply(1, 5, day(0));
		long order = order("B", 3, 3, "B");
		// Two settings share one order. Only the one in status "C" is run, so the "A" setting must
		// have no matches.
		long off = setting("A", order, demandSource(), supplySource());
		long ok = setting("C", order, demandSource(), supplySource());
		long tool = tool(off, ok);
		DynamicObject log = SetoffData.log(tool);
		assertTrue(new FNSetoffByMatid().setOffByOntool(tool, log, 2));
		assertEquals("", matches(off));
		assertEquals("1@0=5", matches(ok));
		List<String> steps = steps(log.getPkValue());
		assertTrue(steps.get(0).startsWith("开始冲减冲减器"), steps.toString());
		assertTrue(steps.get(steps.size() - 1).startsWith("结束冲减冲减器"), steps.toString());
		// Steps of 2: 9 for the skipped setting, 9 for the run one (6 added by its batches), 1 a setting at the tool's end.
		DynamicObject done = BusinessDataServiceHelper.loadSingle(log.getPkValue(), "mds_setofflog");
		// A tool run leaves the log in status "D" with progress 40, not the 100 of a whole-log
		// run.
		assertEquals("D", done.getString("execstat"));
		assertEquals(0, new BigDecimal(40).compareTo(done.getBigDecimal("calculatepro")), done.getBigDecimal("calculatepro").toString());
	}

	@Test
	void aFailedBatchEndsTheRunOnlyAfterEveryBatch() {
		// 1,002 materials make two batches: 1,001 (with material 1, whose supply has no date) and 1,003.
		Store.update("insert into t_bd_material(fid, fnumber, fmasterid, fstatus, fenable) select x, 'M' || x, x, 'C', '1' from system_range(6, 1003) r(x)");
		// supply returns the new entry id, which is used here to null that row's date node. The
		// null date makes the first batch fail.
		Store.update("update t_mds_fcdatadtlent set fdatenode = null where fentryid = ?", supply(1, 1, day(0)));
		demand(1003, 2, day(0));
		supply(1003, 2, day(0));
		long set = setting("C", order("B", 3, 3, "B"), demandSource(), supplySource());
		long tool = tool(set);
		DynamicObject log = SetoffData.log(tool);
		assertFalse(new FNSetoffByMatid().setOffByOneSet(set, log, BusinessDataServiceHelper.loadSingle(tool, "mds_setofftool"), 1));
		assertTrue(steps(log.getPkValue()).contains("数据冲减:失败"), steps(log.getPkValue()).toString());
		assertEquals("1003@0=2", matches(set));
	}

	@Test
	void batchesRunWithTheCallersContext() throws InterruptedException {
		// A different thread installs user 9 and org 900. Afterwards the record must still carry
		// user 1 and org 100 from the test thread's context.
		Thread other = new Thread(() -> {
			RequestContext ctx = new RequestContext();
			ctx.setUserId("9");
			ctx.setOrgId(900L);
			RequestContext.set(ctx);
		});
		other.start();
		other.join();
		demand(1, 5, day(0));
		long set = setting("C", order("B", 3, 3, "B"), demandSource(), supplySource());
		assertTrue(SetoffData.run(tool(set), set));
		assertEquals(List.of(Map.of("fcreator", 1L, "forg", 100L)), Store.query("select fcreator, forg from t_mds_requestrecord"));
	}

	@Test
	void generatesTheRecordsOfOneSource() {
		// The filter keeps only entries with qty > 2. Each map row holds a target field, a convert
		// type and a source expression, and the record date falls back from delivery date to
		// biztime.
		long src = source("sm_delivernotice", "mds_requestrecord", "{\"rows\":[{\"field\":\"billentry.qty\",\"compareType\":\">\",\"values\":[2]}]}",
				new String[] { "materiel", "0", "billentry.materialmasterid" }, new String[] { "qty", "0", "billentry.qty" },
				new String[] { "recorddate", "1", "nvl(billentry.deliverydate, biztime)" });
		demand(1, 5, day(0));
		long noDate = demand(1, 6, day(0));
		Store.update("update t_sm_delivernoticeentry set fdeliverydate = null where fentryid = ?", noDate);
		Store.update("update t_sm_delivernotice set fbiztime = ? where fid = ?", day(3), noDate / 10);
		// Qty 1 is dropped by the qty > 2 filter, and material 2 is outside the list [1]. Only the
		// rows of 5 (day 0) and 6 (day 3 through biztime) remain.
		demand(1, 1, day(0));
		demand(2, 5, day(0));
		BillFieldChange.genSetoffSourceRecords(src, 7L, 8L, 0L, 2, List.of(1L), null, null);
		List<Map<String, Object>> rows = Store.query("select fmateriel, fqty, frecorddate, fsxh, fsetid, fbilltag from t_mds_requestrecord order by fqty");
		assertEquals(2, rows.size());
		assertEquals(day(0).getTime(), ((Date) rows.get(0).get("frecorddate")).getTime());
		assertEquals(day(3).getTime(), ((Date) rows.get(1).get("frecorddate")).getTime());
		// The second and third numeric arguments of the call (8 and 2) come back as fsetid and
		// fsxh. The bill tag is the source entity.
		assertEquals(List.of(1L, 2, 8L, "sm_delivernotice"), List.of(((Number) rows.get(0).get("fmateriel")).longValue(), rows.get(0).get("fsxh"),
				((Number) rows.get(0).get("fsetid")).longValue(), rows.get(0).get("fbilltag")));

		// A filter map without the source generates nothing; one with it replaces the material list.
		Store.update("delete from t_mds_requestrecord");
		// A filter map without an entry for the source generates nothing, even though material 1
		// is in the list.
		BillFieldChange.genSetoffSourceRecords(src, 7L, 8L, 0L, 2, List.of(1L), null, null, Map.of());
		assertTrue(Store.query("select fid from t_mds_requestrecord").isEmpty());
		BillFieldChange.genSetoffSourceRecords(src, 7L, 8L, 0L, 2, List.of(1L), null, null,
				Map.of("sm_delivernotice", new QFilter("billentry.materialmasterid", "in", List.of(2L))));
		assertEquals(1, Store.query("select fid from t_mds_requestrecord where fmateriel = 2").size());

		long noMaterial = source("sm_delivernotice", "mds_requestrecord", null, new String[] { "recorddate", "0", "billentry.deliverydate" });
		long noRecordDate = source("sm_delivernotice", "mds_requestrecord", null, new String[] { "materiel", "0", "billentry.materialmasterid" });
		// A source without a materiel or recorddate mapping is rejected with a KDBizException
		// whose message names the missing field.
		assertTrue(assertThrows(KDBizException.class, () -> BillFieldChange.genSetoffSourceRecords(noMaterial, 7L, 8L, 0L, 2, List.of(1L), null, null))
				.getMessage().contains("物料字段"));
		assertTrue(assertThrows(KDBizException.class, () -> BillFieldChange.genSetoffSourceRecords(noRecordDate, 7L, 8L, 0L, 2, List.of(1L), null, null))
				.getMessage().contains("记录日期"));
	}

	@Test
	void generatesSalesOrderRecordsWithTheirLatestOutbound() {
		long src = source("sm_salorder", "mds_requestrecord", null, new String[] { "materiel", "0", "billentry.materialmasterid" },
				new String[] { "recorddate", "0", "billentry.deliverydate" });
		// Order 50 has qty 10 with 2 already invoiced. The record qty is expected to be 10 - 2 =
		// 8, while fsetoffqty keeps the full 10.
		Store.update("insert into t_sm_salorder(fid, fbillno, fbiztime, fclosestatus) values (50, 'SO50', ?, 'A')", day(-5));
		Store.update("insert into t_sm_salorderentry(fentryid, fid, fseq, fmaterialmasterid, fqty, finvqty, fdeliverydate) values (500, 50, 1, 1, 10, 2, ?)",
				day(0));
		// Two outbound bills are linked to order 50: bill 60 on day -3 and bill 61 on day -2. The
		// later one, 61, is expected as fsaleorderoutid, and its date as the delivery date.
		for (int i = 0; i < 2; i++) {
			Store.update("insert into t_im_saloutbill(fid, fbillno, fbiztime) values (?, ?, ?)", 60 + i, "OUT" + i, day(i - 3));
			Store.update("insert into t_bos_billlink(fid, fsourceentity, fsourceid, ftargetentity, ftargetid) values (?, 'sm_salorder', 50, 'im_saloutbill', ?)",
					i + 1, 60 + i);
		}
		BillFieldChange.genSetoffSourceRecords(src, 7L, 8L, 0L, 1, List.of(1L, 2L), null, null);
		Map<String, Object> row = Store.query("select fqty, faccoutqty, fsetoffqty, fsaleorderoutid, fdeleverydate, fbillentryid from t_mds_requestrecord").get(0);
		assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) row.get("fqty")));
		assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) row.get("fsetoffqty")));
		assertEquals(61L, ((Number) row.get("fsaleorderoutid")).longValue());
		assertEquals(day(-2).getTime(), ((Date) row.get("fdeleverydate")).getTime());
		assertEquals(500L, ((Number) row.get("fbillentryid")).longValue());
	}

	@Test
	void materialScopeOfASetting() {
		long set = setting("C", 0, demandSource(), supplySource());
		long conf = demandSource();
		// Adds a second setting row with entry id set*10+2 next to the row set*10 that setting()
		// created.
		Store.update("insert into t_mds_setoffsettings(fentryid, fid, fseq, fsalesetid, fsxh) values (?, ?, 2, ?, 2)", set * 10 + 2, set, conf);
		// The two rows get manufacture strategies 7 and 8 in their multi-select base data.
		Store.update("insert into t_mds_setoffsettings_ms(fpkid, fid, fbasedataid) values (1, ?, 7), (2, ?, 8)", set * 10, set * 10 + 2);
		// Material 1 has strategy 7, and material 2 has strategy 8. Material 3 also has strategy 8
		// but is disabled ('0'), so row set*10+2 resolves to {2} alone.
		Store.update("insert into t_bd_materialinventoryinfo(fid, fmasterid, fmanustrategy, fstatus, fenable) values (1, 1, 7, 'C', '1'), (2, 2, 8, 'C', '1'),"
				+ " (3, 3, 8, 'C', '0')");
		demand(1, 1, day(0));
		demand(2, 1, day(0));
		supply(3, 1, day(0));
		DynamicObject setting = BusinessDataServiceHelper.loadSingle(set, "mds_setoffsetting");
		Map<Long, Set<Long>> byRow = SetOffCommonUtil.getPolicymatidlst(setting, 0L);
		assertEquals(Map.of(set * 10, Set.of(1L), set * 10 + 2, Set.of(2L)), byRow);
		// Materials are grouped by source as "entity@@@field" keys.
		assertEquals(Map.of("sm_delivernotice@@@billentry.materialmasterid", Set.of(2L), "mds_data@@@detailentity.materialid", Set.of(3L)),
				SetOffCommonUtil.getsetAllMatid(setting, byRow));
		assertEquals(Set.of(1L, 2L), SetOffCommonUtil.getEntityMatidlst("sm_delivernotice", "billentry.materialmasterid"));
		assertEquals(Set.of(1L, 2L, 3L, 5L), Set.copyOf(SetOffCommonUtil.getTableMatidlst("t_bd_material", "fid", "basedata")));

		// Each family row links a material to 2. getProductSub maps 1 and 3 to [2], and
		// getProductSub2 maps the other way, 2 to [1, 3].
		SetoffData.family(1, 2);
		SetoffData.family(3, 2);
		assertEquals(Map.of(1L, List.of(2L), 3L, List.of(2L)), SetOffCommonUtil.getProductSub(0L));
		assertEquals(Set.of(1L, 3L), Set.copyOf(SetOffCommonUtil.getProductSub2(0L).get(2L)));
	}
}
