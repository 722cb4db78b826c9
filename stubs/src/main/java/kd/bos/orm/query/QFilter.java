// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition "property cp value" plus the conditions joined to it by and.
 * The property is a field path of the queried entity (dotted through entries and references),
 * or an expression over such paths ("1" is the constant 1). Operators: =, !=, <>, >, >=, <, <=,
 * in, not in (a collection or one value), like, not like (contains; with a '%' an SQL pattern),
 * is null, is not null.
 * Evaluated by kd.bos.standin.Query.
 */
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public static QFilter like(String property, String value) {
		return new QFilter(property, "like", value);
	}

	/** Joins other to this filter (changes this filter) and returns this. */
	public QFilter and(QFilter other) {
		if (other != null) {
			nests.add(other);
		}
		return this;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The conditions joined to this one by and. */
	public List<QFilter> getNests() {
		return nests;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp);
		if (value != null) {
			sb.append(' ').append(value instanceof String ? "'" + value + "'" : String.valueOf(value));
		}
		for (QFilter n : nests) {
			sb.insert(0, '(').append(" and ").append(n).append(')');
		}
		return sb.toString();
	}
}
