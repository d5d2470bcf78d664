/*
 * Runs volume fades on one shared scheduled thread: start schedules stepAsSafe every STEP_MS after
 * the delay, and each step computes a value on a straight line between the subclass's from and to
 * values and passes it to setNewVolume. start, cancel, the queries and each step all take one
 * lock, so a step never runs while a cancel is half done. A fader can be started again once it has
 * finished or been cancelled. onFinished and the listener run after the lock is released.
 */
package com.fm.providers;

import com.fm.core.interfaces.AudioFaderListener;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Moves a volume from getFromValue() to getToValue() over a duration, after a delay, in steps of
 * STEP_MS. Both ends are asked for at every step, so a change of them (e.g. new sound options)
 * shows at once. Each value is clamped to min..max; the last step sets the target itself.
 */
public abstract class BaseAudioFader {

	private static final String TAG = BaseAudioFader.class.getName();

	private static final long STEP_MS = 50;

	/**
	 * One daemon thread steps all faders: a step only sets a volume, and the thread must not keep
	 * the process alive.
	 */
	private static final ScheduledExecutorService stepExecutor = Executors.newSingleThreadScheduledExecutor(
			runnable -> {
				Thread thread = new Thread(runnable, "BaseAudioFader");
				thread.setDaemon(true);
				return thread;
			});

	private final long delayMs;
	private final long durationMs;
	private final float minValue;
	private final float maxValue;
	private final AudioFaderListener listener;

	/**
	 * Guards the fields below. A step runs under it too, so once cancel() returns no step follows.
	 */
	private final Object lock = new Object();
	private ScheduledFuture<?> stepsFuture = null;
	private boolean started = false;
	private boolean changingVal = false;
	private long firstStepTimeMs = -1;

	public BaseAudioFader(long delayMs, long durationMs, float minValue, float maxValue, AudioFaderListener listener) {
		// A negative delay becomes 0, so the first step comes at once.
		this.delayMs = Math.max(0, delayMs);
		// Not clamped: zero or a negative value makes the first step the last one, which sets the
		// target at once.
		this.durationMs = durationMs;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.listener = listener;
	}

	/**
	 * False when it is already running.
	 */
	public boolean start() {
		synchronized (lock) {
			if (started) {
				return false;
			}
			started = true;
			// Reset so that a restarted fade measures time from its own first step.
			firstStepTimeMs = -1;
			// At a fixed rate a late step shortens the gap to the next one, but each value comes
			// from elapsed time, so the curve stays right.
			stepsFuture = stepExecutor.scheduleAtFixedRate(this::stepAsSafe, delayMs, STEP_MS, TimeUnit.MILLISECONDS);
		}
		return true;
	}

	/**
	 * Leaves the volume where the last step put it; onFinished is not called.
	 */
	public void cancel() {
		synchronized (lock) {
			stopSteps();
		}
	}

	/**
	 * True from start() until the fade ends or is cancelled.
	 */
	public boolean isStarted() {
		synchronized (lock) {
			return started;
		}
	}

	/**
	 * False only while the steps are changing the volume; true before start, during the delay and
	 * after the end.
	 */
	public boolean isNotInChangingValProgress() {
		synchronized (lock) {
			return !changingVal;
		}
	}

	private void stepAsSafe() {
		boolean finished = false;
		try {
			synchronized (lock) {
				// A step that was already queued when cancel ran sees started false and does
				// nothing.
				if (!started) {
					return;
				}
				long nowMs = System.currentTimeMillis();
				// The clock starts at the first step, not at start(), so the delay is not counted
				// as part of the fade.
				if (firstStepTimeMs < 0) {
					firstStepTimeMs = nowMs;
					changingVal = true;
				}
				long elapsedMs = nowMs - firstStepTimeMs;
				float toValue = getToValue();
				float value = toValue;
				if (durationMs <= 0 || elapsedMs >= durationMs) {
					finished = true;
				} else {
					float fromValue = getFromValue();
					// E.g. a fade from 0 to 0.8 over 1000 ms gives 0.2 at 250 ms.
					value = fromValue + (toValue - fromValue) * elapsedMs / durationMs;
				}
				// Clamped here, so ends that lie outside min..max never reach setNewVolume.
				setNewVolume(Math.max(minValue, Math.min(maxValue, value)));
				if (finished) {
					// Cancels the schedule from inside its own run; cancel(false) lets this run
					// finish.
					stopSteps();
				}
			}
			// Called after the lock is released, so threads calling isStarted or cancel are not
			// held up while the callbacks run.
			if (finished) {
				onFinished();
				if (listener != null) {
					listener.onFinished(this);
				}
			}
		} catch (Throwable ex) {
			// A failing step would fail at every step, so the fade stops here.
			synchronized (lock) {
				stopSteps();
			}
			getAppLogger().logError(TAG, "", ex);
		}
	}

	private void stopSteps() {
		started = false;
		changingVal = false;
		if (stepsFuture != null) {
			// false does not interrupt a running step; that step either has already passed its
			// started check or will see started false.
			stepsFuture.cancel(false);
			stepsFuture = null;
		}
	}

	protected abstract IAppLogger getAppLogger();

	protected abstract float getFromValue();

	protected abstract float getToValue();

	protected abstract void setNewVolume(float newValue);

	/**
	 * Called on the fader's thread after the last step.
	 */
	protected abstract void onFinished();
}
