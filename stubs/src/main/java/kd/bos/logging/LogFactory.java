// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging. */
public class LogFactory {
	public static Log getLog(Class<?> c) {
		return getLog(c.getName());
	}

	public static Log getLog(String name) {
		Logger l = Logger.getLogger(name);
		return new Log() {
			public void info(String msg) {
				l.info(msg);
			}

			public void info(String msg, Throwable t) {
				l.log(Level.INFO, msg, t);
			}

			public void warn(String msg) {
				l.warning(msg);
			}

			public void warn(Throwable t) {
				l.log(Level.WARNING, String.valueOf(t), t);
			}

			public void warn(String msg, Throwable t) {
				l.log(Level.WARNING, msg, t);
			}

			public void error(Throwable t) {
				l.log(Level.SEVERE, String.valueOf(t), t);
			}

			public void error(String msg, Throwable t) {
				l.log(Level.SEVERE, msg, t);
			}
		};
	}
}
