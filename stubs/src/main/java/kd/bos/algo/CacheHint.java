// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

/** Options of DataSet.cache: timeout in milliseconds (0 = never expires). */
public class CacheHint {
	private long timeout;

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long millis) {
		this.timeout = millis;
	}
}
