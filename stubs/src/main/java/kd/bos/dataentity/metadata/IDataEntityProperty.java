// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.metadata;

/** A property of an entity type. */
public interface IDataEntityProperty {
	String getName();

	/** Column name; null or "" for a property that is not stored. */
	String getAlias();

	int getOrdinal();

	IDataEntityType getParent();
}
