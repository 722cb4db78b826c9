// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Objects;
import kd.bos.standin.Query;

/**
 * Flat queries of an entity: one result row per flattened header x entry row, named by the select
 * aliases (else by the select item as written, dots included). See kd.bos.standin.Query.
 */
public class QueryServiceHelper {

	/** The first matching row, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		List<LinkedHashMap<String, Object>> rows = Query.rows(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : Objects.flat(rows.get(0));
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	/** orderBy: "a, b desc" (select names or field paths). */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBy) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (LinkedHashMap<String, Object> r : Query.rows(entityName, selectFields, filters, orderBy, 0)) {
			rows.add(Objects.flat(r));
		}
		return rows;
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return Query.dataSet(entityName, selectFields, filters, orderBys, 0);
	}

	/** At most top rows (top <= 0: all). */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		return Query.dataSet(entityName, selectFields, filters, orderBys, top);
	}
}
