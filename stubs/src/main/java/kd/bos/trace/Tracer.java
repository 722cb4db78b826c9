// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.trace;

public class Tracer {
	public static TraceSpan create(String spanName, String tag) {
		return new TraceSpan();
	}
}
