/*
 * Holds the one param of a PLAY command, the absolute time to start. The factory creates it empty
 * and sets the time through the setter.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayCmdParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = PlayCmdParam.class.getName();

	/**
	 * Despite the name, the absolute system time (ms) to start playing at; a past time plays at once.
	 */
	@JsonProperty
	private long delayBeforePlayMs = 0;

	public long getDelayBeforePlayMs() {
		return delayBeforePlayMs;
	}

	/**
	 * The only way the factory sets the time, since no constructor takes it.
	 */
	public void setDelayBeforePlayMs(long delayBeforePlayMs) {
		this.delayBeforePlayMs = delayBeforePlayMs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PlayCmdParam that = (PlayCmdParam) o;
		// With a single field, two params are equal exactly when their start times match.
		return delayBeforePlayMs == that.delayBeforePlayMs;
	}

	@Override
	public int hashCode() {
		return Objects.hash(delayBeforePlayMs);
	}
}
