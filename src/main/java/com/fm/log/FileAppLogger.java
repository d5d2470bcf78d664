/*
 * Logs records at or above one level to a UTF-8 file that startLoggers opens, and to System.out
 * before that. Opening and every write hold the instance's lock, so lines from different threads
 * never interleave and the writer is set only once.
 */
package com.fm.log;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.log.core.enums.LogLevelTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each record as a line "time LEVEL [thread] tag: message" to one file per process run.
 * Every record is flushed at once, since the process may end by System.exit at any time.
 */
public class FileAppLogger implements IAppLogger {

	private static final String TAG = FileAppLogger.class.getName();

	private final String logDir;

	private final LogLevelTypes logLevel;

	private final String header;

	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Null until startLoggers runs; guarded by the instance's lock.
	 */
	private PrintWriter writer = null;

	public FileAppLogger(String logDir, LogLevelTypes logLevel, String header) {
		this.logDir = logDir;
		this.logLevel = logLevel;
		this.header = header;
	}

	/**
	 * Creates the folder and opens the file, named after the start time and process id.
	 */
	@Override
	public synchronized void startLoggers() throws IOException {
		// A second call does nothing, so the file is opened once per logger.
		if (writer == null) {
			File dir = new File(logDir);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Can not create the log folder " + dir.getAbsolutePath());
			}

			// Start time to the second plus the pid keeps separate runs apart, e.g.
			// sp_<yyyyMMdd>_<HHmmss>_<pid>.log.
			String name = "sp_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_"
					+ ProcessHandle.current().pid() + ".log";
			// Opened in append mode, so a name that already exists is added to, not wiped.
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, name), true),
					StandardCharsets.UTF_8));

			// The header goes through write, so with logLevel ERROR this INFO line is not written
			// at all.
			write(LogLevelTypes.INFO, TAG, "logger started: " + header, null);
		}
	}

	@Override
	public void info(String tag, String message) {
		write(LogLevelTypes.INFO, tag, message, null);
	}

	@Override
	public void logError(String tag, String message, Throwable ex) {
		write(LogLevelTypes.ERROR, tag, message, ex);
	}

	/**
	 * Before startLoggers there is no file yet, so records go to System.out.
	 */
	private synchronized void write(LogLevelTypes level, String tag, String message, Throwable ex) {
		if (level.isAtLeast(logLevel)) {
			// The System.out wrapper is only flushed, never closed, so System.out stays open.
			PrintWriter out = (writer != null) ? writer : new PrintWriter(System.out);

			out.println(timeFormat.format(new Date()) + " " + level + " [" + Thread.currentThread().getName() + "] "
					+ tag + ": " + message);
			if (ex != null) {
				ex.printStackTrace(out);
			}
			out.flush();
		}
	}
}
