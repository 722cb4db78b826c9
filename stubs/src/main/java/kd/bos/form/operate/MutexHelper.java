// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.form.operate;

import kd.bos.id.ID;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.standin.Store;

/** Data locks: one holder per entity, operation and key, kept in bos_datamutex (t_bos_datamutex). */
public class MutexHelper {
	private static final String WHERE = " where fentitykey = ? and foperationkey = ? and fdatakey = ?";

	/** Takes the lock; false (and the holder appended to errInfo) when someone holds it already. */
	public static synchronized boolean require(String entityKey, Object pk, String operationKey, boolean strict,
			StringBuilder errInfo) {
		String key = String.valueOf(pk);
		var held = Store.query("select fholder from t_bos_datamutex" + WHERE, entityKey, operationKey, key);
		if (!held.isEmpty()) {
			if (errInfo != null) {
				errInfo.append(" (").append(held.get(0).get("fholder")).append(')');
			}
			return false;
		}
		Store.update("insert into t_bos_datamutex(fid, fentitykey, foperationkey, fdatakey, fholder) values (?,?,?,?,?)",
				ID.genLongId(), entityKey, operationKey, key, UserServiceHelper.getCurrentUserId());
		return true;
	}

	/** Frees the lock; false when it was not held. */
	public static synchronized boolean release(String entityKey, String operationKey, String pk) {
		return Store.update("delete from t_bos_datamutex" + WHERE, entityKey, operationKey, pk) > 0;
	}
}
