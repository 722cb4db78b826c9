// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Row function for DataSetX.map: one row in, one row out.
 * How to write one: extend it, keep the RowMeta given to the constructor (or build a new one when the
 * layout changes) and return it from getResultRowMeta(); in map(row) read with row.get/getLong/...,
 * change with row.set(name, value) and return the row, or return new RowX(getResultRowMeta(), values).
 * The row is a private copy. A returned row with another layout is matched to the result columns by name.
 * Example: public RowX map(RowX row) { row.set("fentryid", ID.genLongId()); return row; }
 */
public abstract class MapFunction implements Serializable {
	/** Layout of the rows map returns; DataSetX.getRowMeta() of the result. */
	public abstract RowMeta getResultRowMeta();

	public abstract RowX map(RowX row);
}
