// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;

/** The one database of the stand-in. */
public class Store {
	private static Connection shared;
	private static volatile boolean created;

	/** Work on a prepared statement. */
	public interface Work<T> {
		T run(PreparedStatement ps) throws Exception;
	}

	/** A new connection to the database (used for transactions). */
	public static Connection open() {
		try {
			return DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:mds;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE"), "sa", "");
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static Connection connection() {
		Connection c = TX.current();
		if (c != null) {
			return c;
		}
		synchronized (Store.class) {
			try {
				if (shared == null || shared.isClosed()) {
					shared = open();
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			return shared;
		}
	}

	public static synchronized void reset() {
		try (Statement st = connection().createStatement()) {
			st.execute("DROP ALL OBJECTS");
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		created = false;
	}

	public static void ensureTables() {
		if (created) {
			return;
		}
		synchronized (Store.class) {
			if (created) {
				return;
			}
			Map<String, LinkedHashMap<String, String>> tables = new LinkedHashMap<>();
			for (EntityMeta m : Meta.all()) {
				collect(m, tables);
				m.tables.forEach((t, cols) -> tables.computeIfAbsent(t.toLowerCase(), k -> new LinkedHashMap<>()).putAll(lower(cols)));
			}
			try (Statement st = connection().createStatement()) {
				for (Map.Entry<String, LinkedHashMap<String, String>> t : tables.entrySet()) {
					StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
					String sep = "";
					for (Map.Entry<String, String> c : t.getValue().entrySet()) {
						sb.append(sep).append(c.getKey()).append(' ').append(c.getValue());
						sep = ", ";
					}
					st.execute(sb.append(')').toString());
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			created = true;
		}
	}

	private static LinkedHashMap<String, String> lower(Map<String, String> cols) {
		LinkedHashMap<String, String> r = new LinkedHashMap<>();
		cols.forEach((k, v) -> r.put(k.toLowerCase(), v));
		return r;
	}

	private static void collect(EntityMeta m, Map<String, LinkedHashMap<String, String>> tables) {
		LinkedHashMap<String, String> cols = tables.computeIfAbsent(m.table.toLowerCase(), k -> new LinkedHashMap<>());
		if (m.parent == null) {
			cols.put("fid", m.stringId ? "varchar(200)" : "bigint");
		} else {
			cols.put("fentryid", "bigint");
			cols.put("fid", "bigint");
			cols.put("fseq", "int");
		}
		for (FieldMeta f : m.fields.values()) {
			if ("multi".equals(f.type)) {
				LinkedHashMap<String, String> mc = tables.computeIfAbsent(f.table.toLowerCase(), k -> new LinkedHashMap<>());
				mc.put("fpkid", "bigint");
				mc.put("fid", m.stringId ? "varchar(200)" : "bigint");
				EntityMeta r = Meta.entity(f.ref);
				mc.put("fbasedataid", r != null && r.stringId ? "varchar(200)" : "bigint");
			} else {
				cols.putIfAbsent(f.column.toLowerCase(), f.sqlType());
			}
		}
		for (EntityMeta e : m.entries.values()) {
			collect(e, tables);
		}
	}

	/** Creates the tables, prepares sql (a trailing ';' dropped) on the current connection, binds params and runs work on it. */
	public static <T> T run(String sql, Object[] params, Work<T> work) {
		ensureTables();
		String s = sql.strip();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).strip();
		}
		try (PreparedStatement ps = connection().prepareStatement(s)) {
			bind(ps, params);
			return work.run(ps);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static List<Map<String, Object>> query(String sql, Object... params) {
		return run(sql, params, ps -> {
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<Map<String, Object>> rows = new ArrayList<>();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i).toLowerCase(), value(rs.getObject(i)));
					}
					rows.add(row);
				}
				return rows;
			}
		});
	}

	public static int update(String sql, Object... params) {
		return run(sql, params, PreparedStatement::executeUpdate);
	}

	public static void runScript(String path) {
		ensureTables();
		try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			org.h2.tools.RunScript.execute(connection(), r);
		} catch (Exception e) {
			throw new IllegalStateException(path + ": " + e.getMessage(), e);
		}
	}

	public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			Object v = params[i];
			if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
				v = new java.sql.Timestamp(((java.util.Date) v).getTime());
			}
			ps.setObject(i + 1, v);
		}
	}

	/** JDBC value to the plain Java value the stand-in hands out. */
	public static Object value(Object v) {
		if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
			return new java.util.Date(((java.util.Date) v).getTime());
		}
		if (v instanceof java.time.LocalDateTime) {
			return new java.util.Date(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime());
		}
		if (v instanceof java.time.LocalDate) {
			return new java.util.Date(java.sql.Date.valueOf((java.time.LocalDate) v).getTime());
		}
		if (v instanceof java.sql.Clob) {
			try {
				java.sql.Clob c = (java.sql.Clob) v;
				return c.getSubString(1, (int) c.length());
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return v;
	}
}
