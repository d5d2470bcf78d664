/*
 * Wraps a one-argument action so it runs on a shared background thread and any throwable ends up
 * in the logger. execAnyActionInBackThread queues runAsSafe, which calls the action and catches
 * everything it throws.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

import io.reactivex.schedulers.Schedulers;

/**
 * An action with one parameter whose errors are logged instead of thrown.
 */
public class RunnableAsSafeFtParam<T> {

	private static final String TAG = RunnableAsSafeFtParam.class.getName();

	private final IAppLogger appLogger;

	private final RunnableWithParam<T> action;

	public RunnableAsSafeFtParam(IAppLogger appLogger, RunnableWithParam<T> action) {
		this.appLogger = appLogger;
		this.action = action;
	}

	/**
	 * A null action does nothing. Actions run one after another on RxJava's single thread, so
	 * two actions that fill the same list never run at once.
	 */
	public static <T> void execAnyActionInBackThread(final RunnableAsSafeFtParam<T> runnable, final T param) {
		if (runnable != null) {
			// scheduleDirect returns at once. The param is captured now, and the action runs later
			// on the single scheduler's thread.
			Schedulers.single().scheduleDirect(() -> runnable.runAsSafe(param));
		}
	}

	protected void runAsSafe(T param) {
		try {
			if (action != null) {
				action.run(param);
			}
		} catch (Throwable ex) {
			// Catching Throwable means no error leaves the action, so none reaches the scheduler.
			getAppLogger().logError(TAG, "", ex);
		}
	}

	protected IAppLogger getAppLogger() {
		return appLogger;
	}
}
