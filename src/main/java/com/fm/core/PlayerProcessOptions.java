/*
 * Holds the start-up options the server hands the player process and turns them to and from JSON.
 * createByJsonAsSafe reads them, returning null and logging on bad input, and createJsonByMe
 * writes them. getFullUrlToPostCmdsByServer joins host, port and path into the command URL, and
 * getClientServerTimeoutConnection falls back to a caller's default.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.JsonUtils;

/**
 * What the server tells the player process when it starts it, read from spOptions.json. Fields the
 * server adds later are ignored, so an older player still starts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerProcessOptions {

	private static final String TAG = PlayerProcessOptions.class.getName();

	/**
	 * The folder holding libvlc.
	 */
	@JsonProperty
	private String fullPathToLibVlc;
	/**
	 * The host and port the player's command server listens on.
	 */
	@JsonProperty
	private String hostForClientWebServer;
	/**
	 * An Integer, so a missing port reads as null rather than 0.
	 */
	@JsonProperty
	private Integer portForClientWebServer;
	@JsonProperty
	private String fullPathForMyFolder;
	/**
	 * The path (e.g. "/cmdByServer") the server POSTs its commands to.
	 */
	@JsonProperty
	private String rendererPathForCmdByServerHandler;
	/**
	 * Where the player POSTs its state.
	 */
	@JsonProperty
	private String fullPostUrl;
	@JsonProperty
	private String playerProcessName;
	/**
	 * The server's process id; the player exits once that process is gone.
	 */
	@JsonProperty
	private String serverProcessId;
	/**
	 * The longest wait (ms) for the other side, both ways; null for the caller's default.
	 */
	@JsonProperty
	private Integer clientServerTimeoutConnection;

	/**
	 * Null when the text is not a valid options object; the error is logged.
	 */
	public static PlayerProcessOptions createByJsonAsSafe(IAppLogger appLogger, ObjectMapper mapper, String json) {
		PlayerProcessOptions result = null;
		try {
			// Any Throwable, from bad JSON to a null mapper, ends in a logged error and null, so
			// callers must check for null.
			result = mapper.readValue(json, PlayerProcessOptions.class);
		} catch (Throwable ex) {
			appLogger.logError(TAG, "", ex);
		}
		return result;
	}

	public JSONObject createJsonByMe(ObjectMapper mapper) throws Throwable {
		// The URL from getFullUrlToPostCmdsByServer is not written, because that getter is marked
		// JsonIgnore.
		return JsonUtils.getInstance().convertToJsonObject(mapper, this);
	}

	public static int getClientServerTimeoutConnection(PlayerProcessOptions options, int defaultTimeoutMs) {
		int result = defaultTimeoutMs;
		// With a default of 5000, null options or a missing value give 5000, and a stored 3000
		// gives 3000.
		if (options != null && options.clientServerTimeoutConnection != null) {
			result = options.clientServerTimeoutConnection;
		}
		return result;
	}

	public String getFullPathToLibVlc() {
		return fullPathToLibVlc;
	}

	public String getHostForClientWebServer() {
		return hostForClientWebServer;
	}

	public Integer getPortForClientWebServer() {
		return portForClientWebServer;
	}

	public String getFullPathForMyFolder() {
		return fullPathForMyFolder;
	}

	public String getRendererPathForCmdByServerHandler() {
		return rendererPathForCmdByServerHandler;
	}

	public String getFullPostUrl() {
		return fullPostUrl;
	}

	/**
	 * Made from this player's own host, port and renderer path, so it is not read from the file.
	 */
	@JsonIgnore
	public String getFullUrlToPostCmdsByServer() {
		return "http://" + hostForClientWebServer + ":" + portForClientWebServer + rendererPathForCmdByServerHandler;
	}

	public String getPlayerProcessName() {
		return playerProcessName;
	}

	public String getServerProcessId() {
		return serverProcessId;
	}
}
