// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Expr;

/** The in-memory engine behind DataSet and DataSetX: a RowMeta plus rows of values. Operations return new tables. */
public final class Table {
	public final RowMeta meta;
	public final List<Object[]> rows;

	public Table(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	/** Reads the rows of ds not yet read (meta null: the data set's own). */
	public static Table read(DataSet ds, RowMeta meta) {
		RowMeta m = meta != null ? meta : ds.getRowMeta();
		List<Object[]> rows = new ArrayList<>();
		while (ds.hasNext()) {
			Row r = ds.next();
			if (r instanceof ArrayRow a && a.values().length == m.getFieldCount()) {
				rows.add(a.values().clone());
			} else {
				Object[] v = new Object[m.getFieldCount()];
				for (int i = 0; i < v.length; i++) {
					v[i] = r.get(m.getField(i).getName());
				}
				rows.add(v);
			}
		}
		return new Table(m, rows);
	}

	public int col(String name) {
		int c = meta.getFieldIndex(name);
		if (c < 0) {
			throw new IllegalArgumentException("unknown column '" + name + "' in " + meta);
		}
		return c;
	}

	public Function<String, Object> vars(Object[] row) {
		return name -> row[col(name)];
	}

	/** Projection: items are column names or expressions, each optionally "as alias". */
	public Table select(String[] items) {
		String[] exprs = new String[items.length], names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			String[] ea = Expr.splitAlias(items[i]);
			exprs[i] = ea[0];
			names[i] = ea[1];
		}
		return compute(exprs, names, false);
	}

	/** Appends computed columns. */
	public Table addExprs(String[] exprs, String[] aliases) {
		return compute(exprs, aliases, true);
	}

	private Table compute(String[] exprs, String[] names, boolean keep) {
		int n = exprs.length, base = keep ? meta.getFieldCount() : 0;
		int[] direct = new int[n];
		Expr[] ex = new Expr[n];
		for (int i = 0; i < n; i++) {
			direct[i] = meta.getFieldIndex(exprs[i]);
			if (direct[i] < 0) {
				ex[i] = Expr.parse(exprs[i]);
			}
		}
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] row : rows) {
			Object[] v = new Object[base + n];
			System.arraycopy(row, 0, v, 0, base);
			Function<String, Object> vars = vars(row);
			for (int i = 0; i < n; i++) {
				v[base + i] = direct[i] >= 0 ? row[direct[i]] : ex[i].eval(vars);
			}
			out.add(v);
		}
		Field[] f = new Field[base + n];
		for (int i = 0; i < base; i++) {
			f[i] = meta.getField(i);
		}
		for (int i = 0; i < n; i++) {
			f[base + i] = new Field(names[i], direct[i] >= 0 ? meta.getField(direct[i]).getDataType() : typeOf(out, base + i));
		}
		return new Table(new RowMeta(f), out);
	}

	/** The type of the first non-null value of column c, AnyType when there is none. */
	public static DataType typeOf(List<Object[]> rows, int c) {
		for (Object[] r : rows) {
			if (r[c] != null) {
				return DataType.of(r[c]);
			}
		}
		return DataType.AnyType;
	}

	/** Appends constant columns. */
	public Table addConst(Field[] fields, Object[] values) {
		int base = meta.getFieldCount();
		Field[] f = new Field[base + fields.length];
		for (int i = 0; i < base; i++) {
			f[i] = meta.getField(i);
		}
		System.arraycopy(fields, 0, f, base, fields.length);
		List<Object[]> out = new ArrayList<>(rows.size());
		for (Object[] row : rows) {
			Object[] v = new Object[f.length];
			System.arraycopy(row, 0, v, 0, base);
			System.arraycopy(values, 0, v, base, fields.length);
			out.add(v);
		}
		return new Table(new RowMeta(f), out);
	}

	public Table filter(String expr) {
		Expr e = Expr.parse(expr);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows) {
			if (Expr.truth(e.eval(vars(row)))) {
				out.add(row);
			}
		}
		return new Table(meta, out);
	}

	/** This table's rows then the other's, in this layout: columns matched by name when all names exist there, else by position. */
	public Table union(Table other) {
		int n = meta.getFieldCount();
		int[] map = new int[n];
		boolean byName = true;
		for (int i = 0; i < n; i++) {
			map[i] = other.meta.getFieldIndex(meta.getField(i).getName());
			byName &= map[i] >= 0;
		}
		List<Object[]> out = new ArrayList<>(rows);
		for (Object[] row : other.rows) {
			Object[] v = new Object[n];
			for (int i = 0; i < n; i++) {
				int c = byName ? map[i] : i;
				v[i] = c < row.length ? row[c] : null;
			}
			out.add(v);
		}
		return new Table(meta, out);
	}

	/**
	 * Joins on key pairs {left column, right column} (all must match; null never matches), then
	 * selects items over the combined columns (left first, then right; a name found on both sides
	 * reads the left). With leftOuter, unmatched left rows get nulls on the right. items null = all.
	 */
	public static Table join(Table l, Table r, List<String[]> on, boolean leftOuter, String[] items) {
		int k = on.size();
		int[] lc = new int[k], rc = new int[k];
		for (int i = 0; i < k; i++) {
			lc[i] = l.col(on.get(i)[0]);
			rc[i] = r.col(on.get(i)[1]);
		}
		Map<List<Object>, List<Object[]>> index = new HashMap<>();
		for (Object[] row : r.rows) {
			List<Object> key = key(row, rc);
			if (key != null) {
				index.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
			}
		}
		int ln = l.meta.getFieldCount(), rn = r.meta.getFieldCount();
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : l.rows) {
			List<Object> key = key(row, lc);
			List<Object[]> matches = key == null ? null : index.get(key);
			if (matches == null && leftOuter) {
				matches = new ArrayList<>();
				matches.add(new Object[rn]);
			}
			for (Object[] m : matches == null ? List.<Object[]> of() : matches) {
				Object[] v = new Object[ln + rn];
				System.arraycopy(row, 0, v, 0, ln);
				System.arraycopy(m, 0, v, ln, rn);
				out.add(v);
			}
		}
		Field[] f = new Field[ln + rn];
		for (int i = 0; i < ln + rn; i++) {
			f[i] = i < ln ? l.meta.getField(i) : r.meta.getField(i - ln);
		}
		Table joined = new Table(new RowMeta(f), out);
		return items == null ? joined : joined.select(items);
	}

	private static List<Object> key(Object[] row, int[] cols) {
		List<Object> key = new ArrayList<>(cols.length);
		for (int c : cols) {
			if (row[c] == null) {
				return null;
			}
			key.add(Expr.key(row[c]));
		}
		return key;
	}

	/** Rows grouped by the key columns, groups in order of first appearance. */
	public Map<List<Object>, List<Object[]>> groups(String[] keys) {
		int[] kc = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			kc[i] = col(keys[i]);
		}
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] row : rows) {
			List<Object> key = new ArrayList<>(kc.length);
			for (int c : kc) {
				key.add(Expr.key(row[c]));
			}
			groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
		}
		return groups;
	}

	/** One row per key combination: the keys in the given order, then each aggregate {"sum"|"max", column} in order. */
	public Table aggregate(String[] keys, List<String[]> aggs) {
		int nk = keys.length, na = aggs.size();
		Field[] f = new Field[nk + na];
		int[] kc = new int[nk], ac = new int[na];
		for (int i = 0; i < nk; i++) {
			kc[i] = col(keys[i]);
			f[i] = new Field(keys[i], meta.getField(kc[i]).getDataType());
		}
		for (int i = 0; i < na; i++) {
			ac[i] = col(aggs.get(i)[1]);
			DataType t = meta.getField(ac[i]).getDataType();
			if (aggs.get(i)[0].equals("sum")) {
				t = t == DataType.LongType || t == DataType.IntegerType ? DataType.LongType : DataType.BigDecimalType;
			}
			f[nk + i] = new Field(aggs.get(i)[1], t);
		}
		List<Object[]> out = new ArrayList<>();
		for (List<Object[]> group : groups(keys).values()) {
			Object[] v = new Object[nk + na];
			for (int i = 0; i < nk; i++) {
				v[i] = group.get(0)[kc[i]];
			}
			for (int i = 0; i < na; i++) {
				boolean sum = aggs.get(i)[0].equals("sum");
				Object acc = null;
				for (Object[] row : group) {
					Object x = row[ac[i]];
					if (x == null) {
						continue;
					}
					if (sum) {
						BigDecimal d = Expr.toDecimal(x);
						acc = acc == null ? d : ((BigDecimal) acc).add(d);
					} else if (acc == null || Expr.compare(x, acc) > 0) {
						acc = x;
					}
				}
				if (sum && acc != null && f[nk + i].getDataType() == DataType.LongType) {
					acc = ((BigDecimal) acc).longValue();
				}
				v[nk + i] = acc;
			}
			out.add(v);
		}
		return new Table(new RowMeta(f), out);
	}

	/** Number of non-null values of the column, or of distinct ones. */
	public int count(String field, boolean distinct) {
		int c = col(field), n = 0;
		Set<Object> seen = new HashSet<>();
		for (Object[] row : rows) {
			if (row[c] != null && (!distinct || seen.add(Expr.key(row[c])))) {
				n++;
			}
		}
		return n;
	}
}
