// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Objects;

/** Reads the stored state of an object. */
public class BusinessDataReader {
	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Objects.load(type.getName(), pk);
	}
}
