/*
 * Lazily made singleton for HTTP on both sides of a call. One method waits for a request body to
 * start arriving. The other sends JSON by POST and reads back the JSON answer. The wait's 3 s
 * limit is far above FilesUtilsAll's 30 ms idle limit, so a caller can wait out a slow first part
 * before reading.
 */
package com.fm.libcore4all.utils;

import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

	private static final String TAG = HttpUtils.class.getName();

	/**
	 * Long enough for curl, which holds a body of more than 1 KB back for up to 1 s while it
	 * waits for a "100 Continue" that NanoHTTPD never sends.
	 */
	private static final long MAX_WAIT_DATA_MS = 3000;

	/**
	 * Poll interval while waiting, so the wait ends within about 2 ms of the first byte.
	 */
	private static final long POLL_STEP_MS = 2;

	private static volatile Model<HttpUtils> httpUtilsModel = new Model<>(null);

	public static HttpUtils getInstance() {
		HttpUtils result = null;
		synchronized (httpUtilsModel) {
			result = httpUtilsModel.getObject();
			if (result == null) {
				result = new HttpUtils();
				httpUtilsModel.setObject(result);
			}
		}
		return result;
	}

	protected HttpUtils() {
	}

	/**
	 * Waits until the stream has bytes to read, for at most MAX_WAIT_DATA_MS.
	 */
	public void waitDataFromInputStreamAsSafe(IAppLogger appLogger, InputStream inputStream) {
		try {
			long endMs = System.currentTimeMillis() + MAX_WAIT_DATA_MS;
			// Stops at the first available byte or when time runs out. Either way it returns
			// normally, and the caller cannot tell which happened.
			while ((inputStream.available() <= 0) && (System.currentTimeMillis() < endMs)) {
				getThreadUtils().safeSleep(POLL_STEP_MS);
			}
		} catch (Throwable ex) {
			appLogger.logError(TAG, "", ex);
		}
	}

	/**
	 * POSTs the JSON text and returns the answer as a JSONObject. timeoutMs bounds both the
	 * connect and each read. Throws on a connection failure, a non-2xx status or an answer that
	 * is not a JSON object.
	 */
	public JSONObject sendPOST(IAppLogger appLogger, String body, String url, int timeoutMs) throws Exception {
		// The byte count, not the character count, sets the length: "é" is one char but two UTF-8
		// bytes.
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			// Fixed-length streaming sends Content-Length and streams the body without buffering
			// it. Writing more or fewer than data.length bytes fails.
			connection.setFixedLengthStreamingMode(data.length);

			// Closing the output stream ends the request body before the status is read.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data);
			}

			// Blocks until the answer's status line arrives, bounded by the read timeout.
			int code = connection.getResponseCode();
			if ((code < 200) || (code > 299)) {
				// The error body goes into the message to show the server's reason. A null error
				// stream becomes "" in readAll.
				throw new IOException("POST " + url + " answered " + code + ": " + readAll(connection.getErrorStream()));
			}

			// An answer that is not a JSON object makes the constructor throw.
			return new JSONObject(readAll(connection.getInputStream()));
		} finally {
			// disconnect in finally runs on every path, including the throws above.
			connection.disconnect();
		}
	}

	private String readAll(InputStream inputStream) throws IOException {
		String result = "";
		if (inputStream != null) {
			// try-with-resources closes the given stream even when reading fails.
			try (InputStream in = inputStream) {
				result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return result;
	}

	protected ThreadUtils getThreadUtils() {
		return ThreadUtils.getInstance();
	}
}
