// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of an entry (or of a multi-basedata field, or of a query). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final DynamicObjectType itemType;

	public DynamicObjectCollection() {
		this(null);
	}

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	/** The type of the rows (kept when the collection is empty). */
	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}
}
