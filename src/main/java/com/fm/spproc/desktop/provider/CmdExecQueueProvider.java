/*
 * Runs inter-process player commands one at a time on a background worker thread. Producers hand
 * in commands through addEvent or addEventExt, which append to a shared FIFO list and wake the
 * worker. The worker drains the list with poll and sends each command by type to the VLC audio
 * player, the sound cache provider or application exit. Every command then gets a result, an
 * answer timestamp and its end action in a background thread. One instance is kept in a static
 * holder: getInstance builds it lazily and reset stops it and clears it.
 */
package com.fm.spproc.desktop.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.FadeInCmdParam;
import com.fm.core.FadeOutCmdParam;
import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.InterProcessCmdState;
import com.fm.core.InterProcessCmdStateFtTime;
import com.fm.core.PlayCmdParam;
import com.fm.core.PlayNextUrlCmdParam;
import com.fm.core.SeekMsCmdParam;
import com.fm.core.SetSoundCacheProviderOptsCmdParam;
import com.fm.core.SetSoundMuteCmdParam;
import com.fm.core.SetSoundVolumeCmdParam;
import com.fm.core.enums.InterProcessCommandResult;
import com.fm.core.enums.InterProcessCommandType;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.RunnableAsSafeFtParam;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.JsonUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.providers.SoundCacheProvider;
import com.fm.spproc.core.InterProcessCmdFtResultsFtEndAction;
import com.fm.spproc.core.enums.VolumeChangeSource;
import com.fm.spproc.desktop.components.VlcAudioPlayer;
import com.fm.spproc.start.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class CmdExecQueueProvider extends BaseSwingWorkerProvider {

	private static final String TAG = CmdExecQueueProvider.class.getName();

	public static final String KEY_ANALIZE_PROVIDER_THREAD_NAME = "CmdExecQueueProvider";

	/**
	 * Upper bound in milliseconds (3000 ms) handed to sleepAfterDoWorkIfNeed for the idle wait
	 * between drain cycles.
	 */
	private static final long TIME_WAITING_MILLIS = 3 * 1000;

	/**
	 * Timestamp shared by the worker loop and producers: the worker passes it to
	 * sleepAfterDoWorkIfNeed and addEventExt passes it to waitUntilEnableToAddNewEvents, so adding
	 * events is paced against the worker's drain-then-sleep cycle.
	 */
	private final AtomicLong timeAfterDoWorkBeforeSleepingMs = new AtomicLong(0);

	/**
	 * Pending commands in arrival order. The Model wrapping the list is also the lock for every
	 * read and write of the list.
	 */
	private Model<List<InterProcessCmdFtResultsFtEndAction>> eventQueue = new Model<>(new ArrayList<>());

	/**
	 * Holder for the single instance. The holder object itself is the lock in getInstance and
	 * reset, and only its content is swapped.
	 */
	private static volatile Model<CmdExecQueueProvider> cmdExecQueueProviderModel = new Model<>(null);

	/**
	 * Returns the current instance, creating it under the holder lock if none exists, so
	 * concurrent callers get the same object. The anonymous subclass supplies the logger from
	 * Provider, which returns null until Provider.initWrappers has run.
	 */
	public static CmdExecQueueProvider getInstance() {

		CmdExecQueueProvider result = null;

		synchronized (cmdExecQueueProviderModel) {

			result = cmdExecQueueProviderModel.getObject();

			if (result == null) {

				result = new CmdExecQueueProvider() {

					@Override
					public IAppLogger getAppLogger() {
						return Provider.getAppLogger();
					}

				};

				cmdExecQueueProviderModel.setObject(result);
			}

		}

		return result;
	}

	/**
	 * Stops the current worker thread, if there is one, and empties the holder, so the next
	 * getInstance builds a fresh provider with an empty queue. Returns the stopped instance, or
	 * null if none was set, and must not be called on the visual thread.
	 */
	public static CmdExecQueueProvider reset() throws Throwable {
		ThreadType.checkNoVisualThread();

		CmdExecQueueProvider result = null;

		synchronized (cmdExecQueueProviderModel) {

			result = cmdExecQueueProviderModel.getObject();

			if (result != null) {
				result.stopThread();
			}

			cmdExecQueueProviderModel.setObject(null);
		}

		return result;
	}

	/**
	 * Private, so instances come only from the anonymous subclass in getInstance.
	 */
	private CmdExecQueueProvider() {
	}

	@Override
	public String getCurrThreadNameBeginPart() {
		return KEY_ANALIZE_PROVIDER_THREAD_NAME;
	}

	/**
	 * Worker loop that repeats drain-and-sleep until cancellation is requested. A stop request
	 * counts down the interrupt latch and parks on the monitor for up to 300000 ms (5 minutes).
	 * Any other error is handled with a 5000 ms pause, so the loop survives failing commands.
	 */
	@Override
	protected void swingWorkerProc() {
		boolean exit = false;
		
		// Signals that this worker has started.
		allThreadsThrustStarted.getObject().countDown();

		while (!exit) {
			try {
				exit = needToCancelSwingWorker(swingWorker);
				
				if (!exit) {
					throwHandledStopThreadExceptionIfNecessary();
					
					doWork();
										
					sleepAfterDoWorkIfNeed(eventQueue, swingWorkerMonitor, timeAfterDoWorkBeforeSleepingMs, TIME_WAITING_MILLIS);
				}
			} catch (HandledStopThreadException ex1) {
				waiterUntilInterrupted.getObject().countDown();
				getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");

				this.sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 5 * 60 * 1000);
			} catch (Throwable ex) {
				this.processErrorAndsleepAfterThrowInMainProcedures(ex, 5 * 1000);
			}
		}
	}

	@Override
	protected void doWork() throws Throwable {
		throwHandledStopThreadExceptionIfNecessary();
		
		boolean exit = false;

		InterProcessCmdFtResultsFtEndAction event = null;

		// Drains the queue until it is empty or the worker is cancelled. The stop checks before
		// taking and after running a command let a stop request take effect between commands, so
		// a taken command is always run.
		do {
			throwHandledStopThreadExceptionIfNecessary();

			event = poll();			
			
			processNextEventWithNullCheck(event);			
			
			throwHandledStopThreadExceptionIfNecessary();
	
			if ((event == null) || this.needToCancelSwingWorker(swingWorker)) {
				exit = true;
			}

		} while (!exit);
	}

	/**
	 * A null event means poll found the queue empty, so nothing is run.
	 */
	protected void processNextEventWithNullCheck(InterProcessCmdFtResultsFtEndAction event) throws Throwable {
		if (event != null) {
			executeOneCommandAsSafe(event);
		}
	}

	/**
	 * Sends one command to its handler by command type. Each branch casts getCmdParams to the
	 * parameter class of that type, so a mismatched or null parameter throws, and
	 * executeOneCommandAsSafe records that as NOT_DONE. A null command does nothing.
	 */
	protected void executeOneCommand(InterProcessCmdFtResults command) throws Throwable {
		ThreadType.checkNoVisualThread();
		
		if (command != null) {
			addCmdFtParamsDescr(command);
		
			// Exits the whole application, so later queued commands are not run.
			if (command.getCommandType() == InterProcessCommandType.LETS_DIE) {
				getAppLogger().info(TAG, "The application will be closed");
				Main.exitByApplication();
			} else if (command.getCommandType() == InterProcessCommandType.PREPARE_NEXT_TRACK_FT_PAUSE) {				
				final PlayNextUrlCmdParam param = (PlayNextUrlCmdParam) command.getCmdParams();
				
				getVLCAudioPlayer().prepareNextTrackFtPause(
						param.getPrepareParams(), 
						param.getVolumeFrom0To1(), 
						param.isStreamingMode(), 
						param.getStreamOptions());
			} else if (command.getCommandType() == InterProcessCommandType.PLAY) {			
				final PlayCmdParam param = (PlayCmdParam) command.getCmdParams();				
				getVLCAudioPlayer().playPlayer(param);
			} else if (command.getCommandType() == InterProcessCommandType.PAUSE) {
				getVLCAudioPlayer().pausePlayer();
			} else if (command.getCommandType() == InterProcessCommandType.STOP) {
				getVLCAudioPlayer().stopPlayer();
			} else if (command.getCommandType() == InterProcessCommandType.SET_SOUND_VOLUME) {			
				final SetSoundVolumeCmdParam param = (SetSoundVolumeCmdParam) command.getCmdParams();				
				getVLCAudioPlayer().setVolume(param.getSoundVolumeFrom0to1(), VolumeChangeSource.CmdExecQueueProvider_SET_SOUND_VOLUME);				
			} else if (command.getCommandType() == InterProcessCommandType.SEEK_MS) {				
				final SeekMsCmdParam param = (SeekMsCmdParam) command.getCmdParams();				
				getVLCAudioPlayer().seek(param.getPositionMs());				
			} else if (command.getCommandType() == InterProcessCommandType.SET_MUTE) {				
				final SetSoundMuteCmdParam param = (SetSoundMuteCmdParam) command.getCmdParams();				
				getVLCAudioPlayer().setMute(param.isMute());				
			} else if (command.getCommandType() == InterProcessCommandType.FADE_IN) {				
				final FadeInCmdParam param = (FadeInCmdParam) command.getCmdParams();				
				getVLCAudioPlayer().fadeInProc(param, VolumeChangeSource.CmdExecQueueProvider_fadeIn);								
			} else if (command.getCommandType() == InterProcessCommandType.FADE_OUT) {				
				final FadeOutCmdParam param = (FadeOutCmdParam) command.getCmdParams();				
				getVLCAudioPlayer().fadeOutProc(param, VolumeChangeSource.CmdExecQueueProvider_fadeOut);				 
			} else if (command.getCommandType() == InterProcessCommandType.SET_SOUND_CACHE_PROVIDER_OPTS) {				
				final SetSoundCacheProviderOptsCmdParam param = (SetSoundCacheProviderOptsCmdParam) command.getCmdParams();				
				getSoundCacheProvider().applyNewSoundOptionsBySpVlcPlayers(param.getSoundOptions(), true);				
			} else if (command.getCommandType() == InterProcessCommandType.SET_SOUND_CACHE_PROVIDER_OPTS_WO_SOUND_UPDATING) {				
				final SetSoundCacheProviderOptsCmdParam param = (SetSoundCacheProviderOptsCmdParam) command.getCmdParams();				
				getSoundCacheProvider().applyNewSoundOptionsBySpVlcPlayers(param.getSoundOptions(), false);				 
			} else if (command.getCommandType() == InterProcessCommandType.CANCEL_FADE_ANIMATORS) {				
				getVLCAudioPlayer().cancelFadeAnimators();				
			} else if (command.getCommandType() == InterProcessCommandType.GET_CURRENT_STATE) {


			}
		}

	}	
	
	protected SoundCacheProvider getSoundCacheProvider() {
		return  SoundCacheProvider.getInstance();
	}

	protected JsonUtils getJsonUtils() {
		return JsonUtils.getInstance();
	}

	protected ObjectMapper getJacksonMapper() {
		return Provider.getAppWrapper().getJacksonMapper();
	}

	/**
	 * Builds a description such as "InterProcessCommandType.PLAY. params:\n" followed by the
	 * params as JSON, or "PARAM IS NULL". Any error during conversion is logged and swallowed, so
	 * it never blocks execution.
	 */
	protected void addCmdFtParamsDescr(InterProcessCmdFtResults command) {
		try {
			if(command != null) {
				
				Object param = command.getCmdParams();
				
				String message = "InterProcessCommandType." + command.getCommandType() + ". params:\n";
				
				if(param != null) {
					message += getJsonUtils().convertToJsonObject(getJacksonMapper(), param);
				} else {
					message += "PARAM IS NULL";
				}				
			}
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
		
	}

	protected VlcAudioPlayer getVLCAudioPlayer() {
		return VlcAudioPlayer.getInstance();
	}

	/**
	 * Runs the wrapped command and always completes it. On success the result is DONE; on any
	 * throwable it is NOT_DONE and the error text is stored.
	 */
	protected void executeOneCommandAsSafe(final InterProcessCmdFtResultsFtEndAction cmdWrapper) throws Throwable {
		ThreadType.checkNoVisualThread();
		
		final InterProcessCmdFtResults command = cmdWrapper.getOneCmd();
		
		try {			
			executeOneCommand(command);
			command.setCmdResult(InterProcessCommandResult.DONE);
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
			command.setCmdResult(InterProcessCommandResult.NOT_DONE);
			command.setErrorWhenCmdResultIsNotDone(getConvertUtils().convertThrowableToString(ex));
		} finally {
			// Runs in finally so every taken command is stamped ANSWER_GOT with the current time,
			// whether it succeeded or failed.
			InterProcessCmdStateFtTime cmdStateFtTime = new InterProcessCmdStateFtTime(
					InterProcessCmdState.ANSWER_GOT, System.currentTimeMillis());

			command.setCmdStateFtTime(cmdStateFtTime);
			
			cmdWrapper.setOneCmd(command);
			// The end action gets the updated command in a background thread, so a slow callback
			// does not hold up the queue.
			RunnableAsSafeFtParam.execAnyActionInBackThread(cmdWrapper.getAfterEndAction(), command);
		}
	}

	protected ConvertUtils getConvertUtils() {
		return ConvertUtils.getInstance();
	}		

	/**
	 * Appends a batch of wrapped commands, keeping their order, after waiting on the shared
	 * timestamp, then wakes the worker so it does not wait out its sleep. Failures are logged, not
	 * thrown, so callers never see an exception.
	 */
	public void addEventExt(List<InterProcessCmdFtResultsFtEndAction> wakeUpEvents) {
		try {
			ThreadType.checkNoVisualThread();
			
			waitUntilEnableToAddNewEvents(timeAfterDoWorkBeforeSleepingMs);
			
			synchronized (eventQueue) {
				eventQueue.getObject().addAll(wakeUpEvents);				
			}

			wakeUpSwingWorkerMonitor();
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}
	
	/**
	 * Wraps plain commands with a null end action and queues them through addEventExt.
	 */
	public void addEvent(List<InterProcessCmdFtResults> commands) {
		try {			
			ThreadType.checkNoVisualThread();
			
			List<InterProcessCmdFtResultsFtEndAction> wakeUpEvents = InterProcessCmdFtResultsFtEndAction.convertByInterProcessCmdFtResults(commands, null);
			
			addEventExt(wakeUpEvents);
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}
	

	/**
	 * Removes and returns the head of the queue, or null when it is empty. The size is read before
	 * and after removal and passed to throwIfSizesIsEquals; an exception there reaches the worker
	 * loop's error handling.
	 */
	protected InterProcessCmdFtResultsFtEndAction poll() throws Throwable {
		InterProcessCmdFtResultsFtEndAction event = null;

		synchronized (eventQueue) {
			List<InterProcessCmdFtResultsFtEndAction> events = eventQueue.getObject();

			if (!CollectionUtilsFm.isEmpty(events)) {

				int size1 = events.size();

				event = events.get(0);
				events.remove(0);

				int size2 = events.size();

				AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
			}

		}

		return event;
	}

}
