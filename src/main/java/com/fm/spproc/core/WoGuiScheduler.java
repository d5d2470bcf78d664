/*
 * Gives one process-wide RxJava Scheduler backed by a single-thread executor, created on the first
 * request under the holder's lock. Work posted to it runs in order on that one thread, so code
 * written for a GUI thread still runs one task at a time.
 */
package com.fm.spproc.core;

import com.fm.libcore4all.core.Model;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;

/**
 * This process has no window, so one named thread stands for the GUI thread: what the code would
 * post to the GUI thread runs there, one task at a time, in order.
 */
public class WoGuiScheduler {

	private static final String TAG = WoGuiScheduler.class.getName();

	private static final String THREAD_NAME = "WoGuiThread";

	private static final Model<Scheduler> schedulerModel = new Model<>(null);

	public static Scheduler getInstance() {
		Scheduler result = null;
		synchronized (schedulerModel) {
			result = schedulerModel.getObject();
			if (result == null) {
				// A daemon thread, so it never keeps the process from exiting.
				result = Schedulers.from(Executors.newSingleThreadExecutor(runnable -> {
					Thread thread = new Thread(runnable, THREAD_NAME);
					thread.setDaemon(true);
					return thread;
				}));
				schedulerModel.setObject(result);
			}
		}
		return result;
	}

	private WoGuiScheduler() {
	}
}
