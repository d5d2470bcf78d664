/*
 * Wraps blocking waits so callers need not catch InterruptedException. Both waits end early on an
 * interrupt and set the thread's interrupt flag again, so later code on that thread can still see
 * it. One shared instance comes from getInstance.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.Model;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

	private static final String TAG = ThreadUtils.class.getName();

	private static volatile Model<ThreadUtils> threadUtilsModel = new Model<>(null);

	public static ThreadUtils getInstance() {
		ThreadUtils result = null;
		synchronized (threadUtilsModel) {
			result = threadUtilsModel.getObject();
			if (result == null) {
				result = new ThreadUtils();
				threadUtilsModel.setObject(result);
			}
		}
		return result;
	}

	protected ThreadUtils() {
	}

	/**
	 * An interrupt ends the sleep early and is kept set on the thread.
	 */
	public void safeSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			// Catching InterruptedException clears the flag; setting it again keeps the interrupt
			// visible to the caller's own loop checks.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns when the latch is down or maxWaitMs has passed, whichever comes first.
	 */
	public void awaitFtCicleAndMaxWaitTime(CountDownLatch latch, int maxWaitMs) {
		try {
			// await's boolean result is not passed on, so the caller cannot tell whether the latch
			// reached zero or the time ran out.
			latch.await(maxWaitMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
