// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Row function for DataSetX.flatMap: one row in, 0..n rows out.
 * How to write one: extend it, return the output layout from getResultRowMeta() (usually the RowMeta
 * given to the constructor); in flatMap(row, out) call out.collect(r) once per output row, e.g.
 * RowX r = row.copy(); r.set("effectdate", day); out.collect(r). Collected values are copied, so a row
 * may be changed and collected again. Rows of another layout are matched to the result columns by name.
 */
public abstract class FlatMapFunction implements Serializable {
	public abstract RowMeta getResultRowMeta();

	public abstract void flatMap(RowX row, Collector out);
}
