/*
 * Builds every command the server sends to the player process; each one goes through create, which
 * adds a CREATED stamp at the current system time. getInstance makes one shared instance lazily,
 * under a lock. createCommandWOParams covers the types without params and rejects the others.
 * Every other method fixes the type and builds the matching params object; the prepare command
 * also turns a stream type and destination into a VLC output option through createStreamOptions.
 */
package com.fm.core;

import com.fm.core.enums.InterProcessCommandType;
import com.fm.core.enums.StreamType;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Makes each kind of command with its params, stamped CREATED at the current time.
 */
public class InterProcessCmdFtResultsFactory {

	private static final String TAG = InterProcessCmdFtResultsFactory.class.getName();

	/**
	 * Holds the single instance; getInstance locks on it so two threads never create two
	 * factories.
	 */
	private static final Model<InterProcessCmdFtResultsFactory> factoryModel = new Model<>(null);

	public static InterProcessCmdFtResultsFactory getInstance() {
		InterProcessCmdFtResultsFactory result = null;
		synchronized (factoryModel) {
			result = factoryModel.getObject();
			if (result == null) {
				result = new InterProcessCmdFtResultsFactory();
				factoryModel.setObject(result);
			}
		}
		return result;
	}

	private InterProcessCmdFtResultsFactory() {
	}

	/**
	 * Only for the types that take no params (PAUSE, STOP, LETS_DIE, CANCEL_FADE_ANIMATORS,
	 * GET_CURRENT_STATE), so no command goes out without the params its type needs.
	 */
	public InterProcessCmdFtResults createCommandWOParams(InterProcessCommandType commandType) {
		// A type that has a params class throws here instead of going out with null cmdParams.
		if (commandType.getCmdParamsClass() != null) {
			throw new IllegalArgumentException("Command type " + commandType + " needs params");
		}
		return create(commandType, null);
	}

	/**
	 * The string is where the stream is served: a port ("4050") or host:port with an optional
	 * path. The stream options are made whether or not streamingMode is set; the player uses them
	 * only in streaming mode.
	 */
	public InterProcessCmdFtResults createPrepareNextTrackFtPauseCommand(PrepareParams prepareParams,
			float volumeFrom0To1, boolean streamingMode, StreamType streamType, String streamDestination) {
		String streamOptions = createStreamOptions(streamType, streamDestination);
		PlayNextUrlCmdParam param = new PlayNextUrlCmdParam(prepareParams, volumeFrom0To1, streamingMode, streamOptions);
		return create(InterProcessCommandType.PREPARE_NEXT_TRACK_FT_PAUSE, param);
	}

	/**
	 * One VLC media option that streams the track as MPEG-TS, e.g.
	 * ":sout=#standard{access=http,mux=ts,dst=:4050/}"; empty without a stream type or destination.
	 */
	protected String createStreamOptions(StreamType streamType, String streamDestination) {
		String result = "";
		// The isEmpty check matters: allMatch is true on an empty string, which would otherwise
		// give the destination ":/".
		if (streamType != null && streamDestination != null && !streamDestination.isEmpty()) {
			String dst = streamDestination;
			// A destination of digits only is a bare port, so "4050" becomes ":4050/". Anything
			// else, such as "host:8080/live", is used as written.
			if (streamDestination.chars().allMatch(Character::isDigit)) {
				dst = ":" + streamDestination + "/";
			}
			// With a type whose VLC access is http and the destination "4050", this gives
			// ":sout=#standard{access=http,mux=ts,dst=:4050/}".
			result = ":sout=#standard{access=" + streamType.getVlcAccess() + ",mux=ts,dst=" + dst + "}";
		}
		return result;
	}

	/**
	 * The time is absolute (system ms); 0 or any past time plays at once.
	 */
	public InterProcessCmdFtResults createPlayCommand(long systemTimeToPlayMs) {
		PlayCmdParam param = new PlayCmdParam();
		// The absolute time is stored as is; no delay is computed from it here.
		param.setDelayBeforePlayMs(systemTimeToPlayMs);
		return create(InterProcessCommandType.PLAY, param);
	}

	public InterProcessCmdFtResults createSetSoundVolumeCommand(float soundVolumeFrom0to1) {
		return create(InterProcessCommandType.SET_SOUND_VOLUME, new SetSoundVolumeCmdParam(soundVolumeFrom0to1));
	}

	public InterProcessCmdFtResults createSeekMsCommand(long positionMs) {
		return create(InterProcessCommandType.SEEK_MS, new SeekMsCmdParam(positionMs));
	}

	public InterProcessCmdFtResults createSetMuteCommand(boolean mute) {
		return create(InterProcessCommandType.SET_MUTE, new SetSoundMuteCmdParam(mute));
	}

	public InterProcessCmdFtResults createFadeInCommand(IAppLogger appLogger, long systemTimeToFadeStartMs,
			long fadeInDurationMs, float startVolumeFrom0to1inPercents) {
		// The command is logged before its params are built, so appLogger must not be null.
		appLogger.info(TAG, String.format("FADE_IN command: start at %s ms, duration %s ms, from %s of max",
				systemTimeToFadeStartMs, fadeInDurationMs, startVolumeFrom0to1inPercents));
		FadeInCmdParam param = new FadeInCmdParam(systemTimeToFadeStartMs, fadeInDurationMs,
				startVolumeFrom0to1inPercents);
		return create(InterProcessCommandType.FADE_IN, param);
	}

	public InterProcessCmdFtResults createFadeOutCommand(IAppLogger appLogger, long systemTimeToFadeStartMs,
			long fadeOutDurationMs, float endVolumeFrom0to1inPercents) {
		appLogger.info(TAG, String.format("FADE_OUT command: start at %s ms, duration %s ms, to %s of max",
				systemTimeToFadeStartMs, fadeOutDurationMs, endVolumeFrom0to1inPercents));
		FadeOutCmdParam param = new FadeOutCmdParam(systemTimeToFadeStartMs, fadeOutDurationMs,
				endVolumeFrom0to1inPercents);
		return create(InterProcessCommandType.FADE_OUT, param);
	}

	public InterProcessCmdFtResults createSetSoundCacheProviderOptsCommand(SoundOptions soundOptions) {
		return create(InterProcessCommandType.SET_SOUND_CACHE_PROVIDER_OPTS,
				new SetSoundCacheProviderOptsCmdParam(soundOptions));
	}

	/**
	 * Takes the same params class as createSetSoundCacheProviderOptsCommand; only the command type
	 * differs.
	 */
	public InterProcessCmdFtResults createSetSoundCacheProviderOptsWoApplyCommand(SoundOptions soundOptions) {
		return create(InterProcessCommandType.SET_SOUND_CACHE_PROVIDER_OPTS_WO_SOUND_UPDATING,
				new SetSoundCacheProviderOptsCmdParam(soundOptions));
	}

	protected InterProcessCmdFtResults create(InterProcessCommandType commandType, Object cmdParams) {
		// Every command starts CREATED at the time it is built, and
		// PlayerProcessStateDescr.clearOutDatedCommands never drops commands in this state.
		InterProcessCmdStateFtTime created = new InterProcessCmdStateFtTime(InterProcessCmdState.CREATED,
				System.currentTimeMillis());
		return new InterProcessCmdFtResults(commandType, cmdParams, created);
	}
}
