/*
 * Labels the origin of a volume change, each with a fixed integer id from 0 to 9 in declaration
 * order.
 */
package com.fm.spproc.core.enums;

public enum VolumeChangeSource {

	VlcAudioFader_setNewVolume_fadeIn(0),
	VlcAudioFader_setNewVolume_fadeOut(1),
	VLCAudioPlayer_prepareNextTrackFtPause_1(2),
	VLCAudioPlayer_prepareNextTrackFtPause_2(3),
	CmdExecQueueProvider_fadeIn(4),
	CmdExecQueueProvider_SET_SOUND_VOLUME(5),
	CmdExecQueueProvider_fadeOut(6),
	VLCAudioPlayer_applyNewSoundOptionsToAllActivePlayers_1(7),
	VLCAudioPlayer_applyNewSoundOptionsToAllActivePlayers_2(8),
	VLCAudioPlayer_applyNewSoundOptionsToAllActivePlayers_3(9);

	/**
	 * Unlike ordinal(), this id is set in the constructor, so reordering constants does not change
	 * it.
	 */
	private int id;

	VolumeChangeSource(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
