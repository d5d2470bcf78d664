/*
 * Maps libvlc's integer player states to named constants and back.
 */
package com.fm.core.enums;

/**
 * The player states of libvlc, with the ids of vlcj's libvlc_state_t.
 */
public enum LibVlcState {

	NothingSpecial(0),
	Opening(1),
	Buffering(2),
	Playing(3),
	Paused(4),
	Stopped(5),
	Ended(6),
	Error(7);

	private final int id;

	LibVlcState(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Searches the eight constants in turn. An id outside 0..7 throws instead of returning null,
	 * so callers never get a null state.
	 */
	public static LibVlcState createById(int id) {
		for (LibVlcState state : values()) {
			if (state.id == id) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown libvlc state id = " + id);
	}
}
