/*
 * Holds the sound options store and the applier that init sets, answers volume queries from the
 * first stored options, and stores new options. Reads never throw: failures are logged and the
 * defaults are used. Storing may throw from the store or the applier. init has to run before any
 * call, since the getters return only what init set.
 */
package com.fm.providers;

import com.fm.core.SoundOptions;
import com.fm.core.enums.SoundVolTrackType;
import com.fm.core.interfaces.ISoundApplier;
import com.fm.core.interfaces.ISoundCacheData;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import io.reactivex.Scheduler;

import java.util.List;

/**
 * Gives the players the volumes of the stored sound options and stores new options.
 */
public class SoundCacheProvider {

	private static final String TAG = SoundCacheProvider.class.getName();

	/**
	 * Not volatile; every access holds its lock, which also makes the new instance visible to
	 * other threads.
	 */
	private static final Model<SoundCacheProvider> soundCacheProviderModel = new Model<>(null);

	/**
	 * Volatile, so values that init sets on one thread are seen by player threads that call the
	 * getters.
	 */
	private volatile IAppLogger appLogger;
	private volatile ISoundCacheData soundCacheData;
	private volatile ISoundApplier soundApplier;

	public static SoundCacheProvider getInstance() {
		SoundCacheProvider result = null;
		synchronized (soundCacheProviderModel) {
			result = soundCacheProviderModel.getObject();
			if (result == null) {
				result = new SoundCacheProvider();
				soundCacheProviderModel.setObject(result);
			}
		}
		return result;
	}

	private SoundCacheProvider() {
	}

	/**
	 * The GUI scheduler is taken for the shared signature and not used: the applier is run on the
	 * caller's thread, because the player's applier must run off the visual thread and a command's
	 * result must show the volume already applied.
	 */
	public void init(IAppLogger appLogger, ISoundCacheData soundCacheData, ISoundApplier soundApplier,
			Scheduler guiScheduler) {
		this.appLogger = appLogger;
		this.soundCacheData = soundCacheData;
		this.soundApplier = soundApplier;
	}

	/**
	 * The first stored options; null when there are none or they cannot be read (logged).
	 */
	public SoundOptions getCurrSoundOptionsAsSafe() {
		SoundOptions result = null;
		try {
			List<SoundOptions> allSoundOptions = getSoundCacheData().getAllSoundOptions();
			if (allSoundOptions != null && !allSoundOptions.isEmpty()) {
				// Only the first entry counts; any other entries are ignored here.
				result = allSoundOptions.get(0);
			}
		} catch (Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
		return result;
	}

	/**
	 * 0..100; without stored options the default ones decide (full volume).
	 */
	public float getSoundVolumeBySoundVolTrackTypeAsSafe(SoundVolTrackType soundVolTrackType) {
		SoundOptions soundOptions = getCurrSoundOptionsAsSafe();
		if (soundOptions == null) {
			soundOptions = SoundOptions.createDefaultInstance();
		}
		// Options that are missing and options that cannot be read both end here with the
		// defaults.
		return soundOptions.getVolumeBySoundVolTrackType(soundVolTrackType);
	}

	/**
	 * Stores the options; with needToApply the players take the new volumes at once.
	 */
	public void applyNewSoundOptionsBySpVlcPlayers(SoundOptions soundOptions, boolean needToApply) {
		// Stored before applying, so the applier reads the new options; failures of either call
		// are not caught and reach the caller.
		getSoundCacheData().updateSoundOptions(soundOptions);
		if (needToApply) {
			getSoundApplier().applyNewSoundOptionsToAllPlayers();
		}
	}

	protected IAppLogger getAppLogger() {
		return appLogger;
	}

	protected ISoundCacheData getSoundCacheData() {
		return soundCacheData;
	}

	protected ISoundApplier getSoundApplier() {
		return soundApplier;
	}
}
