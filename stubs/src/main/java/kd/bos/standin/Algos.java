// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.standin.algo.MemDataSet;

/** Builds in-memory data sets for the other parts of the stand-in. */
public final class Algos {
	/** An in-memory DataSet over the rows (values in meta order). */
	public static DataSet dataSet(RowMeta meta, List<Object[]> rows) {
		return new MemDataSet(meta, rows);
	}
}
