// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.exception;

public class KDBizException extends KDException {
	public KDBizException(String message) {
		super(message);
	}
}
