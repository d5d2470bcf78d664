/*
 * Sends player state to a server over HTTP POST and turns each reply into commands for
 * CmdExecQueueProvider. A worker thread drains queued state descriptions, then sleeps up to 9000
 * ms or until addEvent wakes it. Each drain also ends with one extra request carrying a clone of
 * the current player state. Requests are only sent while the client web server is non-null,
 * started and alive. One instance is kept in a static holder with getInstance and reset, as in the
 * command queue provider.
 */
package com.fm.spproc.desktop.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.PlayerProcessOptions;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.HttpUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;
import com.fm.spproc.desktop.components.VlcAudioPlayer;
import com.fm.spproc.start.Main;

import java.util.ArrayList;
import java.util.List;

public abstract class CmdsExchangeQueueProvider extends BaseSwingWorkerProvider {

	private static final String TAG = CmdsExchangeQueueProvider.class.getName();

	public static final String KEY_ANALIZE_PROVIDER_THREAD_NAME = "CommandsExchangeQueueProvider";

	/**
	 * Sleep bound between drain cycles (9000 ms), so the server is also polled on this interval
	 * even when nothing is queued.
	 */
	private static final long TIME_WAITING_MILLIS = 9 * 1000;

	/**
	 * Pending state descriptions in arrival order. The Model wrapping the list is the lock for all
	 * access to it.
	 */
	private volatile Model<ArrayList<PlayerProcessStateDescr>> eventQueue = new Model<>(new ArrayList<>());

	private static volatile Model<CmdsExchangeQueueProvider> commandsExchangeQueueProviderModel = new Model<>(null);

	public static CmdsExchangeQueueProvider getInstance() {

		CmdsExchangeQueueProvider result = null;

		synchronized (commandsExchangeQueueProviderModel) {

			result = commandsExchangeQueueProviderModel.getObject();

			if (result == null) {

				result = new CmdsExchangeQueueProvider() {

					@Override
					public IAppLogger getAppLogger() {
						return Provider.getAppLogger();
					}

				};

				commandsExchangeQueueProviderModel.setObject(result);
			}

		}

		return result;
	}

	public static CmdsExchangeQueueProvider reset() throws Throwable {
		ThreadType.checkNoVisualThread();

		CmdsExchangeQueueProvider result = null;

		synchronized (commandsExchangeQueueProviderModel) {

			result = commandsExchangeQueueProviderModel.getObject();

			if (result != null) {
				result.stopThread();
			}

			commandsExchangeQueueProviderModel.setObject(null);
		}

		return result;
	}

	private CmdsExchangeQueueProvider() {
	}

	@Override
	public String getCurrThreadNameBeginPart() {
		return KEY_ANALIZE_PROVIDER_THREAD_NAME;
	}

	/**
	 * Same loop as the command queue worker, except that it sleeps a fixed TIME_WAITING_MILLIS on
	 * the monitor after each drain, with a stop check before the sleep.
	 */
	@Override
	protected void swingWorkerProc() {
		boolean exit = false;

		allThreadsThrustStarted.getObject().countDown();

		while (!exit) {
			try {
				exit = needToCancelSwingWorker(swingWorker);

				if (!exit) {

					throwHandledStopThreadExceptionIfNecessary();
					doWork();
					throwHandledStopThreadExceptionIfNecessary();
					sleepMonitor(swingWorkerMonitor, TIME_WAITING_MILLIS);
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

		PlayerProcessStateDescr event = null;

		// The final null poll still sends a request. For example, with two queued descriptions
		// this loop sends three POSTs: the two descriptions, then the cloned current state, and
		// then it exits.
		do {
			event = poll();
			throwHandledStopThreadExceptionIfNecessary();

			processNextEventWithNullCheck(event);

			throwHandledStopThreadExceptionIfNecessary();

			if ((event == null) || this.needToCancelSwingWorker(swingWorker)) {
				exit = true;
			}

		} while (!exit);
	}

	/**
	 * Passes null on to the send as well; sendOneRequestProc turns null into the current player
	 * state.
	 */
	protected void processNextEventWithNullCheck(PlayerProcessStateDescr playerProcessState) {
		sendOneRequestProcAsSafe(playerProcessState);
	}

	/**
	 * Serializes the state to JSON and POSTs it to the configured URL, with a timeout taken from
	 * the player options and 5000 passed alongside them. The reply is parsed into commands, and
	 * any non-empty result is queued on CmdExecQueueProvider.
	 */
	protected void sendOneRequestProc(PlayerProcessStateDescr playerProcessStateDescr) throws Throwable {
		ThreadType.checkNoVisualThread();

		if (playerProcessStateDescr == null) {
			playerProcessStateDescr =

					getVLCAudioPlayer().getPlayerProcessStateDescrCloned();
		}

		final List<InterProcessCmdFtResults> commandsWithAnswers = null;
		playerProcessStateDescr.setCommandsFtResults(commandsWithAnswers);

		final JSONObject jsonObject = playerProcessStateDescr.convertToJsonObjectAsSafe(getAppLogger(),
				Provider.getAppWrapper().getJacksonMapper());

		int timeoutConnectionWithServer = PlayerProcessOptions
				.getClientServerTimeoutConnection(getPlayerProcessOptions(), 5000);
		
		final JSONObject answer = HttpUtils.getInstance().sendPOST(getAppLogger(), jsonObject.toString(),
				Main.getMain().getPlayerProcessOptions().getFullPostUrl(), timeoutConnectionWithServer);

		final List<InterProcessCmdFtResults> commands = InterProcessCmdFtResults
				.convertJsonObjectToCommands(getJacksonMapper(), answer);

		addAnswerToLogIfNeed(getAppLogger(), "answer by server", answer, commands);

		if (!CollectionUtilsFm.isEmpty(commands)) {
			getCmdExecQueueProvider().addEvent(commands);
		}

		playerProcessStateDescr.clearOutDatedCommands();
	}

	protected PlayerProcessOptions getPlayerProcessOptions() {
		return Main.getMain().getPlayerProcessOptions();
	}

	/**
	 * Only builds a message when the reply is non-null and yielded commands: the JSON text, then
	 * the collected command types.
	 */
	public static void addAnswerToLogIfNeed(IAppLogger appLogger, String descriptionOfJsonObject, JSONObject jsonObject,
			List<InterProcessCmdFtResults> parsedCommands) throws Throwable {
		ThreadType.checkNoVisualThread();

		if (jsonObject != null) {
			if (!CollectionUtilsFm.isEmpty(parsedCommands)) {
				String message = descriptionOfJsonObject + ": " + jsonObject;
				message += "\n parsed commands by jsonObject:";

				StringBuilder sb = InterProcessCmdFtResults.collectCmdTypesToDebug(parsedCommands);

				message += "\n" + sb;
			}
		}
	}

	protected ObjectMapper getJacksonMapper() {
		return Provider.getAppWrapper().getJacksonMapper();
	}

	protected CmdExecQueueProvider getCmdExecQueueProvider() {
		return CmdExecQueueProvider.getInstance();
	}

	/**
	 * When the web server check fails the description is skipped. It was already removed by poll
	 * and is not requeued. Errors are logged and swallowed so the drain continues.
	 */
	protected void sendOneRequestProcAsSafe(PlayerProcessStateDescr playerProcessStateDescr) {
		try {

			final boolean aliveAndStarted = isClientWebServerAliveAndStarted();

			if (aliveAndStarted) {
				sendOneRequestProc(playerProcessStateDescr);
			}
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}

	}

	protected VlcAudioPlayer getVLCAudioPlayer() {
		return VlcAudioPlayer.getInstance();
	}

	/**
	 * Null events are ignored. Otherwise the event is appended under the queue lock and the worker
	 * is woken so it sends right away.
	 */
	public void addEvent(PlayerProcessStateDescr event) {
		try {
			if (event != null) {
				synchronized (eventQueue) {
					eventQueue.getObject().add(event);
				}

				wakeUpSwingWorkerMonitor();
			}
		} catch (Exception ex) {
			getAppLogger().logError(TAG, "", ex);
		}
	}

	/**
	 * Removes the head of the queue, or returns null when it is empty; the before and after sizes
	 * go to throwIfSizesIsEquals.
	 */
	protected PlayerProcessStateDescr poll() throws Throwable {
		PlayerProcessStateDescr event = null;

		synchronized (eventQueue) {
			ArrayList<PlayerProcessStateDescr> events = eventQueue.getObject();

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

	/**
	 * True only when the server instance exists, reports started, and is alive.
	 */
	protected boolean isClientWebServerAliveAndStarted() {
		boolean aliveAndStarted = false;

		if (getClientWebServer() != null) {
			if (getClientWebServer().getStarted()) {
				aliveAndStarted = getClientWebServer().isAlive();
			}
		}

		return aliveAndStarted;
	}

	protected ClientWebServer getClientWebServer() {
		return ClientWebServer.getInstance();
	}

}
