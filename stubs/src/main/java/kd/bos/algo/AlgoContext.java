// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

/** Scope of data-set work; the in-memory stand-in holds nothing to release. */
public class AlgoContext implements AutoCloseable {
	@Override
	public void close() {
	}
}
