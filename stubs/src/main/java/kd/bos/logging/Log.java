// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void info(String msg, Throwable t);

	void warn(String msg);

	void warn(Throwable t);

	void warn(String msg, Throwable t);

	void error(Throwable t);

	void error(String msg, Throwable t);
}
