/*
 * Holds four user volumes and turns them into the level a track plays at. The fields start at 100
 * and change through the setters or JSON. getVolumeBySoundVolTrackType combines the general volume
 * with one kind's volume. convertSoundCacheProvValueToJfxVolume scales such a 0..100 value to the
 * 0..1 a player takes. Both clamp, so stored values outside 0..100 never reach a player out of
 * range.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fm.core.enums.SoundVolTrackType;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.Serializable;
import java.util.Objects;

/**
 * The user's volumes, each 0..100: the general one, and one for each kind of track
 * (SoundVolTrackType) that applies on top of it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoundOptions implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = SoundOptions.class.getName();

	/**
	 * Top of the 0..100 scale, and the divisor that turns a percentage into a share.
	 */
	private static final int MAX_VOLUME = 100;

	@JsonProperty
	private int volumeGeneral = MAX_VOLUME;
	@JsonProperty
	private int volumeOrders = MAX_VOLUME;
	@JsonProperty
	private int volumeAnnounces = MAX_VOLUME;
	@JsonProperty
	private int volumeMainSound = MAX_VOLUME;

	/**
	 * All volumes at 100, so nothing is made quieter until the server sends its options.
	 */
	public static SoundOptions createDefaultInstance() {
		return new SoundOptions();
	}

	public void setVolumeGeneral(int volumeGeneral) {
		this.volumeGeneral = volumeGeneral;
	}

	public void setVolumeOrders(int volumeOrders) {
		this.volumeOrders = volumeOrders;
	}

	public void setVolumeAnnounces(int volumeAnnounces) {
		this.volumeAnnounces = volumeAnnounces;
	}

	public void setVolumeMainSound(int volumeMainSound) {
		this.volumeMainSound = volumeMainSound;
	}

	/**
	 * The volume (0..100) a track of this kind plays at: the kind's share of the general volume,
	 * e.g. general 80 and orders 50 give 40; a null kind gives the general volume.
	 */
	public float getVolumeBySoundVolTrackType(SoundVolTrackType soundVolTrackType) {
		// Clamped first, so a stored 120 counts as 100 and a stored -5 counts as 0.
		float general = clampTo0to100(volumeGeneral);
		if (soundVolTrackType == null) {
			return general;
		}
		int kindVolume;
		switch (soundVolTrackType) {
			case ORDERS:
				kindVolume = volumeOrders;
				break;
			case ANNOUNCES:
				kindVolume = volumeAnnounces;
				break;
			// MAIN_SOUND is the only constant left after ORDERS and ANNOUNCES, so it takes this
			// branch.
			default:
				kindVolume = volumeMainSound;
				break;
		}
		// The arithmetic is in float, so fractions survive. General 75 with announces 33 gives 75
		// * 33 / 100 = 24.75.
		return general * clampTo0to100(kindVolume) / MAX_VOLUME;
	}

	/**
	 * Takes a float so both the int fields and float inputs go through it. Ints in 0..100 widen
	 * without loss.
	 */
	private static float clampTo0to100(float value) {
		return Math.max(0, Math.min(MAX_VOLUME, value));
	}

	/**
	 * 0..100 to the 0..1 a player takes; values outside are clamped, so the result is always a
	 * valid volume.
	 */
	public static float convertSoundCacheProvValueToJfxVolume(float valueFrom0to100) {
		// For example, 40 gives 0.4, 150 gives 1.0 and -10 gives 0.0.
		return clampTo0to100(valueFrom0to100) / MAX_VOLUME;
	}

	public static String getDebugInfo(SoundOptions soundOptions, IAppLogger appLogger) {
		// On any failure the error is logged and the empty string is returned. The raw field
		// values are printed, not the clamped ones.
		String result = "";
		try {
			if (soundOptions == null) {
				result = "soundOptions = null";
			} else {
				result = String.format("general = %s; orders = %s; announces = %s; mainSound = %s",
						soundOptions.volumeGeneral, soundOptions.volumeOrders, soundOptions.volumeAnnounces,
						soundOptions.volumeMainSound);
			}
		} catch (Throwable ex) {
			appLogger.logError(TAG, "", ex);
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SoundOptions that = (SoundOptions) o;
		// Compares the stored values, not the clamped ones, so 120 and 100 are unequal although
		// they play alike.
		return volumeGeneral == that.volumeGeneral && volumeOrders == that.volumeOrders
				&& volumeAnnounces == that.volumeAnnounces && volumeMainSound == that.volumeMainSound;
	}

	@Override
	public int hashCode() {
		return Objects.hash(volumeGeneral, volumeOrders, volumeAnnounces, volumeMainSound);
	}
}
