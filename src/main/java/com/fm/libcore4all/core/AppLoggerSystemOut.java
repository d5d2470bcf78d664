/*
 * Logs to standard output, prefixing each line with INFO or ERROR and the tag.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * A logger that writes to System.out; usable before the file loggers exist.
 */
public class AppLoggerSystemOut implements IAppLogger {

	private static final String TAG = AppLoggerSystemOut.class.getName();

	@Override
	public void info(String tag, String message) {
		System.out.println("INFO " + tag + ": " + message);
	}

	@Override
	public void logError(String tag, String message, Throwable ex) {
		// Locking System.out keeps a message and its stack trace together when several threads log
		// errors at once.
		synchronized (System.out) {
			System.out.println("ERROR " + tag + ": " + message);

			if (ex != null) {
				ex.printStackTrace(System.out);
			}
		}
	}

	/**
	 * System.out is always open, so there is nothing to prepare.
	 */
	@Override
	public void startLoggers() {
	}
}
