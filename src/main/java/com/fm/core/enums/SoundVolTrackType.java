/*
 * Picks which per-kind volume SoundOptions multiplies into the general volume.
 */
package com.fm.core.enums;

/**
 * The kind of a track; each kind has its own volume in SoundOptions, applied on top of the
 * general volume.
 */
public enum SoundVolTrackType {

	ORDERS,
	ANNOUNCES,
	MAIN_SOUND
}
