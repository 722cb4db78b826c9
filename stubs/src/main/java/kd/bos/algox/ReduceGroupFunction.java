// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Group function for Grouper.reduceGroup: all rows of one key combination in, 0..n rows out.
 * How to write one: extend it, return the output layout from getResultRowMeta(); in reduce(rows, out)
 * iterate the group's rows (each a private RowX in the input layout) and call out.collect(r) per output
 * row, e.g. out.collect(new RowX(getResultRowMeta(), values)) or a changed input row. Rows of another
 * layout than the result are matched to the result columns by name.
 */
public abstract class ReduceGroupFunction implements Serializable {
	public abstract RowMeta getResultRowMeta();

	public abstract void reduce(Iterable<RowX> rows, Collector out);
}
