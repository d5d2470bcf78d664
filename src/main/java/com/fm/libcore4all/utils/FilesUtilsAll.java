/*
 * Lazily made singleton with stream helpers. One reads a request body that never signals end of
 * stream; the other closes many resources and ignores their errors. The body reader polls
 * available() and sleeps through ThreadUtils, so it blocks the calling thread for at least
 * NEXT_PART_WAIT_MS.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FilesUtilsAll {

	private static final String TAG = FilesUtilsAll.class.getName();

	/**
	 * How long to wait for more bytes of a body that came in parts before taking it as whole.
	 */
	private static final long NEXT_PART_WAIT_MS = 30;

	/**
	 * Sleep between polls when nothing has arrived. It is short, so a following part is noticed
	 * within a few ms.
	 */
	private static final long POLL_STEP_MS = 2;

	private static volatile Model<FilesUtilsAll> filesUtilsAllModel = new Model<>(null);

	public static FilesUtilsAll getInstance() {
		FilesUtilsAll result = null;
		synchronized (filesUtilsAllModel) {
			result = filesUtilsAllModel.getObject();
			if (result == null) {
				result = new FilesUtilsAll();
				filesUtilsAllModel.setObject(result);
			}
		}
		return result;
	}

	protected FilesUtilsAll() {
	}

	/**
	 * Reads the body of a POST as UTF-8 text. A NanoHTTPD request stream stays open after the
	 * body (keep-alive), so reading to its end would block; this reads only what has arrived,
	 * and waits a little for a further part after each one.
	 */
	public String convertPOSTInputStreamToString(IAppLogger appLogger, InputStream inputStream) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// 8 KB chunk buffer, reused for every read.
		byte[] buffer = new byte[8192];
		long lastDataMs = System.currentTimeMillis();

		// The loop ends once 30 ms pass with no new bytes. Data at 0 ms and again at 10 ms ends
		// the read near 40 ms, and a stream that never sends gives an empty body after 30 ms.
		while (System.currentTimeMillis() - lastDataMs < NEXT_PART_WAIT_MS) {
			int available = inputStream.available();
			if (available > 0) {
				// Asks for at most what available() reports, so the read does not wait for bytes
				// that may never come.
				int read = inputStream.read(buffer, 0, Math.min(available, buffer.length));
				// -1 means the peer closed the stream, so there is nothing more to wait for.
				if (read < 0) {
					break;
				}
				body.write(buffer, 0, read);
				lastDataMs = System.currentTimeMillis();
			} else {
				getThreadUtils().safeSleep(POLL_STEP_MS);
			}
		}

		// Decoding happens once at the end, so a multi-byte character split across two parts still
		// comes out whole.
		return body.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Closes each non-null item; errors are ignored since there is nothing left to do with it.
	 */
	public void safeCloseCloseable(Closeable[] closeables) {
		if (closeables != null) {
			for (Closeable closeable : closeables) {
				try {
					if (closeable != null) {
						closeable.close();
					}
				} catch (Throwable ex) {
					// nothing to do: the item is given up either way
				}
			}
		}
	}

	/**
	 * Overridable, so a subclass can supply its own sleeping.
	 */
	protected ThreadUtils getThreadUtils() {
		return ThreadUtils.getInstance();
	}
}
