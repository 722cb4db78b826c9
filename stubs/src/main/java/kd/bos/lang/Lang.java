// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.lang;

/** A language of the user interface. */
public enum Lang {
	zh_CN;

	/** The language of the current request; the stand-in always runs in zh_CN. */
	public static Lang get() {
		return zh_CN;
	}
}
