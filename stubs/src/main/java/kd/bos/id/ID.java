// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Unique, increasing long ids (time based, so ids of a file database stay unique across runs). */
public class ID {
	private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 12);

	public static long genLongId() {
		return LAST.incrementAndGet();
	}
}
