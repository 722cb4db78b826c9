// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.FieldMeta;

/** A property of a DynamicObjectType. */
public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String alias;
	/** string|long|int|decimal|date|boolean|ref|entry|multi|any */
	private final String kind;
	/** the metadata field (null for implicit properties and free rows) */
	public final FieldMeta field;
	int ordinal = -1;
	DynamicObjectType parent;

	public DynamicProperty(String name, String alias, String kind, FieldMeta field) {
		this.name = name;
		this.alias = alias;
		this.kind = kind;
		this.field = field;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	public String getKind() {
		return kind;
	}
}
