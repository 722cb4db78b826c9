// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.trace;

/** A span of work; the stand-in records no timings, so closing it does nothing. */
public class TraceSpan implements AutoCloseable {
	@Override
	public void close() {
	}
}
