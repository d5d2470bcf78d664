/*
 * Static access point for the application wrapper and loggers. The wrapper can be set once through
 * initWrappers, and until then getAppWrapper and getAppLogger return null.
 */
package com.fm.spproc.desktop.provider;

import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.core.interfaces.IAppLogger;

public class Provider {

	private static AppLoggerSystemOut appLoggerSystemOut = new AppLoggerSystemOut();

	private static AppWrapper appWrapper = null;

	/**
	 * A second call throws, even if it passes the same wrapper.
	 */
	public static void initWrappers(AppWrapper appWrapper) {
		if (Provider.appWrapper != null) {
			throw new RuntimeException("Provider.initWrapper wrapper already assigned");
		} else {
			Provider.appWrapper = appWrapper;
		}
	}

	public static AppWrapper getAppWrapper() {
		return appWrapper;
	}

	public static IAppLogger getAppLogger() {

		IAppLogger result = null;

		if (Provider.appWrapper != null) {
			result = Provider.appWrapper.getAppLogger();
		}

		return result;
	}

	public static AppLoggerSystemOut getAppLoggerSystemOut() {
		return appLoggerSystemOut;
	}

}
