/*
 * Single-method hook that pushes option changes to the active players.
 */
package com.fm.core.interfaces;

/**
 * Re-applies the stored sound options to the players that are playing.
 */
public interface ISoundApplier {

	void applyNewSoundOptionsToAllPlayers();
}
