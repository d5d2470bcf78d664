/*
 * A checked exception, so every method it can pass through must declare it; it carries only a
 * message.
 */
package com.fm.libcore4all.core.exceptions;

/**
 * Thrown inside a worker to make it leave its current work because a stop was asked for.
 */
public class HandledStopThreadException extends Exception {

	private static final String TAG = HandledStopThreadException.class.getName();

	public HandledStopThreadException(String message) {
		super(message);
	}
}
