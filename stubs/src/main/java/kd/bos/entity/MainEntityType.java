// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.EntityMeta;

/** The type of an entity's header objects. */
public class MainEntityType extends DynamicObjectType {
	public MainEntityType(String name, EntityMeta meta) {
		super(name, meta);
	}

	/** Every declared field of the header and of its entries (and sub-entries), by key. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		collect(this, all);
		return all;
	}

	private static void collect(DynamicObjectType t, Map<String, IDataEntityProperty> all) {
		for (IDataEntityProperty p : t.getProperties()) {
			DynamicProperty d = (DynamicProperty) p;
			if (d.field != null) {
				all.putIfAbsent(d.getName(), d);
			} else if (d instanceof DynamicCollectionProperty && "entry".equals(d.getKind())) {
				collect(((DynamicCollectionProperty) d).getDynamicCollectionItemPropertyType(), all);
			}
		}
	}

	/** The property of that key in the header or any entry, or null. */
	public IDataEntityProperty findProperty(String name) {
		return find(this, name);
	}

	private static IDataEntityProperty find(DynamicObjectType t, String name) {
		DynamicProperty p = t.getProperty(name);
		if (p != null) {
			return p;
		}
		for (IDataEntityProperty e : t.getProperties()) {
			if (e instanceof DynamicCollectionProperty && "entry".equals(((DynamicProperty) e).getKind())) {
				IDataEntityProperty r = find(((DynamicCollectionProperty) e).getDynamicCollectionItemPropertyType(), name);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}
