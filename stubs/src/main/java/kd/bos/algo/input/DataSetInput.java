// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/** A DataSet fed into a JobSession (JobSession.fromInput). */
public class DataSetInput {
	private final DataSet dataSet;
	private final RowMeta rowMeta;

	public DataSetInput(DataSet ds) {
		this(ds, null);
	}

	public DataSetInput(DataSet ds, RowMeta meta) {
		this.dataSet = ds;
		this.rowMeta = meta;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public RowMeta getRowMeta() {
		return rowMeta != null ? rowMeta : dataSet.getRowMeta();
	}
}
