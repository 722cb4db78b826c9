// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.standin.EntityMeta;

/** The type of a DynamicObject: its properties by name and ordinal. */
public class DynamicObjectType implements IDataEntityType {
	private final String name;
	/** the metadata (null for free row types) */
	public final EntityMeta meta;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private final Map<String, DynamicProperty> byName = new HashMap<>();

	public DynamicObjectType(String name) {
		this(name, null);
	}

	public DynamicObjectType(String name, EntityMeta meta) {
		this.name = name;
		this.meta = meta;
	}

	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The property of that name (exact, else ignoring case), or null. */
	public DynamicProperty getProperty(String name) {
		DynamicProperty p = byName.get(name);
		return p != null || name == null ? p : byName.get(name.toLowerCase());
	}

	public void addProperty(DynamicProperty p) {
		if (getProperty(p.getName()) != null) {
			return;
		}
		p.ordinal = properties.size();
		p.parent = this;
		properties.add(p);
		byName.put(p.getName(), p);
		byName.putIfAbsent(p.getName().toLowerCase(), p);
	}
}
