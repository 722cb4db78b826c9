// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(String message, Throwable cause) {
		super(message, cause);
	}

	public KDException(Throwable cause) {
		super(cause);
	}
}
