// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper.permission;

import kd.bos.standin.Store;

/** Permission checks against the grant table of bos_permgrant (t_bos_permgrant). */
public class PermissionServiceHelper {
	/** 1 when the user holds the permission item on the form in the org, else 0. */
	public static int checkPermission(long userId, long orgId, String appId, String formId, String permItemId) {
		return Store.query("select fid from t_bos_permgrant where fuserid = ? and forgid = ? and fformid = ? and fpermitemid = ?",
				userId, orgId, formId, permItemId).isEmpty() ? 0 : 1;
	}
}
