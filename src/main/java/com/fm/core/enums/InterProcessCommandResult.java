/*
 * The two outcomes a player reports after handling one command.
 */
package com.fm.core.enums;

/**
 * The outcome of one executed command.
 */
public enum InterProcessCommandResult {

	DONE,
	NOT_DONE
}
