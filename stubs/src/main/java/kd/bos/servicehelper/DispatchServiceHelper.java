// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper;

import kd.bos.exception.KDException;
import kd.bos.standin.BomSearch;

/** Calls a business service of another app. The stand-in serves the BOM expansion only. */
public class DispatchServiceHelper {
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		if ("BOMSearchService".equals(serviceName) && "bomExpandForMulType".equals(methodName)) {
			return BomSearch.expandForMulType((String) params[0]);
		}
		throw new KDException("no such service: " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
	}
}
