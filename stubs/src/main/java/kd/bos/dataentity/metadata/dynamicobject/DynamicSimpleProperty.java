// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.standin.FieldMeta;

/** A property holding a plain value. */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
	public DynamicSimpleProperty(String name, String alias, String kind, FieldMeta field) {
		super(name, alias, kind, field);
	}
}
