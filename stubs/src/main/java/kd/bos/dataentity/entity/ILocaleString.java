// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.entity;

/** A text in the current language. */
public interface ILocaleString {
	String getLocaleValue();
}
