// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

/** A job sink; its id reads the result back with JobSession.readDataSet after commit. The rows keep the layout they are output with. */
public class DataSetOutput {
	private final String id = UUID.randomUUID().toString();

	public DataSetOutput(RowMeta meta) {
	}

	public String getId() {
		return id;
	}
}
