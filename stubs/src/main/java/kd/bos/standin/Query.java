// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.algo.Table;

/**
 * The query engine behind ORM, QueryServiceHelper and the loaders: in memory, it reads an entity's
 * header rows, joins the entry (and sub-entry) rows the select fields, filters and order use
 * (left join: a header without entry rows gives one row with empty entry values), resolves dotted
 * paths through references and multi-basedata fields, keeps the flattened rows that match every
 * filter and evaluates the select fields ("x as y", arithmetic) with Expr.
 * Paths: "field", "ref.field.field...", "entry.field", "entry.id" / bare "entry" (the entry row id),
 * "entry.seq", "subentry.field" or "entry.subentry.field". A multi-basedata field gives the list of
 * its base data ids (a filter matches when any of them matches).
 */
public final class Query {

	private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

	/** Ids of the header rows with any flattened row matching all filters, in id order. */
	public static List<Object> headerIds(String entity, QFilter[] filters) {
		Run run = new Run(entity, filters, "", null);
		Set<Object> ids = new LinkedHashSet<>();
		for (Map<EntityMeta, Map<String, Object>> f : run.matching()) {
			ids.add(f.get(run.root).get(run.root.pkColumn()));
		}
		return new ArrayList<>(ids);
	}

	/** Flattened rows; keys = select aliases, else the select item as written. top <= 0 = all rows. */
	public static List<LinkedHashMap<String, Object>> rows(String entity, String selectFields, QFilter[] filters,
			String orderBy, int top) {
		Run run = new Run(entity, filters, selectFields, orderBy);
		List<LinkedHashMap<String, Object>> out = new ArrayList<>();
		for (Object[] vals : run.select(top)) {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < vals.length; i++) {
				m.put(run.names.get(i), vals[i]);
			}
			out.add(m);
		}
		return out;
	}

	/** The same rows as a DataSet whose columns are the select names, typed from the metadata. */
	public static DataSet dataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		Run run = new Run(entity, filters, selectFields, orderBy);
		List<Object[]> rows = run.select(top);
		Field[] fields = new Field[run.names.size()];
		for (int i = 0; i < fields.length; i++) {
			DataType t = run.types.get(i);
			fields[i] = new Field(run.names.get(i), t != null ? t : Table.typeOf(rows, i));
		}
		return Algos.dataSet(new RowMeta(fields), rows);
	}

	/** True when the value on the left stands in relation cp to the value on the right. */
	static boolean matches(Object left, String cp, Object right) {
		String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		if (op.equals("is null")) {
			return left == null || left instanceof Collection<?> c && c.isEmpty();
		}
		if (op.equals("is not null")) {
			return !matches(left, "is null", null);
		}
		if (left instanceof Collection<?> c) {
			for (Object o : c) {
				if (matches(o, op, right)) {
					return true;
				}
			}
			return false;
		}
		if (left == null) {
			return false;
		}
		switch (op) {
			case "in":
			case "not in":
				boolean found = false;
				for (Object v : values(right)) {
					found |= v != null && Integer.valueOf(0).equals(Expr.tryCompare(left, v));
				}
				return found == op.equals("in");
			case "like":
			case "not like":
				if (right == null) {
					return false;
				}
				String p = right.toString();
				boolean hit = p.contains("%") ? Expr.like(left.toString(), p) : left.toString().contains(p);
				return hit == op.equals("like");
			default:
				if (right == null) {
					return false;
				}
				Integer c = Expr.tryCompare(left, right);
				switch (op) {
					case "=":
						return c != null && c == 0;
					case "!=":
					case "<>":
						return c == null || c != 0;
					case ">":
						return c != null && c > 0;
					case ">=":
						return c != null && c >= 0;
					case "<":
						return c != null && c < 0;
					case "<=":
						return c != null && c <= 0;
					default:
						throw new IllegalArgumentException("unknown compare type: " + cp);
				}
		}
	}

	private static Collection<?> values(Object v) {
		if (v == null) {
			return List.of();
		}
		return v instanceof Collection<?> c ? c : List.of(v);
	}

	private static <T> T find(Map<String, T> m, String key) {
		T v = m.get(key);
		if (v == null) {
			for (Map.Entry<String, T> e : m.entrySet()) {
				if (e.getKey().equalsIgnoreCase(key)) {
					return e.getValue();
				}
			}
		}
		return v;
	}

	/** One step of a path: the column read from a row of owner (field null: the row id or fseq). */
	private record Step(EntityMeta owner, FieldMeta field, String column) {
	}

	/** A compiled dotted path: the row level it starts at and the steps through references. */
	private record Path(EntityMeta level, List<Step> steps) {
	}

	/** One query: entity metadata, compiled paths, loaded tables, the flattened rows. */
	private static final class Run {
		final EntityMeta root;
		final List<QFilter> filters = new ArrayList<>();
		final List<String> names = new ArrayList<>();
		final List<DataType> types = new ArrayList<>();
		final List<Object> items = new ArrayList<>(); // Path or Expr per select item
		final List<Object[]> order = new ArrayList<>(); // {Path|Expr|Integer column, Boolean desc}
		final Set<EntityMeta> needed = new HashSet<>();
		final Map<String, Path> paths = new HashMap<>();
		final Map<String, Object> compiled = new HashMap<>();
		final Map<EntityMeta, Map<Object, Map<String, Object>>> byId = new HashMap<>();
		final Map<String, Map<Object, List<Object>>> multis = new HashMap<>();

		Run(String entity, QFilter[] fs, String selectFields, String orderBy) {
			root = Meta.entity(entity);
			if (root == null) {
				throw new IllegalArgumentException("unknown entity: " + entity);
			}
			Store.ensureTables();
			if (fs != null) {
				for (QFilter f : fs) {
					if (f != null) {
						filters.add(f);
						prepare(f);
					}
				}
			}
			for (String item : split(selectFields)) {
				String[] ea = Expr.splitAlias(item);
				Object c = compile(ea[0]);
				items.add(c);
				names.add(ea[1]);
				types.add(c instanceof Path p ? pathType(p) : null);
			}
			for (String item : split(orderBy)) {
				String[] w = item.split("\\s+");
				String last = w[w.length - 1].toLowerCase(Locale.ROOT);
				boolean dir = w.length > 1 && (last.equals("desc") || last.equals("asc"));
				String e = dir ? item.substring(0, item.length() - last.length()).trim() : item;
				int col = -1;
				for (int i = 0; i < names.size(); i++) {
					col = col < 0 && names.get(i).equalsIgnoreCase(e) ? i : col;
				}
				order.add(new Object[] { col >= 0 ? (Object) col : compile(e), dir && last.equals("desc") });
			}
		}

		private static List<String> split(String list) {
			List<String> out = new ArrayList<>();
			if (list == null) {
				return out;
			}
			int depth = 0, start = 0;
			for (int i = 0; i <= list.length(); i++) {
				char c = i < list.length() ? list.charAt(i) : ',';
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
				if (c == ',' && depth == 0) {
					String s = list.substring(start, i).trim();
					if (!s.isEmpty()) {
						out.add(s);
					}
					start = i + 1;
				}
			}
			return out;
		}

		private void prepare(QFilter f) {
			compile(f.getProperty());
			for (QFilter n : f.getNests()) {
				prepare(n);
			}
		}

		/** A plain path compiles to a Path, anything else to an Expr whose identifiers are compiled. */
		private Object compile(String text) {
			Object c = compiled.get(text);
			if (c == null) {
				String t = text.trim();
				String lower = t.toLowerCase(Locale.ROOT);
				if (PATH.matcher(t).matches() && !lower.equals("null") && !lower.equals("true") && !lower.equals("false")) {
					c = path(lower);
				} else {
					Expr e = Expr.parse(t);
					for (String id : e.identifiers()) {
						path(id.toLowerCase(Locale.ROOT));
					}
					c = e;
				}
				compiled.put(text, c);
			}
			return c;
		}

		private Path path(String id) {
			Path p = paths.get(id);
			if (p != null) {
				return p;
			}
			String[] s = id.split("\\.");
			EntityMeta level = root;
			int i = 0;
			while (i < s.length) {
				EntityMeta e = find(level.entries, s[i]);
				if (e == null && i == 0) {
					e = deepEntry(root, s[0]);
				}
				if (e == null) {
					break;
				}
				level = e;
				i++;
			}
			List<Step> steps = new ArrayList<>();
			EntityMeta owner = level;
			for (; i < s.length; i++) {
				if (!steps.isEmpty()) {
					FieldMeta prev = steps.get(steps.size() - 1).field();
					owner = prev == null || prev.ref == null ? null : Meta.entity(prev.ref);
					if (owner == null) {
						throw new IllegalArgumentException("no reference to follow in " + id + " of " + root.name);
					}
				}
				FieldMeta f = find(owner.fields, s[i]);
				String col = f != null ? f.column
						: s[i].equals("id") ? owner.pkColumn() : s[i].equals("seq") && owner.parent != null ? "fseq" : null;
				if (col == null) {
					throw new IllegalArgumentException("unknown field " + id + " of " + root.name);
				}
				steps.add(new Step(owner, f, col.toLowerCase(Locale.ROOT)));
			}
			for (EntityMeta e = level; e != null; e = e.parent) {
				needed.add(e);
			}
			p = new Path(level, steps);
			paths.put(id, p);
			return p;
		}

		private static EntityMeta deepEntry(EntityMeta e, String name) {
			for (EntityMeta c : e.entries.values()) {
				EntityMeta hit = c.name.equalsIgnoreCase(name) ? c : deepEntry(c, name);
				if (hit != null) {
					return hit;
				}
			}
			return null;
		}

		private static DataType pathType(Path p) {
			if (p.steps().isEmpty()) {
				return p.level().stringId ? DataType.StringType : DataType.LongType;
			}
			Step last = p.steps().get(p.steps().size() - 1);
			FieldMeta f = last.field();
			if (f == null) {
				return last.column().equals("fseq") ? DataType.IntegerType
						: last.owner().stringId ? DataType.StringType : DataType.LongType;
			}
			switch (f.type) {
				case "string":
					return DataType.StringType;
				case "long":
					return DataType.LongType;
				case "int":
					return DataType.IntegerType;
				case "decimal":
					return DataType.BigDecimalType;
				case "date":
					return DataType.DateType;
				case "boolean":
					return DataType.BooleanType;
				case "ref":
					EntityMeta r = Meta.entity(f.ref);
					return r != null && r.stringId ? DataType.StringType : DataType.LongType;
				default:
					return DataType.AnyType;
			}
		}

		/** The value of a compiled select item, filter property or order key on a flattened row. */
		private Object value(Object compiled, Map<EntityMeta, Map<String, Object>> f) {
			if (compiled instanceof Path p) {
				return eval(p, f);
			}
			Function<String, Object> vars = id -> {
				Object v = eval(path(id.toLowerCase(Locale.ROOT)), f);
				return v instanceof List<?> l ? (l.isEmpty() ? null : l.get(0)) : v;
			};
			return ((Expr) compiled).eval(vars);
		}

		private Object eval(Path p, Map<EntityMeta, Map<String, Object>> f) {
			Map<String, Object> row = f.get(p.level());
			if (row == null) {
				return null;
			}
			if (p.steps().isEmpty()) {
				return row.get(p.level().pkColumn());
			}
			Object v = read(row, p.steps().get(0));
			for (int i = 1; i < p.steps().size(); i++) {
				Step s = p.steps().get(i);
				v = map(v, id -> {
					if (s.field() == null) {
						return id;
					}
					Map<String, Object> r = rowById(s.owner(), id);
					return r == null ? null : read(r, s);
				});
			}
			return v;
		}

		private Object map(Object v, Function<Object, Object> fn) {
			if (v instanceof List<?> l) {
				List<Object> out = new ArrayList<>();
				for (Object o : l) {
					Object r = map(o, fn);
					if (r instanceof List<?> rl) {
						out.addAll(rl);
					} else if (r != null) {
						out.add(r);
					}
				}
				return out;
			}
			return v == null ? null : fn.apply(v);
		}

		private Object read(Map<String, Object> row, Step s) {
			if (s.field() != null && "multi".equals(s.field().type)) {
				Map<Object, List<Object>> m = multis.computeIfAbsent(s.field().table, t -> {
					Map<Object, List<Object>> g = new HashMap<>();
					for (Map<String, Object> r : Store.query("select * from " + t + " order by fpkid")) {
						g.computeIfAbsent(Expr.key(r.get("fid")), k -> new ArrayList<>()).add(r.get("fbasedataid"));
					}
					return g;
				});
				return new ArrayList<>(m.getOrDefault(Expr.key(row.get(s.owner().pkColumn())), List.of()));
			}
			return row.get(s.column());
		}

		private Map<String, Object> rowById(EntityMeta e, Object id) {
			return byId.computeIfAbsent(e, x -> {
				Map<Object, Map<String, Object>> m = new HashMap<>();
				for (Map<String, Object> r : Store.query("select * from " + x.table)) {
					m.put(Expr.key(r.get(x.pkColumn())), r);
				}
				return m;
			}).get(Expr.key(id));
		}

		/** Header rows x the needed entry rows (left join), in header id and entry seq order. */
		private List<Map<EntityMeta, Map<String, Object>>> flatten() {
			List<Map<EntityMeta, Map<String, Object>>> rows = new ArrayList<>();
			// Every header row is read here, and each needed entry table and each referenced table
			// is read whole, with the filters tested in memory row by row. The platform's ORM
			// instead turns QFilters into SQL conditions that the database evaluates.
			for (Map<String, Object> h : Store.query("select * from " + root.table + " order by " + root.pkColumn())) {
				Map<EntityMeta, Map<String, Object>> f = new IdentityHashMap<>();
				f.put(root, h);
				rows.add(f);
			}
			return expand(rows, root);
		}

		private List<Map<EntityMeta, Map<String, Object>>> expand(List<Map<EntityMeta, Map<String, Object>>> rows,
				EntityMeta parent) {
			for (EntityMeta c : parent.entries.values()) {
				if (!needed.contains(c)) {
					continue;
				}
				Map<Object, List<Map<String, Object>>> kids = new HashMap<>();
				for (Map<String, Object> r : Store.query("select * from " + c.table + " order by fid, fseq")) {
					kids.computeIfAbsent(Expr.key(r.get("fid")), k -> new ArrayList<>()).add(r);
				}
				List<Map<EntityMeta, Map<String, Object>>> next = new ArrayList<>();
				for (Map<EntityMeta, Map<String, Object>> f : rows) {
					Map<String, Object> pr = f.get(parent);
					List<Map<String, Object>> ks = pr == null ? null : kids.get(Expr.key(pr.get(parent.pkColumn())));
					if (ks == null) {
						next.add(f);
						continue;
					}
					for (Map<String, Object> k : ks) {
						Map<EntityMeta, Map<String, Object>> g = new IdentityHashMap<>(f);
						g.put(c, k);
						next.add(g);
					}
				}
				rows = expand(next, c);
			}
			return rows;
		}

		private boolean test(QFilter q, Map<EntityMeta, Map<String, Object>> f) {
			boolean r = matches(value(compile(q.getProperty()), f), q.getCP(), q.getValue());
			for (QFilter n : q.getNests()) {
				r = r && test(n, f);
			}
			return r;
		}

		List<Map<EntityMeta, Map<String, Object>>> matching() {
			List<Map<EntityMeta, Map<String, Object>>> out = new ArrayList<>();
			for (Map<EntityMeta, Map<String, Object>> f : flatten()) {
				boolean ok = true;
				for (int i = 0; ok && i < filters.size(); i++) {
					ok = test(filters.get(i), f);
				}
				if (ok) {
					out.add(f);
				}
			}
			return out;
		}

		/** Select values of the matching rows, ordered, cut to top rows (top <= 0: all). */
		List<Object[]> select(int top) {
			List<Map<EntityMeta, Map<String, Object>>> rows = matching();
			List<Object[]> out = new ArrayList<>();
			List<Object[]> keys = new ArrayList<>();
			for (Map<EntityMeta, Map<String, Object>> f : rows) {
				Object[] vals = new Object[items.size()];
				for (int i = 0; i < vals.length; i++) {
					vals[i] = value(items.get(i), f);
				}
				Object[] k = new Object[order.size() + 1];
				for (int i = 0; i < order.size(); i++) {
					Object o = order.get(i)[0];
					k[i] = o instanceof Integer c ? vals[c] : value(o, f);
				}
				k[order.size()] = vals;
				keys.add(k);
			}
			if (!order.isEmpty()) {
				keys.sort(byOrder());
			}
			for (Object[] k : keys) {
				if (top > 0 && out.size() >= top) {
					break;
				}
				out.add((Object[]) k[order.size()]);
			}
			return out;
		}

		private Comparator<Object[]> byOrder() {
			return (a, b) -> {
				for (int i = 0; i < order.size(); i++) {
					Object x = a[i], y = b[i];
					int c = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : Expr.compare(x, y);
					if (c != 0) {
						return (Boolean) order.get(i)[1] ? -c : c;
					}
				}
				return 0;
			};
		}
	}
}
