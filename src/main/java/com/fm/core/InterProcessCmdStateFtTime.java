/*
 * Pairs a command state with the system time it was reached. The factory makes the CREATED stamp,
 * setCmdStateFtTime can replace it once a command is answered, and PlayerProcessStateDescr reads
 * both values to age out answered commands.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A command's state and the system time (ms) it got there.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InterProcessCmdStateFtTime implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = InterProcessCmdStateFtTime.class.getName();

	@JsonProperty
	private InterProcessCmdState cmdState;
	@JsonProperty
	private long timeMs;

	/**
	 * Jackson creates the object here and then fills the fields.
	 */
	private InterProcessCmdStateFtTime() {
	}

	public InterProcessCmdStateFtTime(InterProcessCmdState cmdState, long timeMs) {
		this.cmdState = cmdState;
		this.timeMs = timeMs;
	}

	public InterProcessCmdState getCmdState() {
		return cmdState;
	}

	public long getTimeMs() {
		return timeMs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		InterProcessCmdStateFtTime that = (InterProcessCmdStateFtTime) o;
		// Both the state and the exact millisecond must match.
		return timeMs == that.timeMs && cmdState == that.cmdState;
	}

	@Override
	public int hashCode() {
		return Objects.hash(cmdState, timeMs);
	}
}
