/*
 * The one streaming mode, carrying the string VLC expects as its access part.
 */
package com.fm.core.enums;

/**
 * How the player streams a track on; the value is the access module of VLC's stream output.
 */
public enum StreamType {

	HTTP("http");

	private final String vlcAccess;

	StreamType(String vlcAccess) {
		this.vlcAccess = vlcAccess;
	}

	public String getVlcAccess() {
		return vlcAccess;
	}
}
