/*
 * Exercises OrderPoolUtil against rows written straight into tables through Store, and every test
 * starts from an empty store via FreshStart. The lookup tests get maps keyed "org&&material" whose
 * values are record ids; they pass either one org or a list of orgs, with or without an extra
 * QFilter. Other tests fill a headless view with OrderPoolEntryGridUtil and then load the pool
 * record behind one grid row. The rest read the permission view scheme of an entity field and
 * check the date, string and minimum helpers, including on a row of a cached data set.
 */
package kd.mmc.mds.common.orderpool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.HeadlessView;
import kd.bos.standin.Store;
import kd.mmc.mds.common.FreshStart;

/**
 * Base-data lookups per org and material, loading the pool record of a grid row, and the formatters.
 */
public class OrderPoolUtilTest {

	/**
	 * Resets the store before every test, so rows written by one test never reach another.
	 */
	@BeforeEach
	void setUp() {
		FreshStart.start();
	}

	/**
	 * Writes one enabled material plan row. Its id is what the lookup returns as the map value for
	 * its material and org.
	 */
	static void plan(long id, long material, long createorg, String status) {
		Store.update("insert into t_mpdm_materialplan(fid, fmasterid, fcreateorg, fstatus, fenable) values (?, ?, ?, ?, '1')", id,
				material, createorg, status);
	}

	@Test
	void lookupPrefersTheRowCreatedByTheOrg() {
		// Rows are inserted out of id order, so the expected values depend on the lookup choosing
		// by id and not by insertion order.
		plan(32, 1, 200, "C");
		plan(31, 1, 201, "C");
		plan(33, 1, 200, "C");
		plan(35, 2, 201, "C");
		plan(36, 3, 200, "A");
		plan(37, 4, 202, "C");

		Map<String, Long> found = OrderPoolUtil.getMftInfoData(List.of(1L, 2L, 3L, 4L), List.of(200L, 201L), "id,masterid",
				"mpdm_materialplan", null);

		// 1: each org its own lowest row; 2: org 200 falls back to the row of org 201;
		// 3 is not audited and 4 not usable by these orgs: no key
		assertEquals(Map.of("200&&1", 32L, "201&&1", 31L, "200&&2", 35L, "201&&2", 35L), found);
		// With a single org there is no fallback to another org's row. Material 2 exists only for
		// org 201, so it gets no key for org 200.
		assertEquals(Map.of("200&&1", 32L),
				OrderPoolUtil.getMftInfoData(List.of(1L, 2L), 200L, "id,masterid", "mpdm_materialplan", null));
	}

	@Test
	void baseDataLookupFiltersOnMaterialAndTheExtraFilter() {
		// Route 43 has fenable '0', and its material 3 is missing from both results below.
		Store.update("insert into t_pdm_route(fid, fmaterial, fconfigcode, fcreateorg, fstatus, fenable) values"
				+ " (41, 1, 9, 200, 'C', '1'), (42, 2, 8, 200, 'C', '1'), (43, 3, 9, 200, 'C', '0')");

		assertEquals(Map.of("200&&1", 41L, "200&&2", 42L),
				OrderPoolUtil.getBaseData(List.of(1L, 2L, 3L), 200L, "id,material", "pdm_route", null));
		// The extra filter keeps only configcode 9. That drops route 42 and with it material 2.
		assertEquals(Map.of("200&&1", 41L), OrderPoolUtil.getBaseData(List.of(1L, 2L, 3L), List.of(200L), "id,material",
				"pdm_route", new QFilter("configcode", "in", List.of(9L))));
	}

	@Test
	void gridRowLoadsItsPoolRecord() {
		// Three pool records with ids 1 to 3 and bill numbers SO-1 to SO-3, all for org 200.
		for (long id = 1; id <= 3; id++) {
			Store.update("insert into t_mds_orderpooldata(fid, fsalbillno, fproorg) values (?, ?, 200)", id, "SO-" + id);
		}
		HeadlessView view = new HeadlessView();
		// The grid must be filled before a row index can be resolved to a pool record.
		OrderPoolEntryGridUtil.fillDatas(view, view.getModel());

		// The row index is zero-based: index 1 yields the record with id 2.
		DynamicObject bill = OrderPoolUtil.loadSingelBillData(view.getModel(), 1, "id,salbillno,proorg");

		assertEquals(2L, bill.getLong("id"));
		assertEquals("SO-2", bill.getString("salbillno"));
	}

	@Test
	void orgViewSchemeOfAnOrgFieldElseBusinessUnit() {
		// salorg is an org field and gives scheme "02". salbillno is not an org field, so the
		// business-unit scheme "15" comes back.
		assertEquals("02", OrderPoolUtil.getPermOrgViewSchemeByOrgField(EntityMetadataCache.getDataEntityType("mds_orderpooldata"),
				"salorg"));
		assertEquals("15", OrderPoolUtil.getPermOrgViewSchemeByOrgField(EntityMetadataCache.getDataEntityType("mds_orderpooldata"),
				"salbillno"));
	}

	@Test
	void formatters() {
		Timestamp t = Timestamp.valueOf("2026-12-20 15:30:05");
		// Formatting with a date-only pattern and parsing back drops the time of day.
		assertEquals(Timestamp.valueOf("2026-12-20 00:00:00").getTime(), OrderPoolUtil.getFormDate(t, "yyyy-MM-dd").getTime());
		assertEquals(t.getTime(), OrderPoolUtil.getFormDate("2026-12-20 15:30:05", "yyyy-MM-dd HH:mm:ss").getTime());
		// Text that does not fit the pattern yields null rather than an exception.
		assertNull(OrderPoolUtil.getFormDate("20.12.2026", "yyyy-MM-dd"));
		assertEquals("2026-12-20 15:30:05", OrderPoolUtil.getLongDateStr(t));
		assertEquals("2026-12-20", OrderPoolUtil.getShortDateStr(t));
		// A null date formats to an empty string, not to null.
		assertEquals("", OrderPoolUtil.getShortDateStr(null));
		assertEquals(3L, OrderPoolUtil.getDataByIdMin(Set.of(7L, 3L, 5L)));
		// An empty set has no minimum and yields null.
		assertNull(OrderPoolUtil.getDataByIdMin(Set.of()));

		Store.update("insert into t_mds_orderpooldata(fid, fsalbillno, fsalbillseq, freqqty, fdeliverydate, fmaterial)"
				+ " values (1, 'SO-1', 2, 12.500, ?, 50)", t);
		// The filter "1 = 1" matches every pool row. The only row, inserted just above, is read
		// back from the cached data set.
		Row row = Algo.getCacheDataSet(OrderPoolUtil.bulidDataSetCache(new QFilter("1", "=", 1))).getList(0, 1).get(0);
		assertEquals("SO-1", OrderPoolUtil.getFieldString(row, "salbillno"));
		// Trailing zeros are stripped from decimals (12.500 becomes 12.5), ids and integers print
		// without a fraction, and a date field gives an empty string.
		assertEquals("12.5", OrderPoolUtil.getFieldString(row, "reqqty"));
		assertEquals("50", OrderPoolUtil.getFieldString(row, "material"));
		assertEquals("2", OrderPoolUtil.getFieldString(row, "salbillseq"));
		assertEquals("", OrderPoolUtil.getFieldString(row, "deliverydate"));
	}
}
