// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.util.io;

import java.io.IOException;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
	@Override
	public void close() throws IOException {
		super.close();
	}
}
