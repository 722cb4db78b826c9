// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity;

import kd.bos.standin.Objects;

/** Entity types by entity number. */
public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityNumber) {
		return Objects.type(entityNumber);
	}
}
