// Stand-in for the host platform: gives the logger of a class.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return new Log(Logger.getLogger(type.getName()));
	}
}
