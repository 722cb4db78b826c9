// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** Code rules: number = the entity's prefix (its number in upper case) + a running number per entity (6 digits). */
public class CodeRuleServiceHelper {

	public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
		Store.update("create table if not exists t_standin_coderule (fentity varchar(200) primary key, fnumber bigint)");
		List<Map<String, Object>> rows = Store.query("select fnumber from t_standin_coderule where fentity=?", entityNumber);
		long next = rows.isEmpty() ? 1L : ((Number) rows.get(0).get("fnumber")).longValue() + 1;
		Store.update("merge into t_standin_coderule (fentity, fnumber) key(fentity) values (?, ?)", entityNumber, next);
		return entityNumber.toUpperCase() + String.format("%06d", next);
	}
}
