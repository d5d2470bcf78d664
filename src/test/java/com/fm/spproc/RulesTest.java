/*
 * Tests rules that the player's jobs depend on, one at a time: a worker thread's start, wake and
 * stop; a fade cancelled midway; the volume per track type; and the error a malformed command
 * returns. The worker and the fader are subclassed here and driven directly, with atomic counters
 * and lists read from the test thread. The last two tests need the running program and its
 * singletons, so they call SpHarness.start first. That call is idempotent, so the order these
 * tests run in does not matter.
 */
package com.fm.spproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fm.core.SoundOptions;
import com.fm.core.enums.SoundVolTrackType;
import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.providers.BaseAudioFader;
import com.fm.providers.SoundCacheProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules the jobs rest on.
 */
public class RulesTest {

	/** A worker built the way CmdExecQueueProvider is, with a period far past the test's waits. */
	private static class Worker extends BaseSwingWorkerProvider {
		/**
		 * Holds the pending events; the worker and the test both lock this same object, so an add
		 * and a clear never interleave.
		 */
		final Model<List<String>> queue = new Model<>(new ArrayList<>());
		/**
		 * Counts the times doWork has run, and is the only thing the test checks to tell passes
		 * apart.
		 */
		final AtomicInteger passes = new AtomicInteger();
		final AtomicLong stampMs = new AtomicLong();

		@Override
		public IAppLogger getAppLogger() {
			return new AppLoggerSystemOut();
		}

		@Override
		public String getCurrThreadNameBeginPart() {
			return "TestWorker";
		}

		@Override
		protected void swingWorkerProc() {
			// Counts down the inherited start latch before the first pass, then loops until
			// needToCancelSwingWorker reports a cancel.
			allThreadsThrustStarted.getObject().countDown();
			while (!needToCancelSwingWorker(swingWorker)) {
				try {
					throwHandledStopThreadExceptionIfNecessary();
					doWork();
					// Waits up to 60000 ms unless woken, so within the test's 2000 ms waits a
					// second pass can only come from wakeUpSwingWorkerMonitor.
					sleepAfterDoWorkIfNeed(queue, swingWorkerMonitor, stampMs, 60000);
				} catch (HandledStopThreadException ex) {
					// A handled stop counts down the interrupt latch and parks on the monitor. The
					// loop itself ends only at the cancel check.
					waiterUntilInterrupted.getObject().countDown();
					sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 60000);
				} catch (Throwable ex) {
					// Any other throwable is reported, and the loop waits 1000 ms before it tries
					// again.
					processErrorAndsleepAfterThrowInMainProcedures(ex, 1000);
				}
			}
		}

		@Override
		protected void doWork() {
			synchronized (queue) {
				queue.getObject().clear();
			}
			// Counted after the clear, so passes == 2 means the event added by the test was taken.
			passes.incrementAndGet();
		}

		Thread thread() {
			return swingWorker;
		}
	}

	@Test
	public void workerStartsWakesOnEventAndStops() throws Exception {
		Worker worker = new Worker();
		worker.startThread();
		Thread thread = worker.thread();
		assertTrue(thread.isAlive());
		assertTrue(thread.getName().startsWith("TestWorker"));
		// The first pass runs right after start, with nothing queued.
		SpHarness.await("first pass", () -> worker.passes.get() == 1, 2000);

		synchronized (worker.queue) {
			worker.queue.getObject().add("event");
		}
		// Without this wake, the 60 s wait would outlast the 2000 ms await below.
		worker.wakeUpSwingWorkerMonitor();
		SpHarness.await("pass for the event", () -> worker.passes.get() == 2, 2000);

		worker.stopThread();
		// The join is bounded, so a worker that never stops fails the test instead of hanging it.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void cancelledFadeStopsWhereItIs() throws Exception {
		List<Float> volumes = new CopyOnWriteArrayList<>();
		AtomicBoolean finished = new AtomicBoolean();
		// The fade runs from 0 to 1; the end callback and onFinished both set finished, so either
		// one firing would fail the test.
		BaseAudioFader fader = new BaseAudioFader(0, 2000, 0f, 1f, audioFader -> finished.set(true)) {
			@Override
			protected IAppLogger getAppLogger() {
				return new AppLoggerSystemOut();
			}

			@Override
			protected float getFromValue() {
				return 0f;
			}

			@Override
			protected float getToValue() {
				return 1f;
			}

			@Override
			protected void setNewVolume(float newValue) {
				volumes.add(newValue);
			}

			@Override
			protected void onFinished() {
				finished.set(true);
			}
		};
		assertTrue(fader.start());
		Thread.sleep(600);
		fader.cancel();
		// The step count and last volume are read right after the cancel. If the count is the same
		// 400 ms later, no step ran after it.
		int steps = volumes.size();
		float last = volumes.get(steps - 1);
		Thread.sleep(400);
		assertEquals(steps, volumes.size());
		assertTrue("midway: " + last, last > 0f && last < 1f);
		assertFalse(finished.get());
		assertFalse(fader.isStarted());
	}

	@Test
	public void volumeByTrackTypeIsItsShareOfTheGeneral() throws Exception {
		SpHarness.start();
		SoundOptions options = new SoundOptions();
		options.setVolumeGeneral(80);
		options.setVolumeOrders(50);
		options.setVolumeAnnounces(25);
		options.setVolumeMainSound(75);
		SoundCacheProvider provider = SoundCacheProvider.getInstance();
		try {
			provider.applyNewSoundOptionsBySpVlcPlayers(options, false);
			// Each track share is taken of the general volume: 80 × 50% = 40, 80 × 25% = 20, 80 ×
			// 75% = 60. A null type gives the general volume itself, 80.
			assertEquals(40f, provider.getSoundVolumeBySoundVolTrackTypeAsSafe(SoundVolTrackType.ORDERS), 0.01);
			assertEquals(20f, provider.getSoundVolumeBySoundVolTrackTypeAsSafe(SoundVolTrackType.ANNOUNCES), 0.01);
			assertEquals(60f, provider.getSoundVolumeBySoundVolTrackTypeAsSafe(SoundVolTrackType.MAIN_SOUND), 0.01);
			assertEquals(80f, provider.getSoundVolumeBySoundVolTrackTypeAsSafe(null), 0.01);
		} finally {
			// The provider is a singleton shared with the other tests, so its defaults are put
			// back even when an assertion fails.
			provider.applyNewSoundOptionsBySpVlcPlayers(SoundOptions.createDefaultInstance(), false);
		}
	}

	@Test
	public void commandWithWrongParamsIsNotDoneWithItsError() throws Exception {
		SpHarness.start();
		// A params value of JSON null for SEEK_MS makes the command fail; its result is at index 0
		// because it is the only command sent.
		JSONObject result = SpHarness.result(SpHarness.cmds(SpHarness.cmd("SEEK_MS", "null")), 0);
		assertEquals("NOT_DONE", result.getString("cmdResult"));
		assertTrue(result.getString("errorWhenCmdResultIsNotDone").contains("NullPointerException"));
	}
}
