// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Algos;
import kd.bos.standin.Store;

/** Runs the given SQL on the stand-in's one database (the route does not matter). */
public class DB {

	public static boolean execute(DBRoute route, String sql, Object... params) {
		return Store.run(sql, params, PreparedStatement::execute);
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		return Store.update(sql, params);
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		if (paramsList == null || paramsList.isEmpty()) {
			return new int[0];
		}
		return Store.run(sql, null, ps -> {
			for (Object[] params : paramsList) {
				Store.bind(ps, params);
				ps.addBatch();
			}
			return ps.executeBatch();
		});
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return Store.run(sql, params, ps -> {
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		});
	}

	/**
	 * In this stub the algoKey is ignored, and the whole result is read into a list before the
	 * DataSet is returned, whereas the platform's DataSet reads rows from the database as it is
	 * iterated.
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return query(route, sql, rs -> {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			Field[] fields = new Field[n];
			for (int i = 0; i < n; i++) {
				fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), type(md.getColumnType(i + 1)));
			}
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = Store.value(rs.getObject(i + 1));
				}
				rows.add(row);
			}
			return Algos.dataSet(new RowMeta(fields), rows);
		});
	}

	private static DataType type(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT: return DataType.LongType;
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return DataType.IntegerType;
		case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DataType.BigDecimalType;
		case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return DataType.DateType;
		case Types.BOOLEAN: case Types.BIT: return DataType.BooleanType;
		case Types.VARCHAR: case Types.CHAR: case Types.CLOB: case Types.NVARCHAR: return DataType.StringType;
		default: return DataType.AnyType;
		}
	}
}
