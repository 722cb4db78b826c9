// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.standin.algo.Table;

/** A job's data set, computed in memory when each operation is called. */
public class DataSetX {
	protected final JobSession session;
	protected final Table table;

	DataSetX(JobSession session, Table table) {
		this.session = session;
		this.table = table;
	}

	public RowMeta getRowMeta() {
		return table.meta;
	}

	/** Appends constant columns (null allowed). */
	public DataSetX addFields(Field[] fields, Object[] values) {
		return new DataSetX(session, table.addConst(fields, values));
	}

	public DataSetX select(String[] fields) {
		return new DataSetX(session, table.select(fields));
	}

	public DataSetX filter(String expr) {
		return new DataSetX(session, table.filter(expr));
	}

	/** This set's rows then the other's, in this set's layout. */
	public DataSetX union(DataSetX other) {
		return new DataSetX(session, table.union(other.table));
	}

	public Grouper groupBy(String[] keys) {
		return new Grouper(session, table, keys, List.of());
	}

	public JoinDataSetX join(DataSetX right) {
		return new JoinDataSetX(session, table, right.table, false);
	}

	public JoinDataSetX leftJoin(DataSetX right) {
		return new JoinDataSetX(session, table, right.table, true);
	}

	public DataSetX map(MapFunction fn) {
		RowMeta out = fn.getResultRowMeta();
		List<Object[]> rows = new ArrayList<>(table.rows.size());
		for (Object[] row : table.rows) {
			rows.add(align(fn.map(new RowX(table.meta, row.clone())), out));
		}
		return new DataSetX(session, new Table(out, rows));
	}

	public DataSetX flatMap(FlatMapFunction fn) {
		RowMeta out = fn.getResultRowMeta();
		List<Object[]> rows = new ArrayList<>();
		for (Object[] row : table.rows) {
			fn.flatMap(new RowX(table.meta, row.clone()), r -> rows.add(align(r, out)));
		}
		return new DataSetX(session, new Table(out, rows));
	}

	/** Writes this set to the output; readable with JobSession.readDataSet after commit. */
	public void output(DataSetOutput out) {
		session.output(out.getId(), table);
	}

	/** Copy of the row's values in the target layout (by position when the names agree, else by name). */
	static Object[] align(RowX r, RowMeta target) {
		if (Arrays.equals(r.getRowMeta().getFieldNames(), target.getFieldNames())) {
			return r.values().clone();
		}
		Object[] v = new Object[target.getFieldCount()];
		for (int i = 0; i < v.length; i++) {
			v[i] = r.get(target.getField(i).getName());
		}
		return v;
	}
}
