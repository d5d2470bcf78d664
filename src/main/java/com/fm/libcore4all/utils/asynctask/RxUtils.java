/*
 * Installs a process-wide RxJava error handler that logs errors no subscriber can receive; a later
 * setErrorHandler call anywhere replaces it.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import io.reactivex.plugins.RxJavaPlugins;

public class RxUtils {

	private static final String TAG = RxUtils.class.getName();

	/**
	 * Errors RxJava cannot deliver (e.g. after a dispose) would otherwise end on the thread's
	 * default handler; they are logged instead.
	 */
	public static void init(final IAppLogger appLogger) {
		RxJavaPlugins.setErrorHandler(ex -> appLogger.logError(TAG, "RxJava undeliverable error", ex));
	}
}
