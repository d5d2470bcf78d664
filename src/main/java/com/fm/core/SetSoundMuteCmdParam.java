/*
 * Param of SET_MUTE: whether the player mutes, carried as JSON.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SetSoundMuteCmdParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = SetSoundMuteCmdParam.class.getName();

	@JsonProperty
	private boolean mute;

	private SetSoundMuteCmdParam() {
	}

	public SetSoundMuteCmdParam(boolean mute) {
		this.mute = mute;
	}

	public boolean isMute() {
		return mute;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SetSoundMuteCmdParam that = (SetSoundMuteCmdParam) o;
		// Equal when both ask for the same mute state.
		return mute == that.mute;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mute);
	}
}
