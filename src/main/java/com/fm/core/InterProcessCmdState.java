/*
 * The factory stamps commands CREATED; only ANSWER_GOT ones can later be dropped as outdated.
 */
package com.fm.core;

/**
 * Where a command is on its way: made by the sender, or run by the player with its answer set.
 */
public enum InterProcessCmdState {

	CREATED,
	ANSWER_GOT
}
