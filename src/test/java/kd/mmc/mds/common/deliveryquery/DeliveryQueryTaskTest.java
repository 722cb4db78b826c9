/*
 * Tests the delivery query scheme refresh, run through the scheduler, and the direct query API
 * against one fixture: two sales outbound bills, one source-field mapping and an audited scheme 30
 * that uses it. The refresh replaces the scheme's rows in t_mds_deliverydata and records the
 * outcome in fresult and flastruntime on the scheme. Each test dispatches the task, waits for it,
 * and checks those tables and the task's progress messages.
 */
package kd.mmc.mds.common.deliveryquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.standin.Store;
import kd.bos.standin.Tasks;
import kd.mmc.mds.common.deliveryquery.task.DeliveryQueryTask;
import kd.mmc.mds.common.FreshStart;

/**
 * Delivery query scheme refresh (DeliveryQueryTask through the scheduler) and the query API.
 */
public class DeliveryQueryTaskTest {

	/**
	 * Business time of every outbound bill; the refresh must copy it into fdeliverydate.
	 */
	static final Timestamp DAY = Timestamp.valueOf("2026-12-01 00:00:00");

	@BeforeEach
	void setUp() {
		FreshStart.start();
		Store.update("insert into t_bos_entityobject(fid, fnumber) values ('im_saloutbill', 'im_saloutbill')");
		Store.update("insert into t_bd_measureunits(fid, fnumber, fprecision) values (40, 'PCS', 2)");
		Store.update("insert into t_bd_material(fid, fnumber, fname, fbaseunit) values (50, 'M50', 'M50', 40), (51, 'M51', 'M51', 40)");
		outbound(60, "A", 50, 5, 51, 7);
		// Bill 61 has status B, and its second entry's material is cleared to null by the next
		// statement, so that entry must not produce a row.
		outbound(61, "B", 50, 2, 0, 3);
		Store.update("update t_im_saloutbillentry set fmaterial = null where fmaterial = 0");
		// Convert type "0" maps the material straight from a source field; stock org, quantity and
		// delivery date also come from source fields.
		transfer(10, "0", "billentry.material");
		Store.update("insert into t_mrp_resource_dataconf_rgt(fid, fnumber, fname, fbillfieldtransfer) values (20, 'S01', 'outbound', 10)");
		// Scheme 30 has status C and is enabled, with data source 20 as its only entry.
		scheme(30, "C", "1", 20);
	}

	static void outbound(long id, String status, long mat1, int qty1, long mat2, int qty2) {
		Store.update("insert into t_im_saloutbill(fid, fbillno, fbillstatus, fbiztime, forg) values (?, ?, ?, ?, 100)", id, "OUT" + id,
				status, DAY);
		// Entry ids are the bill id times ten plus zero or one, which keeps them unique across
		// bills.
		Store.update("insert into t_im_saloutbillentry(fentryid, fid, fseq, fmaterial, fqty, fbaseunit) values (?, ?, 1, ?, ?, 40), (?, ?, 2, ?, ?, 40)",
				id * 10, id, mat1, qty1, id * 10 + 1, id, mat2, qty2);
	}

	static void transfer(long id, String materialConvert, String materialSource) {
		Store.update("insert into t_mrp_billfieldtransfer(fid, fsrcbill) values (?, 'im_saloutbill')", id);
		String[][] rows = { { "materiel", materialSource, materialConvert }, { "stockorg", "org", "0" }, { "qty", "billentry.qty", "0" },
				{ "deliverydate", "biztime", "0" } };
		int seq = 1;
		for (String[] row : rows) {
			// The source field is written to both the source column and the calculation column of
			// each entry.
			Store.update("insert into t_mrp_billfieldtransfer_e(fentryid, fid, fseq, fdestfieldflag, fsourcefieldflag, fconverttype, fcalculateexc)"
					+ " values (?, ?, ?, ?, ?, ?, ?)", id * 10 + seq, id, seq++, row[0], row[1], row[2], row[1]);
		}
	}

	static void scheme(long id, String status, String enable, long... sources) {
		Store.update("insert into t_mds_deliveryqueryset(fid, fnumber, fstatus, fenable) values (?, ?, ?, ?)", id, "DQ" + id, status, enable);
		int seq = 1;
		for (long source : sources) {
			// Each entry's delivery type is its sequence as text, so the first source gets "1".
			Store.update("insert into t_mds_deliveryqueryset_r(fentryid, fid, fseq, fuse, fresource, fdeliverytype) values (?, ?, ?, true, ?, ?)",
					id * 10 + seq, id, seq, source, String.valueOf(seq++));
		}
	}

	static TaskInfo run(long setId) {
		JobInfo job = new JobInfo();
		job.setTaskClassname(DeliveryQueryTask.class.getName());
		Map<String, Object> params = new HashMap<>();
		params.put("setid", setId);
		job.setParams(params);
		// Blocks until the dispatched task finishes, with 30000 as the wait limit, and returns its
		// final info.
		return Tasks.await(JobClient.dispatch(job), 30000);
	}

	static List<Map<String, Object>> rows(long setId) {
		// Ordered by material and then quantity, so assertions can index the rows.
		return Store.query("select * from t_mds_deliverydata where fdeliveryquerysetid = ? order by fmateriel, fqty", setId);
	}

	static Map<String, Object> scheme(long setId) {
		return Store.query("select fresult, flastruntime from t_mds_deliveryqueryset where fid = ?", setId).get(0);
	}

	@Test
	void refreshReplacesTheSchemeRows() {
		// A stale row for scheme 30 that must be gone after the refresh.
		Store.update("insert into t_mds_deliverydata(fid, fdeliveryquerysetid, fqty) values (1, 30, 99)");
		TaskInfo info = run(30);
		assertEquals(List.of("开始执行发货查询任务", "取数完成，入库开始", "入库完成，任务结束"), Tasks.progress(info.getId()));
		assertEquals(100, info.getProgress());
		List<Map<String, Object>> rows = rows(30);
		// Four entries minus the one without a material leave material 50 with 2 (bill 61) and 5
		// (bill 60), and material 51 with 7; status B bills count when no filter is set.
		assertEquals(3, rows.size());
		Map<String, Object> first = rows.get(0);
		assertEquals(50L, ((Number) first.get("fmateriel")).longValue());
		assertEquals(100L, ((Number) first.get("fstockorg")).longValue());
		assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) first.get("fqty")));
		assertEquals(40L, ((Number) first.get("funit")).longValue());
		assertEquals("im_saloutbill", first.get("fbilltype"));
		assertEquals("1", first.get("fdeliverytype"));
		assertEquals(DAY.getTime(), ((java.util.Date) first.get("fdeliverydate")).getTime());
		// A successful run sets fresult to A, and each row's frundate matches the scheme's
		// flastruntime.
		assertEquals("A", scheme(30).get("fresult"));
		assertEquals(scheme(30).get("flastruntime"), first.get("frundate"));
	}

	@Test
	void schemeNotAuditedOrMisconfiguredKeepsOldRows() {
		Store.update("insert into t_mds_deliverydata(fid, fdeliveryquerysetid, fqty) values (1, 31, 99), (2, 32, 99)");
		// Scheme 31 has status A rather than C, so the run stops before touching its rows and sets
		// fresult to B.
		scheme(31, "A", "1", 20);
		TaskInfo info = run(31);
		assertEquals("发货查询方案非审核且可用。", last(info));
		assertEquals("B", scheme(31).get("fresult"));
		assertEquals(1, rows(31).size());

		// material mapped by a formula instead of a source field, and no stock org mapping
		transfer(11, "1", "billentry.material");
		Store.update("delete from t_mrp_billfieldtransfer_e where fid = 11 and fdestfieldflag = 'stockorg'");
		Store.update("insert into t_mrp_resource_dataconf_rgt(fid, fnumber, fbillfieldtransfer) values (21, 'S02', 11)");
		scheme(32, "C", "1", 21);
		info = run(32);
		// Both configuration errors come in one message, the stock org one first, and the run time
		// is still recorded.
		assertEquals("数据源配置' S02 '：库存组织字段为空。数据源配置' S02 '：物料字段当前只支持'源单字段'映射类型。", last(info));
		assertEquals("B", scheme(32).get("fresult"));
		assertEquals(1, rows(32).size());
		assertNotNull(scheme(32).get("flastruntime"));

		// With its only source entry disabled, scheme 30 has nothing to query.
		Store.update("update t_mds_deliveryqueryset_r set fuse = false where fid = 30");
		assertEquals("发货查询方案，发货数据源未启用，请检查配置", last(run(30)));
	}

	@Test
	void configuredFilterLimitsSourceRows() {
		// The filter keeps only bills with status A, which here means bill 60 alone.
		Store.update("update t_mrp_resource_dataconf_rgt set ffilter_tag = ? where fid = 20",
				"{\"rows\":[{\"field\":\"billstatus\",\"compareType\":\"=\",\"values\":[\"A\"]}]}");
		run(30);
		List<Map<String, Object>> rows = rows(30);
		assertEquals(2, rows.size());
		// The remaining rows are bill 60's material 50 with 5 and material 51 with 7.
		assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) rows.get(0).get("fqty")));
	}

	static String last(TaskInfo info) {
		List<String> progress = Tasks.progress(info.getId());
		return progress.get(progress.size() - 1);
	}

	@Test
	void queryBySeveralSourcesForSomeMaterials() {
		// A second entry on the same source with delivery type 2, so a matching entry line appears
		// once per scheme entry.
		Store.update("insert into t_mds_deliveryqueryset_r(fentryid, fid, fseq, fuse, fresource, fdeliverytype) values (303, 30, 3, true, 20, '2')");
		DataSet dataSet = DeliveryQueryManger.create(30L).queryDeliverySet(Set.of(51L));
		List<String> types = new ArrayList<>();
		for (Row row : dataSet) {
			assertEquals(51L, row.getLong("materiel"));
			assertEquals(30L, ((Number) row.get("deliveryqueryset")).longValue());
			types.add(row.getString("deliverytype"));
		}
		types.sort(null);
		assertEquals(List.of("1", "2"), types);
		// The query returns a data set without writing any delivery data rows.
		assertTrue(rows(30).isEmpty());
		// A null scheme id is rejected at creation.
		assertThrows(KDBizException.class, () -> DeliveryQueryManger.create(null));
	}
}
