/*
 * Param of both SET_SOUND_CACHE_PROVIDER_OPTS types, wrapping a whole SoundOptions so the player
 * receives all four volumes at once.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SetSoundCacheProviderOptsCmdParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = SetSoundCacheProviderOptsCmdParam.class.getName();

	@JsonProperty
	private SoundOptions soundOptions;

	/**
	 * Lets Jackson build the object before it sets soundOptions from the JSON.
	 */
	private SetSoundCacheProviderOptsCmdParam() {
	}

	public SetSoundCacheProviderOptsCmdParam(SoundOptions soundOptions) {
		this.soundOptions = soundOptions;
	}

	public SoundOptions getSoundOptions() {
		return soundOptions;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SetSoundCacheProviderOptsCmdParam that = (SetSoundCacheProviderOptsCmdParam) o;
		// Delegates to SoundOptions.equals, so two params are equal when all four stored volumes
		// match. A null options equals only another null.
		return Objects.equals(soundOptions, that.soundOptions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(soundOptions);
	}
}
