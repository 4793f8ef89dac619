// Stand-in for the host platform: a logger (java.util.logging underneath).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message) {
		logger.log(Level.SEVERE, message);
	}
}
