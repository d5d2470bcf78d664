/*
 * The logging contract: info lines, error lines with an optional throwable, and a start step.
 */
package com.fm.libcore4all.core.interfaces;

public interface IAppLogger {

	void info(String tag, String message);

	/**
	 * The throwable may be null; when given, its stack trace is written after the message.
	 */
	void logError(String tag, String message, Throwable ex);

	/**
	 * Makes the logger ready to write; called once before the first message.
	 */
	void startLoggers() throws Throwable;
}
