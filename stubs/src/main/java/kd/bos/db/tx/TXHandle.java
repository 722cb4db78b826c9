// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.standin.Store;

/** One (possibly joined) transaction; closing the outermost handle commits, or rolls back when marked. */
public class TXHandle implements AutoCloseable {
	private final TXHandle outer;
	final Connection conn;
	private boolean rollback;

	TXHandle(TXHandle outer) {
		this.outer = outer;
		if (outer != null) {
			conn = outer.conn;
		} else {
			Store.ensureTables();
			conn = Store.open();
			try {
				conn.setAutoCommit(false);
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	public void markRollback() {
		if (outer != null) {
			outer.markRollback();
		} else {
			rollback = true;
		}
	}

	@Override
	public void close() {
		if (outer != null) {
			return;
		}
		TX.CURRENT.remove();
		try {
			if (rollback) {
				conn.rollback();
			} else {
				conn.commit();
			}
			conn.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
