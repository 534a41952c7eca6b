/*
 * Sets up logging to a file once per JVM, adding a rotating file handler to the root logger with
 * its directory, size limit and file count taken from Properties.
 */
package com.hp.amgr.util;

import com.hp.amgr.core.Properties;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Logging {
	static Logger	logger = Logger.getLogger("am.logging");
	private static boolean	initialized = false;

	/*
	 * Sends the log of this JVM to ${dataroot}/log/<name>.log, rotating at log.limit bytes over log.count files.
	 * Only the first call counts.
	 */
	public static synchronized void initServer(String name) {
		if	(initialized) {
			return;
		}
		// Set before the attempt, so a setup that fails is only warned about and is not retried by
		// later calls.
		initialized = true;
		Properties	properties = Properties.getProperties();
		try {
			File	dir = new File(properties.getProperty("dataroot"), "log");
			dir.mkdirs();
			// The final true appends, so a restart continues the existing log instead of
			// truncating it.
			FileHandler	handler = new FileHandler(new File(dir, name + ".log").getPath(),
				properties.getPropertyInt("log.limit"), properties.getPropertyInt("log.count"), true);
			handler.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(handler);
		}
		catch	(Exception e) {
			logger.log(Level.WARNING, "can't log to a file for " + name, e);
		}
	}
}
