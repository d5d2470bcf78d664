/*
 * Carries the load request for one track from server to player as JSON. Equality covers every
 * field, so two requests can be compared whole.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fm.core.enums.SoundVolTrackType;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * What the player needs to load a track: where it is, where to start, and which volume kind it
 * plays at.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrepareParams implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = PrepareParams.class.getName();

	@JsonProperty
	public String url;
	/**
	 * True for http/https links played with network caching.
	 */
	@JsonProperty
	public boolean needToPlayOnline;
	/**
	 * Start offset in milliseconds into the track.
	 */
	@JsonProperty
	public long positionMsec;
	/**
	 * Null plays at the general volume.
	 */
	@JsonProperty
	public SoundVolTrackType soundVolTrackType;
	@JsonProperty
	public TotalMainQTrack currentTrack;
	/**
	 * Parts of the track; getSegmentsDuration adds up their durations.
	 */
	@JsonProperty
	public List<MediaSegment> mediaSegments;

	/**
	 * The sum of the segments' durations; 0 without segments.
	 */
	@JsonIgnore
	public long getSegmentsDuration() {
		// The sum is a long. For example, segments of 1500 ms and 2500 ms give 4000.
		long result = 0;
		if (mediaSegments != null) {
			for (MediaSegment segment : mediaSegments) {
				result += segment.getDurationMs();
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PrepareParams that = (PrepareParams) o;
		// The enum uses == because its constants are unique. The list compares element by element
		// in order, so the same segments in another order are unequal.
		return needToPlayOnline == that.needToPlayOnline
				&& positionMsec == that.positionMsec
				&& Objects.equals(url, that.url)
				&& soundVolTrackType == that.soundVolTrackType
				&& Objects.equals(currentTrack, that.currentTrack)
				&& Objects.equals(mediaSegments, that.mediaSegments);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, which keeps the equals/hashCode contract.
		return Objects.hash(url, needToPlayOnline, positionMsec, soundVolTrackType, currentTrack, mediaSegments);
	}
}
