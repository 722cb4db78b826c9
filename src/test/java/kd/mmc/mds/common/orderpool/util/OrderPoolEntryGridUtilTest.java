/*
 * Drives OrderPoolEntryGridUtil on a headless form. fillDatas searches the order pool with the
 * query fields set on the model, caches the result and its count in the page cache, and fills the
 * entryentitys grid with one page. toPageIndex and toPageSize reload from that cache, while the
 * navigation methods only move pageindex within the page count. Each test starts from an empty
 * store and a fresh form.
 */
package kd.mmc.mds.common.orderpool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.Label;
import kd.bos.standin.HeadlessView;
import kd.bos.standin.Objects;
import kd.bos.standin.Store;
import kd.mmc.mds.common.FreshStart;

/**
 * The order-pool grid: search with the form's criteria, cache, paging.
 */
public class OrderPoolEntryGridUtilTest {

	static final Timestamp DAY = Timestamp.valueOf("2026-12-20 00:00:00");

	HeadlessView view;
	AbstractFormDataModel model;

	@BeforeEach
	void setUp() {
		FreshStart.start();
		view = new HeadlessView();
		model = view.getModel();
	}

	static void pool(long id, long material, long salorg, long proorg, long operator, long billtype, String salbillno,
			String mftbillno, String status) {
		// Every row has requested quantity 12.50, scheduled quantity 3.000, sequence 1 and the
		// same delivery day; only the keys, bill numbers and status vary.
		Store.update("insert into t_mds_orderpooldata(fid, fmaterial, fsalorg, fproorg, foperator, fbilltype, fsalbillno,"
				+ " fentrymftbillno, fprearrangedstatus, fsalbillseq, freqqty, fdeliverydate, fscheduledproqty)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?)", id, material, salorg, proorg, operator, billtype,
				salbillno, mftbillno, status, new BigDecimal("12.50"), DAY, new BigDecimal("3.000"));
	}

	static void rows(int n) {
		for (int i = 1; i <= n; i++) {
			// Ids 1 to n with bill numbers SO-i and MO-i; all other keys are equal.
			pool(i, 50, 100, 200, 300, 400, "SO-" + i, "MO-" + i, "A");
		}
	}

	List<Long> gridIds() {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < model.getEntryRowCount("entryentitys"); i++) {
			ids.add((Long) model.getValue("id", i));
		}
		return ids;
	}

	String label() {
		return ((Label) view.getControl("sumlabelap")).getText();
	}

	@Test
	void searchFillsFirstPageAndPagesThrough() {
		rows(45);
		model.setValue("pagesize", "20");
		OrderPoolEntryGridUtil.fillDatas(view, model);

		// 45 rows at 20 a page put 20 on the grid and make ceil(45 / 20) = 3 pages, with the total
		// kept as text under count_cache.
		assertEquals(20, model.getEntryRowCount("entryentitys"));
		assertEquals(1L, model.getValue("id", 0));
		assertEquals("SO-1", model.getValue("salbillno", 0));
		assertEquals(50L, model.getValue("material", 0));
		assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) model.getValue("reqqty", 0)));
		assertEquals(DAY.getTime(), ((java.util.Date) model.getValue("deliverydate", 0)).getTime());
		// The scheduled quantity comes back as text and is compared by value.
		assertEquals(0, new BigDecimal((String) model.getValue("scheduledproqty", 0)).compareTo(new BigDecimal(3)));
		assertEquals("共3页", label());
		assertEquals(1, model.getValue("pageindex"));
		assertEquals("45", view.pageCache().get("count_cache"));

		// past the last page: only the index is clamped, the grid keeps page 1
		OrderPoolEntryGridUtil.toPageIndex(view, model, 5);
		assertEquals(3, model.getValue("pageindex"));
		assertEquals(20, gridIds().size());

		OrderPoolEntryGridUtil.toPageIndex(view, model, 3);
		// Page 3 starts at row (3 − 1) × 20 + 1 = 41, which leaves only five rows.
		assertEquals(List.of(41L, 42L, 43L, 44L, 45L), gridIds());

		OrderPoolEntryGridUtil.toPageSize(view, model, 10);
		// A size of 10 makes 45 / 10 round up to 5 pages and returns to page 1.
		assertEquals("共5页", label());
		assertEquals(1, model.getValue("pageindex"));
		assertEquals(10, gridIds().size());
	}

	@Test
	void navigationMovesThePageIndexWithinThePageCount() {
		model.setValue("pagesize", "20");
		// No data is loaded here; the navigation methods work only from pageindex, pagesize and
		// the count passed in.
		model.setValue("pageindex", 1);
		OrderPoolEntryGridUtil.toFront(model);
		assertEquals(1, model.getValue("pageindex"));
		OrderPoolEntryGridUtil.toBack(model, 45);
		// toBack moves one page forward and toFront one page back, and neither leaves the range
		// from 1 to the page count.
		assertEquals(2, model.getValue("pageindex"));
		OrderPoolEntryGridUtil.toLast(model, 45);
		assertEquals(3, model.getValue("pageindex"));
		OrderPoolEntryGridUtil.toBack(model, 45);
		assertEquals(3, model.getValue("pageindex"));
		OrderPoolEntryGridUtil.toFront(model);
		assertEquals(2, model.getValue("pageindex"));
		OrderPoolEntryGridUtil.atFirst(model);
		assertEquals(1, model.getValue("pageindex"));
		OrderPoolEntryGridUtil.toLast(model, 40);
		// 40 rows fill exactly two pages, so the last page is 2; with no rows there is no page,
		// and the index becomes 0.
		assertEquals(2, model.getValue("pageindex"));
		OrderPoolEntryGridUtil.toLast(model, 0);
		assertEquals(0, model.getValue("pageindex"));
	}

	@Test
	void newSearchClosesThePreviousCacheAndAMissingCacheIsRebuilt() {
		rows(25);
		OrderPoolEntryGridUtil.fillDatas(view, model);
		// With no page size set, 25 rows make two pages, and page 2 below starts at row 21, so
		// this is 20 a page.
		assertEquals("共2页", label());
		String first = view.pageCache().get("dataset_cache");
		OrderPoolEntryGridUtil.fillDatas(view, model);
		String second = view.pageCache().get("dataset_cache");
		assertNotEquals(first, second);
		// The new search releases the previous cached data set, and only the latest id still
		// resolves.
		assertNull(Algo.getCacheDataSet(first));
		assertNotNull(Algo.getCacheDataSet(second));

		view.pageCache().remove("dataset_cache");
		// Without the cache id, the page load searches again, shows rows 21 to 25 and stores a new
		// cache id.
		OrderPoolEntryGridUtil.toPageIndex(view, model, 2);
		assertEquals(List.of(21L, 22L, 23L, 24L, 25L), gridIds());
		assertNotNull(Algo.getCacheDataSet(view.pageCache().get("dataset_cache")));
	}

	@Test
	void eachCriterionNarrowsTheSearch() {
		pool(1, 50, 100, 200, 300, 400, "SO-001", "MO-001", "A");
		pool(2, 51, 101, 200, 300, 400, "SO-002", "MO-002", "B");
		pool(3, 50, 100, 201, 301, 400, "SO-003", "MO-003", "C");
		pool(4, 51, 100, 200, 300, 401, "SO-004", "MO-004", "A");
		OrderPoolEntryGridUtil.fillDatas(view, model);
		assertEquals(List.of(1L, 2L, 3L, 4L), gridIds());

		// Id criteria take arrays of ids, while the bill type takes a flattened object carrying
		// its id.
		assertEquals(List.of(1L, 3L), search("q_material", new Object[] { 50L }));
		assertEquals(List.of(2L), search("q_salorg", new Object[] { 101L }));
		assertEquals(List.of(3L), search("q_proorg", new Object[] { 201L }));
		assertEquals(List.of(3L), search("q_operator", new Object[] { 301L }));
		LinkedHashMap<String, Object> billType = new LinkedHashMap<>();
		billType.put("id", 401L);
		assertEquals(List.of(4L), search("q_billtype", Objects.flat(billType)));
		// Bill number criteria match part of the number: "002" finds SO-002, and "O-004" finds
		// MO-004 from its middle.
		assertEquals(List.of(2L), search("q_salbillno", "002"));
		assertEquals(List.of(4L), search("q_mftbillno", "O-004"));
		// Statuses are a comma list whose empty parts are skipped, and a list with only empty
		// parts sets no condition.
		assertEquals(List.of(1L, 3L, 4L), search("q_prearrangedstatus", "A,,C"));
		assertEquals(List.of(1L, 2L, 3L, 4L), search("q_prearrangedstatus", ","));

		// together: the production org is a condition of its own, apart from the sales org
		assertEquals(List.of(1L), search("q_material", new Object[] { 50L }, "q_salorg", new Object[] { 100L }, "q_proorg",
				new Object[] { 200L }, "q_prearrangedstatus", "A,C"));
	}

	/** A fresh form with the criteria (key, value pairs) searched; the ids on its grid. */
	List<Long> search(Object... criteria) {
		// A new view and model for each call, so criteria from an earlier search do not carry
		// over.
		view = new HeadlessView();
		model = view.getModel();
		for (int i = 0; i < criteria.length; i += 2) {
			model.setValue((String) criteria[i], criteria[i + 1]);
		}
		OrderPoolEntryGridUtil.fillDatas(view, model);
		return gridIds();
	}
}
