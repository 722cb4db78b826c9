// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.exception;

public class KDException extends RuntimeException {
	public KDException(String message) {
		super(message);
	}
}
