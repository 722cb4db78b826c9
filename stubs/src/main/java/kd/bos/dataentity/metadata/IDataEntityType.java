// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.metadata;

/** An entity type (header, entry or free row type). */
public interface IDataEntityType {
	String getName();
}
