// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Base data control. The stand-in reads "usable by an org" in its smallest form: the base data
 * row was created by that org (field createorg of the entity).
 */
public class BaseDataServiceHelper {

	/** Rows usable by any of the orgs: createorg in orgIds. */
	public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean flag) {
		return new QFilter("createorg", "in", orgIds);
	}

	/** Rows usable by the org: createorg = orgId. */
	public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
		return new QFilter("createorg", "=", orgId);
	}

	/** The stand-in keeps no base data cache. */
	public static void clearCache(DynamicObject obj) {
	}
}
