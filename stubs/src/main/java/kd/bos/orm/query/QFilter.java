// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition "property cp value" plus the conditions joined to it by and/or.
 * The property is a field path of the queried entity (dotted through entries and references),
 * or an expression over such paths ("1" is the constant 1). Operators: =, !=, <>, >, >=, <, <=,
 * in, not in (a collection, an array or one value), like, not like (contains; '%' as wildcard),
 * is null, is not null. Joined conditions are applied left to right: ((this and a) or b) ...
 * Evaluated by kd.bos.standin.Query.
 */
public class QFilter {

	/** A condition joined to this one: op is "and" or "or". */
	public record Nest(String op, QFilter filter) {
	}

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Nest> nests = new ArrayList<>();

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
			nests.add(new Nest("and", other));
		}
		return this;
	}

	/** Joins other to this filter with "or" (changes this filter) and returns this. */
	public QFilter or(QFilter other) {
		if (other != null) {
			nests.add(new Nest("or", other));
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

	public List<Nest> getNests() {
		return nests;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp);
		if (value != null) {
			sb.append(' ').append(value instanceof String ? "'" + value + "'" : String.valueOf(value));
		}
		for (Nest n : nests) {
			sb.insert(0, '(').append(' ').append(n.op()).append(' ').append(n.filter()).append(')');
		}
		return sb.toString();
	}
}
