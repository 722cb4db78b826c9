// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.db;

import java.sql.ResultSet;

/** Reads a query's result set. */
@FunctionalInterface
public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws Exception;
}
