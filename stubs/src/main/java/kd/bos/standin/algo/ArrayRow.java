// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Expr;
import kd.bos.standin.Store;

/** A row over an array of values in RowMeta order. */
public class ArrayRow implements Row {
	protected final RowMeta meta;
	protected final Object[] values;

	public ArrayRow(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	/** The backing values (not a copy). */
	public Object[] values() {
		return values;
	}

	protected int index(String field) {
		int i = meta.getFieldIndex(field);
		if (i < 0) {
			throw new IllegalArgumentException("unknown column '" + field + "' in " + meta);
		}
		return i;
	}

	public Object get(int index) {
		if (index < 0 || index >= values.length) {
			throw new IllegalArgumentException("no column " + index + " in " + meta);
		}
		return values[index];
	}

	@Override
	public Object get(String field) {
		return values[index(field)];
	}

	@Override
	public Long getLong(int index) {
		return toLong(get(index));
	}

	@Override
	public Long getLong(String field) {
		return toLong(get(field));
	}

	@Override
	public Integer getInteger(int index) {
		Long v = toLong(get(index));
		return v == null ? null : v.intValue();
	}

	@Override
	public Integer getInteger(String field) {
		return getInteger(index(field));
	}

	@Override
	public String getString(int index) {
		return Expr.text(get(index));
	}

	@Override
	public String getString(String field) {
		return Expr.text(get(field));
	}

	@Override
	public BigDecimal getBigDecimal(int index) {
		return toDecimal(get(index));
	}

	@Override
	public BigDecimal getBigDecimal(String field) {
		return toDecimal(get(field));
	}

	@Override
	public Date getDate(int index) {
		return toDate(get(index));
	}

	@Override
	public Date getDate(String field) {
		return toDate(get(field));
	}

	@Override
	public Boolean getBoolean(String field) {
		return Expr.truth(get(field));
	}

	private static Long toLong(Object v) {
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Boolean b) {
			return b ? 1L : 0L;
		}
		if (v instanceof Date d) {
			return d.getTime();
		}
		BigDecimal d = toDecimal(v);
		return d == null ? null : d.longValue();
	}

	private static BigDecimal toDecimal(Object v) {
		if (v == null || v instanceof String s && s.isBlank()) {
			return null;
		}
		BigDecimal d = Expr.toDecimal(v);
		if (d == null) {
			throw new ClassCastException("not a number: " + v);
		}
		return d;
	}

	private static Date toDate(Object v) {
		v = Store.value(v);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Long l) {
			return new Date(l);
		}
		throw new ClassCastException("not a date: " + v);
	}
}
