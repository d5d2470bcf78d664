/*
 * Builds the file logger for a separate process and puts the app's identity into the header line
 * that the logger writes first.
 */
package com.fm.log;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.log.core.enums.LogLevelTypes;

public class AppLoggerFactory {

	private static final String TAG = AppLoggerFactory.class.getName();

	/**
	 * A logger for a process of its own: it writes one file per run into logDir, at or above
	 * logLevel. The app's brand and versions head the file. startLoggers must run before use.
	 */
	public static IAppLogger createIAppLoggerForSeparateProcess(String logDir, LogLevelTypes logLevel, boolean isAndroid,
			String brand, String versionName, String versionCode) {
		// Null arguments print as "null". E.g. brand "x", versionName "1", versionCode "2" and
		// isAndroid false give "brand = x, versionName = 1, versionCode = 2, isAndroid = false".
		String header = String.format("brand = %s, versionName = %s, versionCode = %s, isAndroid = %s",
				brand, versionName, versionCode, isAndroid);
		return new FileAppLogger(logDir, logLevel, header);
	}
}
