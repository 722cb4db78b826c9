// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** DataSet over a list of value arrays with a read cursor. */
public class MemDataSet implements DataSet {
	private final RowMeta meta;
	private final List<Object[]> rows;
	private int pos;

	public MemDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	private List<Object[]> rest() {
		return rows.subList(pos, rows.size());
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean hasNext() {
		return pos < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new ArrayRow(meta, rows.get(pos++));
	}

	@Override
	public Iterator<Row> iterator() {
		Iterator<Object[]> it = new ArrayList<>(rest()).iterator();
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Row next() {
				return new ArrayRow(meta, it.next());
			}
		};
	}

	@Override
	public boolean isEmpty() {
		return !hasNext();
	}

	@Override
	public DataSet copy() {
		return new MemDataSet(meta, new ArrayList<>(rest()));
	}

	private Table table() {
		return new Table(meta, new ArrayList<>(rest()));
	}

	@Override
	public int count(String field, boolean distinct) {
		return table().count(field, distinct);
	}

	@Override
	public DataSet addFields(String[] exprs, String[] aliases) {
		Table t = table().addExprs(exprs, aliases);
		return new MemDataSet(t.meta, t.rows);
	}

	@Override
	public JoinDataSet join(DataSet other, JoinType type) {
		return new JoinDataSet(this, other, type);
	}

	@Override
	public CachedDataSet cache(CacheHint hint) {
		return new CachedDataSet(meta, new ArrayList<>(rest()), hint);
	}

	@Override
	public void close() {
	}
}
