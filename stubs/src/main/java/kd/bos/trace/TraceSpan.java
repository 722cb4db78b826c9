// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.trace;

/** A named span of work; the stand-in records no timings, so closing it does nothing. */
public class TraceSpan implements AutoCloseable {
	private final String name;

	TraceSpan(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void close() {
	}
}
