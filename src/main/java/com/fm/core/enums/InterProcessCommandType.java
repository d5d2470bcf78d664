/*
 * Lists the command kinds and ties each to its params class. Whoever reads a command's JSON can
 * then map the type to the class its params bind to.
 */
package com.fm.core.enums;

import com.fm.core.FadeInCmdParam;
import com.fm.core.FadeOutCmdParam;
import com.fm.core.PlayCmdParam;
import com.fm.core.PlayNextUrlCmdParam;
import com.fm.core.SeekMsCmdParam;
import com.fm.core.SetSoundCacheProviderOptsCmdParam;
import com.fm.core.SetSoundMuteCmdParam;
import com.fm.core.SetSoundVolumeCmdParam;

/**
 * The commands the server sends to the player process. Each type names the class of its params
 * (null when it has none), so params read from JSON come back as that class.
 */
public enum InterProcessCommandType {

	/**
	 * A null params class means the command carries no data.
	 */
	LETS_DIE(null),
	PREPARE_NEXT_TRACK_FT_PAUSE(PlayNextUrlCmdParam.class),
	PLAY(PlayCmdParam.class),
	PAUSE(null),
	STOP(null),
	SET_SOUND_VOLUME(SetSoundVolumeCmdParam.class),
	SEEK_MS(SeekMsCmdParam.class),
	SET_MUTE(SetSoundMuteCmdParam.class),
	FADE_IN(FadeInCmdParam.class),
	FADE_OUT(FadeOutCmdParam.class),
	/**
	 * Shares its params class with the next constant, so the class alone does not tell these two
	 * apart.
	 */
	SET_SOUND_CACHE_PROVIDER_OPTS(SetSoundCacheProviderOptsCmdParam.class),
	SET_SOUND_CACHE_PROVIDER_OPTS_WO_SOUND_UPDATING(SetSoundCacheProviderOptsCmdParam.class),
	CANCEL_FADE_ANIMATORS(null),
	GET_CURRENT_STATE(null);

	/**
	 * Null for types without params, so callers must check it before use.
	 */
	private final Class<?> cmdParamsClass;

	InterProcessCommandType(Class<?> cmdParamsClass) {
		this.cmdParamsClass = cmdParamsClass;
	}

	public Class<?> getCmdParamsClass() {
		return cmdParamsClass;
	}
}
