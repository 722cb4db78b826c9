// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Algos;

/** Collects rows (values taken by the builder's column names) into a new DataSet. */
public class DataSetBuilder {
	private final RowMeta meta;
	private final List<Object[]> rows = new ArrayList<>();

	DataSetBuilder(RowMeta meta) {
		this.meta = meta;
	}

	public DataSetBuilder append(Row row) {
		Object[] v = new Object[meta.getFieldCount()];
		for (int i = 0; i < v.length; i++) {
			v[i] = row.get(meta.getField(i).getName());
		}
		rows.add(v);
		return this;
	}

	public DataSet build() {
		return Algos.dataSet(meta, new ArrayList<>(rows));
	}
}
