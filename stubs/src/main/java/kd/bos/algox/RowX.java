// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

import kd.bos.algo.RowMeta;
import kd.bos.standin.algo.ArrayRow;

/** A changeable row handed to and returned by the AlgoX row functions. */
public class RowX extends ArrayRow {
	public RowX(RowMeta meta, Object[] values) {
		super(meta, values);
	}

	/** An empty row (all null) of the layout. */
	public RowX(RowMeta meta) {
		super(meta, new Object[meta.getFieldCount()]);
	}

	public RowX set(String field, Object value) {
		values[index(field)] = value;
		return this;
	}
}
