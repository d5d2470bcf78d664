package com.fm.spproc.core.interfaces;

import com.fm.spproc.desktop.provider.ClientWebServer;

import fi.iki.elonen.NanoHTTPD;

/**
 * Common template for part which handle client web requests
 */
public interface SPRequestHandler {

	/**
	 * Content type for JSON responses built by handlers.
	 */
	public static final String MIME_JSON = "application/json";

	/**
	 * Separate implementation of serve-method for the part
	 */
	NanoHTTPD.Response serve(ClientWebServer clientWebServer, NanoHTTPD.IHTTPSession session) throws Exception;

}
