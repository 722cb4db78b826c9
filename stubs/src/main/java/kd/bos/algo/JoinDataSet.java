// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Algos;
import kd.bos.standin.algo.Table;

/** A join being set up: on() adds key pairs (combined with AND), select() the columns, finish() runs it. */
public class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private final JoinType type;
	private final List<String[]> on = new ArrayList<>();
	private String[] select;

	public JoinDataSet(DataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSet on(String leftField, String rightField) {
		on.add(new String[] { leftField, rightField });
		return this;
	}

	/** Columns of either side, "x as y", or expressions over both sides. */
	public JoinDataSet select(String[] fields) {
		this.select = fields;
		return this;
	}

	public DataSet finish() {
		Table t = Table.join(Table.read(left, null), Table.read(right, null), on, type == JoinType.LEFT, select);
		return Algos.dataSet(t.meta, t.rows);
	}
}
