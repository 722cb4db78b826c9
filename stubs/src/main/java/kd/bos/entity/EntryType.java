// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.EntityMeta;

/** The row type of an entry. */
public class EntryType extends DynamicObjectType {
	public EntryType(String name, EntityMeta meta) {
		super(name, meta);
	}
}
