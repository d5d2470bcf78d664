/*
 * Log levels ordered by declaration, which isAtLeast relies on.
 */
package com.fm.log.core.enums;

/**
 * Log levels from the most to the least verbose; a logger writes the levels at or above its own.
 */
public enum LogLevelTypes {

	DEBUG,
	INFO,
	ERROR;

	public boolean isAtLeast(LogLevelTypes level) {
		// E.g. ERROR.isAtLeast(INFO) is true and DEBUG.isAtLeast(INFO) is false.
		return compareTo(level) >= 0;
	}
}
