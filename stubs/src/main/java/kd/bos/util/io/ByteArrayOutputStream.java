// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.util.io;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
