/*
 * Param of SET_SOUND_VOLUME: a volume on the 0..1 scale that
 * SoundOptions.convertSoundCacheProvValueToJfxVolume returns. The constructor stores any float as
 * given.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SetSoundVolumeCmdParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = SetSoundVolumeCmdParam.class.getName();

	@JsonProperty
	private float soundVolumeFrom0to1;

	/**
	 * Lets Jackson build the object before it sets the field from JSON.
	 */
	private SetSoundVolumeCmdParam() {
	}

	public SetSoundVolumeCmdParam(float soundVolumeFrom0to1) {
		this.soundVolumeFrom0to1 = soundVolumeFrom0to1;
	}

	public float getSoundVolumeFrom0to1() {
		return soundVolumeFrom0to1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SetSoundVolumeCmdParam that = (SetSoundVolumeCmdParam) o;
		// Float.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
		// agrees with the Float hash that Objects.hash uses.
		return Float.compare(soundVolumeFrom0to1, that.soundVolumeFrom0to1) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(soundVolumeFrom0to1);
	}
}
