/*
 * Wraps the PlayerTrack of one main-queue entry so it can travel inside PrepareParams as JSON and
 * take part in its equality.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A track of the main play queue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TotalMainQTrack implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = TotalMainQTrack.class.getName();

	@JsonProperty
	private PlayerTrack playerTrack;

	public void setPlayerTrack(PlayerTrack playerTrack) {
		this.playerTrack = playerTrack;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Equality and hash both come from playerTrack alone. Two wrappers of equal tracks are
		// equal, and so are two wrappers without a track.
		return Objects.equals(playerTrack, ((TotalMainQTrack) o).playerTrack);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(playerTrack);
	}
}
