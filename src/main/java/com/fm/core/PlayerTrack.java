/*
 * Wraps a PlaylistBaseTrack so that it can sit inside PrepareParams' current track and be compared
 * by value.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * A playlist track as a player holds it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerTrack implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = PlayerTrack.class.getName();

	/**
	 * Public and set directly, as createInstanceForTest does; it may be null.
	 */
	@JsonProperty
	public PlaylistBaseTrack track;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Equal when both tracks are equal or both are null.
		return Objects.equals(track, ((PlayerTrack) o).track);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(track);
	}
}
