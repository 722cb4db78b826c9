// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.standin.Store;

/** Applications are rows of bos_app (t_bos_app). */
public class AppMetadataCache {
	/** The app with that number, or null. */
	public static AppInfo getAppInfo(String appNumber) {
		List<Map<String, Object>> rows = Store.query("select fid from t_bos_app where fnumber = ?", appNumber);
		return rows.isEmpty() ? null : new AppInfo(String.valueOf(rows.get(0).get("fid")));
	}
}
