// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.utils;

/** String checks. */
public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Pads s on the left with padStr up to size characters; a longer s stays as it is. */
	public static String leftPad(String s, int size, String padStr) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		while (sb.length() + s.length() < size) {
			sb.append(padStr);
		}
		return sb.substring(0, Math.max(0, size - s.length())) + s;
	}
}
