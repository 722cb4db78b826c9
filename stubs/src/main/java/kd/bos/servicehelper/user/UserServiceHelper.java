// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
	public static long getCurrentUserId() {
		RequestContext rc = RequestContext.get();
		return rc == null ? 0L : rc.getCurrUserId();
	}
}
