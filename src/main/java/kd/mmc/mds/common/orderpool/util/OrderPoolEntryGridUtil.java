/*
 * Pages the order pool grid "entryentitys" over a server-side dataset cache. fillDatas builds a
 * new cache from the view's filters, loads page 1 and stores the cache id and total row count in
 * the page cache under "dataset_cache" and "count_cache". toPageIndex and toPageSize read those
 * two keys to reload one page into the grid. atFirst, toFront, toBack and toLast only change the
 * model field "pageindex" and load no rows themselves. Page size comes from the model field
 * "pagesize", a string that defaults to 20 when empty.
 */
package kd.mmc.mds.common.orderpool.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class OrderPoolEntryGridUtil {

	private static final Log logger = LogFactory.getLog(OrderPoolEntryGridUtil.class);

	/**
	 * Reloads the grid from scratch: clears rows, rebuilds the dataset from the current query
	 * fields, shows the page count on the "sumlabelap" label and resets "pageindex" to 1.
	 */
	public static void fillDatas(IFormView view, AbstractFormDataModel model) {

		// 清除所有数据
		model.deleteEntryData("entryentitys");

		// 获取过滤相关信息
		QFilter filter = OrderPoolFilterUtil.getFilters(view);

		// The previous dataset is closed before a new id replaces it, so the old one is not left
		// open once the page cache forgets its id.
		String cacheId = view.getPageCache().get("dataset_cache");
		if (StringUtils.isNotEmpty(cacheId)) {
			OrderPoolUtil.colseDataSetCache(cacheId);
		}

		cacheId = OrderPoolUtil.bulidDataSetCache(filter);

		view.getPageCache().put("dataset_cache", cacheId);

		TableValueSetter vs = new TableValueSetter();

		model.beginInit();

		// "pagesize" is stored as a string and parsed here; when the field is unset, 20 is used.
		int pagesize = 20;
		if (model.getValue("pagesize") != null) {
			pagesize = Integer.parseInt((String) model.getValue("pagesize"));
		}

		Long startTime = System.currentTimeMillis();
		// Fills vs with page 1 only and returns the total row count of the whole dataset, which
		// later page moves read back from "count_cache".
		int count = OrderPoolUtil.loadDataByCache(cacheId, vs, 0, 1, pagesize);

		view.getPageCache().put("count_cache", String.valueOf(count));

		Label sumLab = (Label) view.getControl("sumlabelap");

		// Ceiling division, so a partial last page counts: 45 rows at 20 per page gives 45 / 20 =
		// 2, remainder 5, so 3 pages; 40 rows give exactly 2.
		int pageCount = 0;
		if (count % pagesize == 0) {
			pageCount = count / pagesize;
		} else {
			pageCount = count / pagesize + 1;
		}
		sumLab.setText(String.format(ResManager.loadKDString("共%s页", "OrderPoolEntryGridUtil_0", "mmc-mds-common"), pageCount));

		// New rows are added between beginInit and endInit, and updateView then pushes them to the
		// client.
		model.batchCreateNewEntryRow("entryentitys", vs);

		model.endInit();
		view.updateView("entryentitys");

		model.setValue("pageindex", 1);

		Long endTime = System.currentTimeMillis();
		logger.info("订单池数据加载花费" + (endTime - startTime) + "ms");
	}

	public static void atFirst(final IDataModel model) {
		model.setValue("pageindex", 1);
	}

	/**
	 * Does nothing when "pageindex" is empty or already 1, so the index never drops below 1.
	 */
	public static void toFront(final IDataModel model) {
		if (model.getValue("pageindex") != null) {
			int pageIndex = (Integer) model.getValue("pageindex");
			int frontIndex = pageIndex - 1;
			if (frontIndex >= 1) {
				model.setValue("pageindex", frontIndex);
			}
		}
	}

	/**
	 * Moves forward one page only while it stays within the page count: with count 45 and size 20
	 * there are 3 pages, so from page 3 nothing changes.
	 */
	public static void toBack(final IDataModel model, int count) {
		int pagesize = 20;
		if (model.getValue("pagesize") != null) {
			pagesize = Integer.parseInt((String) model.getValue("pagesize"));
		}
		int pageCount = 0;
		if (count % pagesize == 0) {
			pageCount = count / pagesize;
		} else {
			pageCount = count / pagesize + 1;
		}
		if (model.getValue("pageindex") != null) {
			int pageIndex = (Integer) model.getValue("pageindex");
			int backIndex = pageIndex + 1;
			if (backIndex >= 1 && backIndex <= pageCount) {
				model.setValue("pageindex", backIndex);
			}
		}
	}

	/**
	 * Jumps to the last page by the same ceiling division; with count 0 this sets "pageindex" to
	 * 0.
	 */
	public static void toLast(final IDataModel model, int count) {
		int pagesize = 20;
		if (model.getValue("pagesize") != null) {
			pagesize = Integer.parseInt((String) model.getValue("pagesize"));
		}
		int pageCount = 0;
		if (count % pagesize == 0) {
			pageCount = count / pagesize;
		} else {
			pageCount = count / pagesize + 1;
		}
		model.setValue("pageindex", pageCount);
	}

	/**
	 * Loads one page using the row count left in "count_cache" by the last load; an empty or
	 * missing count is taken as 0.
	 */
	public static void toPageIndex(IFormView view, AbstractFormDataModel model, int pageIndex) {
		String countStr = view.getPageCache().get("count_cache");
		int count = 0;
		if (StringUtils.isNotEmpty(countStr)) {
			count = Integer.parseInt(countStr);
		}
		Label sumLab = (Label) view.getControl("sumlabelap");
		Integer pageCount = 0;
		int pagesize = 20;
		if (model.getValue("pagesize") != null) {
			pagesize = Integer.parseInt(String.valueOf(model.getValue("pagesize")));
		}
		if (count % pagesize == 0) {
			pageCount = count / pagesize;
		} else {
			pageCount = count / pagesize + 1;
		}
		sumLab.setText(String.format(ResManager.loadKDString("共%s页", "OrderPoolEntryGridUtil_0", "mmc-mds-common"), pageCount));

		// An index past the end is clamped and written without reloading rows: with 3 pages, a
		// request for 5 sets "pageindex" to 3 and returns.
		if (pageIndex > pageCount) {
			pageIndex = pageCount;
			model.beginInit();
			model.setValue("pageindex", pageIndex);
			model.endInit();
			return;
		}

		model.deleteEntryData("entryentitys");

		model.beginInit();

		// If no dataset exists yet, one is built from the current filters so that paging also
		// works before fillDatas has run.
		String cacheId = view.getPageCache().get("dataset_cache");
		if (StringUtils.isEmpty(cacheId)) {
			QFilter filterInfo = OrderPoolFilterUtil.getFilters(view);
			cacheId = OrderPoolUtil.bulidDataSetCache(filterInfo);
			view.getPageCache().put("dataset_cache", cacheId);
		}

		TableValueSetter vs = new TableValueSetter();
		count = OrderPoolUtil.loadDataByCache(cacheId, vs, 0, pageIndex, pagesize);
		view.getPageCache().put("count_cache", String.valueOf(count));
		model.batchCreateNewEntryRow("entryentitys", vs);
		model.endInit();
		view.updateView("entryentitys");
	}

	/**
	 * Applies a new page size and loads page 1; the label uses the count stored before this
	 * reload, and existing rows are cleared even when no dataset id is cached.
	 */
	public static void toPageSize(IFormView view, AbstractFormDataModel model, int pagesize) {
		Integer pageCount = 0;
		String countStr = view.getPageCache().get("count_cache");
		int count = 0;
		if (StringUtils.isNotEmpty(countStr)) {
			count = Integer.parseInt(countStr);
		}
		if (count % pagesize == 0) {
			pageCount = count / pagesize;
		} else {
			pageCount = count / pagesize + 1;
		}

		Label sumLab = (Label) view.getControl("sumlabelap");
		sumLab.setText(String.format(ResManager.loadKDString("共%s页", "OrderPoolEntryGridUtil_0", "mmc-mds-common"), pageCount));

		model.deleteEntryData("entryentitys");
		TableValueSetter vs = new TableValueSetter();
		String cacheId = view.getPageCache().get("dataset_cache");
		if (StringUtils.isNotEmpty(cacheId)) {
			count = OrderPoolUtil.loadDataByCache(cacheId, vs, 0, 1, pagesize);
			model.setValue("pageindex", 1);
			view.getPageCache().put("count_cache", String.valueOf(count));
			model.beginInit();
			model.batchCreateNewEntryRow("entryentitys", vs);
			model.endInit();
			view.updateView("entryentitys");
		}
	}
}
