// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.metadata;

/** A property holding a plain value. */
public interface ISimpleProperty extends IDataEntityProperty {
}
