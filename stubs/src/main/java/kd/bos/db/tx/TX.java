// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.db.tx;

import java.sql.Connection;

/** Thread-bound transactions on the stand-in's one database. */
public class TX {
	static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	/** Joins the thread's open transaction, or opens one (autocommit off) bound to the thread. */
	public static TXHandle required() {
		TXHandle outer = CURRENT.get();
		if (outer != null) {
			return new TXHandle(outer);
		}
		TXHandle h = new TXHandle(null);
		CURRENT.set(h);
		return h;
	}

	/** The connection of the thread's open transaction, or null. */
	public static Connection current() {
		TXHandle h = CURRENT.get();
		return h == null ? null : h.conn;
	}
}
