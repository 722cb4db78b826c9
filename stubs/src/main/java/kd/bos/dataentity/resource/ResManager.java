// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.resource;

/** Texts: the stand-in has only the default text. */
public class ResManager {
	public static String loadKDString(String defaultText, String resourceId, String project, Object... args) {
		return args == null || args.length == 0 ? defaultText : String.format(defaultText, args);
	}
}
