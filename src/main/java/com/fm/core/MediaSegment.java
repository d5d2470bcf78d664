/*
 * Describes one segment of a track by its URL, its start offset in the track and its length, as
 * PrepareParams lists them. containsTime lets a caller find the segment that covers a position in
 * the whole track.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * One piece of a track (e.g. a chunk of an m3u8 playlist) and the time span it covers in the
 * whole track.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaSegment implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = MediaSegment.class.getName();

	@JsonProperty
	private String url;
	/**
	 * An offset in ms from the start of the whole track, not from the segment's own start.
	 */
	@JsonProperty
	private long startMs;
	@JsonProperty
	private long durationMs;

	private MediaSegment() {
	}

	public MediaSegment(String url, long startMs, long durationMs) {
		this.url = url;
		this.startMs = startMs;
		this.durationMs = durationMs;
	}

	public long getDurationMs() {
		return durationMs;
	}

	/**
	 * The start is inside, the end is not, so two adjacent segments never both contain a time.
	 */
	public boolean containsTime(long timeMs) {
		// For example, start 10000 and duration 8000 contain 10000 through 17999 but not 18000; a
		// zero duration contains nothing.
		return timeMs >= startMs && timeMs < startMs + durationMs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MediaSegment that = (MediaSegment) o;
		return startMs == that.startMs && durationMs == that.durationMs && Objects.equals(url, that.url);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, startMs, durationMs);
	}
}
