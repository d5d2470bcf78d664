/*
 * Holds the params of a FADE_IN command: the absolute system time the fade starts, its length and
 * the volume share it starts from. InterProcessCmdFtResultsFactory builds it, and Jackson writes
 * it as a command's cmdParams and reads it back. There are no setters, so only the constructor or
 * Jackson sets the fields.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FadeInCmdParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = FadeInCmdParam.class.getName();

	/**
	 * The absolute system time (ms) the fade starts at.
	 */
	@JsonProperty
	private long systemTimeToFadeStartMs;
	/**
	 * The fade's length in ms; the factory passes its fadeInDurationMs here.
	 */
	@JsonProperty
	private long fadeInOutDuration;
	/**
	 * The share (0..1) of the track's max volume the fade starts from.
	 */
	@JsonProperty
	private float startVolumeFrom0to1inPercents;

	/**
	 * Jackson creates the object through this constructor and then fills the annotated fields
	 * directly.
	 */
	private FadeInCmdParam() {
	}

	public FadeInCmdParam(long systemTimeToFadeStartMs, long fadeInOutDuration, float startVolumeFrom0to1inPercents) {
		this.systemTimeToFadeStartMs = systemTimeToFadeStartMs;
		this.fadeInOutDuration = fadeInOutDuration;
		this.startVolumeFrom0to1inPercents = startVolumeFrom0to1inPercents;
	}

	public long getSystemTimeToFadeStartMs() {
		return systemTimeToFadeStartMs;
	}

	public long getFadeInOutDuration() {
		return fadeInOutDuration;
	}

	public float getStartVolumeFrom0to1inPercents() {
		return startVolumeFrom0to1inPercents;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FadeInCmdParam that = (FadeInCmdParam) o;
		// Float.compare rather than == makes NaN equal to itself, in step with the boxed Float
		// that hashCode hashes.
		return systemTimeToFadeStartMs == that.systemTimeToFadeStartMs
				&& fadeInOutDuration == that.fadeInOutDuration
				&& Float.compare(startVolumeFrom0to1inPercents, that.startVolumeFrom0to1inPercents) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(systemTimeToFadeStartMs, fadeInOutDuration, startVolumeFrom0to1inPercents);
	}
}
