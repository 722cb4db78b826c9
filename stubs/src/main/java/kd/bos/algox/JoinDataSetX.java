// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.algo.Table;

/** A join of two DataSetX: on() adds key pairs (combined with AND), select() runs it. */
public class JoinDataSetX {
	private final JobSession session;
	private final Table left;
	private final Table right;
	private final boolean leftOuter;
	private final List<String[]> on = new ArrayList<>();

	JoinDataSetX(JobSession session, Table left, Table right, boolean leftOuter) {
		this.session = session;
		this.left = left;
		this.right = right;
		this.leftOuter = leftOuter;
	}

	public JoinDataSetX on(String leftField, String rightField) {
		on.add(new String[] { leftField, rightField });
		return this;
	}

	/** Columns of either side (left first), "x as y", expressions; a column may be selected twice. */
	public DataSetX select(String[] fields) {
		return new DataSetX(session, Table.join(left, right, on, leftOuter, fields));
	}
}
