// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.db;

/** A route name; every route means the stand-in's one database. */
public class DBRoute {
	public static final DBRoute basedata = new DBRoute("basedata");

	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
