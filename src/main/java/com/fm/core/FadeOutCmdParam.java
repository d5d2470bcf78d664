/*
 * Holds the params of a FADE_OUT command: the absolute system time the fade starts, its length and
 * the volume share it ends at. InterProcessCmdFtResultsFactory builds it for FADE_OUT, and Jackson
 * carries it as a command's cmdParams both ways. Only the constructor or Jackson sets the fields.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FadeOutCmdParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = FadeOutCmdParam.class.getName();

	/**
	 * The absolute system time (ms) the fade starts at.
	 */
	@JsonProperty
	private long systemTimeToFadeStartMs;
	/**
	 * The fade's length in ms, filled from the factory's fadeOutDurationMs.
	 */
	@JsonProperty
	private long fadeInOutDuration;
	/**
	 * The share (0..1) of the track's max volume the fade ends at.
	 */
	@JsonProperty
	private float endVolumeFrom0to1inPercents;

	/**
	 * Jackson creates the object here and then sets the annotated fields directly.
	 */
	private FadeOutCmdParam() {
	}

	public FadeOutCmdParam(long systemTimeToFadeStartMs, long fadeInOutDuration, float endVolumeFrom0to1inPercents) {
		this.systemTimeToFadeStartMs = systemTimeToFadeStartMs;
		this.fadeInOutDuration = fadeInOutDuration;
		this.endVolumeFrom0to1inPercents = endVolumeFrom0to1inPercents;
	}

	public long getSystemTimeToFadeStartMs() {
		return systemTimeToFadeStartMs;
	}

	public long getFadeInOutDuration() {
		return fadeInOutDuration;
	}

	public float getEndVolumeFrom0to1inPercents() {
		return endVolumeFrom0to1inPercents;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FadeOutCmdParam that = (FadeOutCmdParam) o;
		// The float goes through Float.compare so NaN equals NaN, matching hashCode's boxed Float.
		return systemTimeToFadeStartMs == that.systemTimeToFadeStartMs
				&& fadeInOutDuration == that.fadeInOutDuration
				&& Float.compare(endVolumeFrom0to1inPercents, that.endVolumeFrom0to1inPercents) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(systemTimeToFadeStartMs, fadeInOutDuration, endVolumeFrom0to1inPercents);
	}
}
