/*
 * Param of the SEEK_MS command: the position in milliseconds to move playback to, sent as JSON.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SeekMsCmdParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = SeekMsCmdParam.class.getName();

	@JsonProperty
	private long positionMs;

	private SeekMsCmdParam() {
	}

	public SeekMsCmdParam(long positionMs) {
		this.positionMs = positionMs;
	}

	public long getPositionMs() {
		return positionMs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SeekMsCmdParam that = (SeekMsCmdParam) o;
		// Two params are equal exactly when they seek to the same millisecond.
		return positionMs == that.positionMs;
	}

	@Override
	public int hashCode() {
		return Objects.hash(positionMs);
	}
}
