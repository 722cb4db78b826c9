// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

import java.util.Iterator;

/**
 * A finite set of rows. It is read once with hasNext/next; iterator() and isEmpty() look at the rows
 * not yet read without using them up.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {
	RowMeta getRowMeta();

	boolean hasNext();

	Row next();

	@Override
	Iterator<Row> iterator();

	boolean isEmpty();

	/** An independent data set over the rows not yet read. */
	DataSet copy();

	/** Number of non-null values of the column (distinct ones when distinct is true). */
	int count(String field, boolean distinct);

	/** Appends computed columns (expressions as in the stand-in grammar; 'text' is a string constant). */
	DataSet addFields(String[] exprs, String[] aliases);

	JoinDataSet join(DataSet other, JoinType type);

	/** Keeps the rows not yet read in a process-wide cache that outlives this data set. */
	CachedDataSet cache(CacheHint hint);

	@Override
	void close();
}
