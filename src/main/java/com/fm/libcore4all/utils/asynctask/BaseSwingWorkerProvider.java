/*
 * Base for a provider that runs its work on one daemon worker thread that other threads can wake,
 * be throttled by and stop. startThread creates the thread and waits on allThreadsThrustStarted;
 * the subclass loop alternates doWork with the sleep helpers, which all wait on
 * swingWorkerMonitor. The shared state is stopRequested, cancelRequested and wakeUpPending:
 * producers set wakeUpPending through wakeUpSwingWorkerMonitor, and stopThread sets the two
 * request flags in that order. Every wait goes through waitOnMonitor, which checks its condition
 * again after each wake-up.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * The base of a provider that does its work on one named worker thread. The subclass's
 * swingWorkerProc loops until needToCancelSwingWorker is true: it calls doWork, then waits on
 * swingWorkerMonitor until an added event wakes it or its period is over.
 *
 * Stopping is a hand-shake: stopThread makes throwHandledStopThreadExceptionIfNecessary throw,
 * the worker counts waiterUntilInterrupted down and parks in
 * sleepMonitorForHandledStopThreadExceptionAsSafe, then stopThread cancels the worker, which
 * ends its loop.
 */
public abstract class BaseSwingWorkerProvider {

	private static final String TAG = BaseSwingWorkerProvider.class.getName();

	/**
	 * How long producers hold back after the worker found events left over from its work.
	 */
	private static final long MIN_DELAY_AFTER_BUSY_WORKER_MS = 150;

	private static final int MAX_WAIT_THREAD_START_MS = 5 * 1000;

	private static final int MAX_WAIT_STOP_ACK_MS = 10 * 1000;

	/**
	 * Shared by all subclasses, so every worker thread started in the process gets its own suffix,
	 * e.g. the second one made by any provider ends in _2.
	 */
	private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

	/**
	 * Assigned only in startThread and never cleared in this class, so an instance starts at most
	 * one thread, even after that thread has ended.
	 */
	protected volatile Thread swingWorker = null;

	protected final Object swingWorkerMonitor = new Object();

	/**
	 * startThread waits on this latch of count 1. This class never counts it down, so unless the
	 * subclass does, the start wait lasts the full MAX_WAIT_THREAD_START_MS.
	 */
	protected final Model<CountDownLatch> allThreadsThrustStarted = new Model<>(new CountDownLatch(1));

	/**
	 * stopThread waits on this latch for the worker's acknowledgement of a stop; as with the start
	 * latch, the count-down happens outside this class.
	 */
	protected final Model<CountDownLatch> waiterUntilInterrupted = new Model<>(new CountDownLatch(1));

	/**
	 * Set only by stopThread and never reset, so a stopped provider stays stopped.
	 */
	private volatile boolean stopRequested = false;

	/**
	 * Set by stopThread after the acknowledgement or its timeout; it ends needToCancelSwingWorker
	 * and the parking wait.
	 */
	private volatile boolean cancelRequested = false;

	/**
	 * Set with the notify, under the monitor lock, so a wake-up given while the worker is not
	 * yet waiting still ends its next wait.
	 */
	private volatile boolean wakeUpPending = false;

	public abstract IAppLogger getAppLogger();

	public abstract String getCurrThreadNameBeginPart();

	protected abstract void swingWorkerProc();

	protected abstract void doWork() throws Throwable;

	/**
	 * Starts the worker once; returns when it is running (or after MAX_WAIT_THREAD_START_MS).
	 */
	public synchronized void startThread() {
		if (swingWorker == null) {
			Thread thread = new Thread(this::swingWorkerProcAsSafe,
					getCurrThreadNameBeginPart() + "_" + THREAD_COUNTER.incrementAndGet());
			// Daemon, so the worker never keeps the JVM alive at exit.
			thread.setDaemon(true);
			// Assigned before start, so the worker's own code already sees swingWorker set.
			swingWorker = thread;
			thread.start();

			// This runs while holding the provider's lock, so a concurrent stopThread waits until
			// the start wait is over.
			getThreadUtils().awaitFtCicleAndMaxWaitTime(allThreadsThrustStarted.getObject(), MAX_WAIT_THREAD_START_MS);
		}
	}

	/**
	 * Asks the worker to stop, waits (bounded) for its acknowledgement, then cancels it so its
	 * loop ends. The worker is cancelled even when it does not answer in time, so it ends once
	 * its current call returns.
	 */
	public synchronized void stopThread() {
		// Read once, so all the checks below use the same thread.
		final Thread worker = swingWorker;

		stopRequested = true;
		// Wakes a worker that sleeps in sleepMonitor, so it reaches the stop check without waiting
		// out its period.
		wakeUpSwingWorkerMonitor();

		// The wait is skipped when the worker itself calls stopThread, e.g. from doWork: it cannot
		// count the latch down while blocked here and would sit out the full 10 s.
		if ((worker != null) && worker.isAlive() && (worker != Thread.currentThread())) {
			getThreadUtils().awaitFtCicleAndMaxWaitTime(waiterUntilInterrupted.getObject(), MAX_WAIT_STOP_ACK_MS);
		}

		// Set after the wait even when the wait timed out; the wake-up that follows ends the
		// parking wait in sleepMonitorForHandledStopThreadExceptionAsSafe.
		cancelRequested = true;
		wakeUpSwingWorkerMonitor();
	}

	private void swingWorkerProcAsSafe() {
		try {
			swingWorkerProc();
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, getCurrThreadNameBeginPart() + ": the worker ended by an error", ex);
		}
	}

	protected boolean needToCancelSwingWorker(Thread worker) {
		// A null worker counts as cancelled, e.g. when this is checked before startThread has run.
		return cancelRequested || (worker == null);
	}

	protected void throwHandledStopThreadExceptionIfNecessary() throws HandledStopThreadException {
		if (stopRequested) {
			throw new HandledStopThreadException(getCurrThreadNameBeginPart() + ": the stop is requested");
		}
	}

	public void wakeUpSwingWorkerMonitor() {
		synchronized (swingWorkerMonitor) {
			// Set under the same lock as the notify, so it cannot slip in between a waiter's
			// condition check and its wait.
			wakeUpPending = true;
			swingWorkerMonitor.notifyAll();
		}
	}

	/**
	 * Waits up to ms; a wake-up (also one given during the last doWork), a stop or a cancel ends
	 * the wait early.
	 */
	protected void sleepMonitor(Object monitor, long ms) throws InterruptedException {
		synchronized (monitor) {
			// The wait goes on only while nothing asks for attention; any of the three flags ends
			// it at once, even when the flag was set before the wait began.
			waitOnMonitor(monitor, ms, () -> !wakeUpPending && !stopRequested && !cancelRequested);
			// Cleared after the wait, so the wake-up that ended this wait is used up and does not
			// end the next one.
			wakeUpPending = false;
		}
	}

	/**
	 * Skips the wait when events came into the queue during the work, and then stamps the time
	 * that waitUntilEnableToAddNewEvents measures from. Otherwise waits like sleepMonitor. The
	 * queue is read under the monitor lock, and producers wake the monitor under it after adding,
	 * so an event added after this check always ends the wait.
	 */
	protected void sleepAfterDoWorkIfNeed(Model<? extends Collection<?>> queueModel, Object monitor,
			AtomicLong timeAfterDoWorkBeforeSleepingMs, long ms) throws InterruptedException {
		synchronized (monitor) {
			// Wake-ups so far belong to events doWork has taken or that are in the queue now.
			wakeUpPending = false;

			int size = 0;
			// The queue lock is taken inside the monitor lock; any code that needs both has to
			// take them in this same order, monitor first.
			synchronized (queueModel) {
				size = queueModel.getObject().size();
			}

			if (size > 0) {
				// Stamps the current time so producers calling waitUntilEnableToAddNewEvents hold
				// back, e.g. a stamp at t makes them wait until t+150 ms.
				timeAfterDoWorkBeforeSleepingMs.set(System.currentTimeMillis());
			} else {
				waitOnMonitor(monitor, ms, () -> !wakeUpPending && !stopRequested && !cancelRequested);
				wakeUpPending = false;
			}
		}
	}

	/**
	 * Holds a producer back until MIN_DELAY_AFTER_BUSY_WORKER_MS after the worker's last stamp,
	 * so a busy worker gets through its queue before more comes in.
	 */
	protected void waitUntilEnableToAddNewEvents(AtomicLong timeAfterDoWorkBeforeSleepingMs) throws InterruptedException {
		long leftMs = 0;
		// Recomputed on every pass because the worker may stamp again while a producer sleeps,
		// e.g. stamp 1000 and now 1100 leave 50 ms. An old stamp gives a value of 0 or less and no
		// wait at all.
		while ((leftMs = timeAfterDoWorkBeforeSleepingMs.get() + MIN_DELAY_AFTER_BUSY_WORKER_MS - System.currentTimeMillis()) > 0) {
			Thread.sleep(leftMs);
		}
	}

	/**
	 * The worker parks here after acknowledging a stop, until stopThread cancels it.
	 */
	protected void sleepMonitorForHandledStopThreadExceptionAsSafe(Object monitor, long ms) {
		try {
			synchronized (monitor) {
				// Only a cancel or the time limit ends this wait; a stop or a wake-up does not,
				// since the stop has already been acknowledged.
				waitOnMonitor(monitor, ms, () -> !cancelRequested);
			}
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}

	/**
	 * Logs the error, then waits ms so a failing doWork does not spin; a stop or a cancel ends
	 * the wait early.
	 */
	protected void processErrorAndsleepAfterThrowInMainProcedures(Throwable error, long ms) {
		try {
			getAppLogger().logError(TAG, getCurrThreadNameBeginPart(), error);

			synchronized (swingWorkerMonitor) {
				// Wake-ups do not end this wait, so a stream of new events cannot turn a failing
				// doWork into a tight loop.
				waitOnMonitor(swingWorkerMonitor, ms, () -> !stopRequested && !cancelRequested);
			}
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}

	/**
	 * Must be called holding the monitor's lock. Waits until keepWaiting is false or ms is over.
	 */
	private void waitOnMonitor(Object monitor, long ms, BooleanSupplier keepWaiting) throws InterruptedException {
		// The deadline uses nanoTime, so clock changes neither stretch nor cut the wait, and a
		// spurious wake-up resumes with only the time that is left.
		final long endNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
		long leftMs = ms;
		while ((leftMs > 0) && keepWaiting.getAsBoolean()) {
			monitor.wait(leftMs);
			// Truncated to whole ms: less than 1 ms left gives 0 and ends the loop. This also
			// keeps wait from ever getting 0, which would mean waiting forever; ms of 0 skips the
			// wait entirely.
			leftMs = TimeUnit.NANOSECONDS.toMillis(endNs - System.nanoTime());
		}
	}

	protected ThreadUtils getThreadUtils() {
		// A subclass can override this to supply its own waits.
		return ThreadUtils.getInstance();
	}
}
