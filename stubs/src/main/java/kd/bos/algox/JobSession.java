// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.standin.Algos;
import kd.bos.standin.algo.Table;

/**
 * A job: inputs become DataSetX (computed in memory right away), outputs are kept at commit and read
 * back by output id.
 */
public class JobSession {
	private final String name;
	private final String title;
	private final Map<String, Table> pending = new LinkedHashMap<>();
	private final Map<String, Table> done = new HashMap<>();

	JobSession(String name, String title) {
		this.name = name;
		this.title = title;
	}

	/** The inputs' rows; several inputs are unioned in the first one's column layout. */
	public DataSetX fromInput(DataSetInput... inputs) {
		Table t = null;
		for (DataSetInput in : inputs) {
			Table r = Table.read(in.getDataSet(), in.getRowMeta());
			t = t == null ? r : t.union(r);
		}
		if (t == null) {
			throw new IllegalArgumentException("fromInput needs at least one input");
		}
		return new DataSetX(this, t);
	}

	void output(String outputId, Table t) {
		pending.put(outputId, t);
	}

	/** Runs the job: makes the outputs readable. */
	public void commit(long timeout, TimeUnit unit) {
		done.putAll(pending);
		pending.clear();
	}

	public DataSet readDataSet(String outputId) {
		Table t = done.get(outputId);
		if (t == null) {
			throw new IllegalStateException("no committed output " + outputId + " in job " + name + " (" + title + ")");
		}
		return Algos.dataSet(t.meta, new ArrayList<>(t.rows));
	}
}
