// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.standin.FieldMeta;

/** A property holding rows (entry rows or multi-basedata rows) of an item type. */
public class DynamicCollectionProperty extends DynamicProperty {
	private final DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, String kind, DynamicObjectType itemType, FieldMeta field) {
		super(name, "", kind, field);
		this.itemType = itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
