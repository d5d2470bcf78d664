/*
 * Lets blocking code throw at once when called on the UI thread, once init has supplied the
 * platform's VisualUtils.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.VisualUtils;

/**
 * Guards blocking work against running on the visual thread.
 */
public class ThreadType {

	private static final String TAG = ThreadType.class.getName();

	private static volatile VisualUtils visualUtils = null;

	public static void init(VisualUtils visualUtils) {
		ThreadType.visualUtils = visualUtils;
	}

	/**
	 * Does nothing before init, since no visual thread is known then.
	 */
	public static void checkNoVisualThread() {
		// Read into a local once, so a concurrent init cannot change the object between the null
		// check and its use.
		final VisualUtils utils = visualUtils;

		if (utils != null) {
			boolean visualThread;

			// On Android the thread ids are compared; elsewhere the JavaFX application-thread
			// check is asked directly.
			if (utils.isAndroid()) {
				visualThread = Thread.currentThread().getId() == utils.getVisualThreadIdForAndroidAsSafe();
			} else {
				visualThread = utils.isFxApplicationThreadForWindowsAsSafe();
			}

			if (visualThread) {
				throw new IllegalStateException("Called on the visual thread: " + Thread.currentThread().getName());
			}
		}
	}
}
