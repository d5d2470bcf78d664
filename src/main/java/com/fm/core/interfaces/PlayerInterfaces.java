package com.fm.core.interfaces;

/**
 * The callback types of a player.
 */
public interface PlayerInterfaces {

	/**
	 * The type of whoever listens to a player; the player process holds one but sends it no event.
	 */
	interface PlayerListener {
	}
}
