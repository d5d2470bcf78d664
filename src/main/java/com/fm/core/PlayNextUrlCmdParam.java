/*
 * Holds the params of a PREPARE_NEXT_TRACK_FT_PAUSE command: what to prepare, the volume to
 * prepare it at, whether to stream it, and the stream option that createStreamOptions made. Only
 * the constructor or Jackson sets the fields.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayNextUrlCmdParam implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = PlayNextUrlCmdParam.class.getName();

	@JsonProperty
	private PrepareParams prepareParams;
	/**
	 * Taken as given from the factory's volumeFrom0To1; nothing here checks its range.
	 */
	@JsonProperty
	private float volumeFrom0To1;
	/**
	 * Decides whether streamOptions matters; the option text is sent either way.
	 */
	@JsonProperty
	private boolean streamingMode;
	/**
	 * One VLC media option (":sout=..."), used only in streaming mode.
	 */
	@JsonProperty
	private String streamOptions;

	/**
	 * Jackson creates the object here and then sets the annotated fields.
	 */
	private PlayNextUrlCmdParam() {
	}

	public PlayNextUrlCmdParam(PrepareParams prepareParams, float volumeFrom0To1, boolean streamingMode,
			String streamOptions) {
		this.prepareParams = prepareParams;
		this.volumeFrom0To1 = volumeFrom0To1;
		this.streamingMode = streamingMode;
		this.streamOptions = streamOptions;
	}

	public PrepareParams getPrepareParams() {
		return prepareParams;
	}

	public float getVolumeFrom0To1() {
		return volumeFrom0To1;
	}

	public boolean isStreamingMode() {
		return streamingMode;
	}

	public String getStreamOptions() {
		return streamOptions;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PlayNextUrlCmdParam that = (PlayNextUrlCmdParam) o;
		// prepareParams and streamOptions may be null, so they go through Objects.equals.
		return Float.compare(volumeFrom0To1, that.volumeFrom0To1) == 0
				&& streamingMode == that.streamingMode
				&& Objects.equals(prepareParams, that.prepareParams)
				&& Objects.equals(streamOptions, that.streamOptions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(prepareParams, volumeFrom0To1, streamingMode, streamOptions);
	}
}
