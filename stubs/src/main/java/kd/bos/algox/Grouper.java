// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.standin.algo.Table;

/**
 * Grouping of a DataSetX by key columns. As a DataSetX it has one row per key combination: the keys in
 * the given order, then the aggregates (sum/max) in call order, each named after its column.
 */
public class Grouper extends DataSetX {
	private final Table source;
	private final String[] keys;
	private final List<String[]> aggs;

	Grouper(JobSession session, Table source, String[] keys, List<String[]> aggs) {
		super(session, source.aggregate(keys, aggs));
		this.source = source;
		this.keys = keys;
		this.aggs = aggs;
	}

	private Grouper with(String fn, String field) {
		List<String[]> more = new ArrayList<>(aggs);
		more.add(new String[] { fn, field });
		return new Grouper(session, source, keys, more);
	}

	public Grouper sum(String field) {
		return with("sum", field);
	}

	public Grouper max(String field) {
		return with("max", field);
	}

	/** Runs the function once per group (groups in order of first appearance). */
	public DataSetX reduceGroup(ReduceGroupFunction fn) {
		RowMeta out = fn.getResultRowMeta();
		List<Object[]> rows = new ArrayList<>();
		for (List<Object[]> group : source.groups(keys).values()) {
			List<RowX> in = new ArrayList<>(group.size());
			for (Object[] row : group) {
				in.add(new RowX(source.meta, row.clone()));
			}
			fn.reduce(in, r -> rows.add(align(r, out)));
		}
		return new DataSetX(session, new Table(out, rows));
	}
}
