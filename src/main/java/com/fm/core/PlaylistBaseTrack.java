/*
 * A marker object with no data of its own, carried through Jackson and Java serialization.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The playlist entry a prepared track came from. The player process reads nothing of it; it only
 * carries it back to the server in its state, so it has no fields here and all instances are equal.
 * The Jackson annotation also lets this empty bean serialize as {}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistBaseTrack implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = PlaylistBaseTrack.class.getName();

	@Override
	public boolean equals(Object o) {
		// Equality is by exact class alone, so a subclass instance never equals a base one.
		// hashCode matches this by also using only the class.
		return o != null && getClass() == o.getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
