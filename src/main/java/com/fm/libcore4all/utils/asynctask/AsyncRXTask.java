/*
 * Hands work to RxJava's io scheduler and returns at once. Failures are logged through the logger
 * given to init, so init has to run before any work can fail: both catch paths use that logger.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithThrow;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs work off the calling thread on RxJava's io scheduler.
 */
public class AsyncRXTask {

	private static final String TAG = AsyncRXTask.class.getName();

	/**
	 * Static and volatile, so a logger set by init on one thread is seen by tasks on the io
	 * threads.
	 */
	private static volatile IAppLogger appLogger = null;

	/**
	 * Nothing here returns to the GUI thread, so its scheduler is not kept.
	 */
	public static void init(Scheduler guiScheduler, IAppLogger appLogger) {
		AsyncRXTask.appLogger = appLogger;
	}

	/**
	 * Returns at once; what the work throws is logged.
	 */
	public static void doInBackgroundAsSafe(final RunnableWithThrow runnable) {
		try {
			// The catch inside the task covers errors the work throws on the io thread; the outer
			// catch covers a failure to schedule it.
			Schedulers.io().scheduleDirect(() -> {
				try {
					runnable.run();
				} catch (Throwable ex) {
					getAppLogger().logError(TAG, "doInBackgroundAsSafe", ex);
				}
			});
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "doInBackgroundAsSafe", ex);
		}
	}

	protected static IAppLogger getAppLogger() {
		return appLogger;
	}
}
