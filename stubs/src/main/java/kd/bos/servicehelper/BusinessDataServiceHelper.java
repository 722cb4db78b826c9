// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Objects;
import kd.bos.standin.Query;

/** Loads whole objects (with entries and references) of an entity. Select lists are not needed: whole objects are loaded. */
public class BusinessDataServiceHelper {

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Objects.load(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return Objects.load(entityName, pk);
	}

	/** The first object matching the filters, or null. */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<Object> ids = Query.headerIds(entityName, filters);
		return ids.isEmpty() ? null : Objects.load(entityName, ids.get(0));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return Objects.load(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return Objects.load(entityName, pk);
	}

	/** The objects matching the filters, by primary key (in id order). */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (Object id : Query.headerIds(entityName, filters)) {
			DynamicObject o = Objects.load(entityName, id);
			if (o != null) {
				map.put(o.getPkValue(), o);
			}
		}
		return map;
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return Objects.create(entityName);
	}
}
