// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved filter condition. Its JSON form is the stand-in's own, plain one: rows of field path
 * (of the source entity), compare type (a QFilter operator: =, !=, <>, >, >=, <, <=, in, not in,
 * like, not like, is null, is not null) and values (in / not in use all values, is null / is not
 * null none, the others the first). All rows must hold. Example:
 * {"rows":[{"field":"billentry.qty","compareType":">","values":[0]},
 *          {"field":"org.number","compareType":"in","values":["100","200"]}]}
 * No rows (or blank JSON) is the empty condition.
 */
public class FilterCondition {

	/** One row of the condition. */
	public static class FilterRow {
		private String field;
		private String compareType;
		private List<Object> values = new ArrayList<>();

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public List<Object> getValues() {
			return values;
		}

		public void setValues(List<Object> values) {
			this.values = values;
		}
	}

	private List<FilterRow> rows = new ArrayList<>();

	public List<FilterRow> getRows() {
		return rows;
	}

	public void setRows(List<FilterRow> rows) {
		this.rows = rows;
	}

	/** The raw JSON text the condition was read from; the rows already hold it, so it is not kept. */
	public void setFilter(String filter) {
	}
}
