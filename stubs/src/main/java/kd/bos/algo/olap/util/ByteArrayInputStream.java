// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo.olap.util;

public class ByteArrayInputStream extends java.io.ByteArrayInputStream {
	public ByteArrayInputStream(byte[] buf) {
		super(buf);
	}
}
