// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

/** Receives the rows a FlatMapFunction or ReduceGroupFunction emits (each collect adds one row). */
public interface Collector {
	void collect(RowX row);
}
