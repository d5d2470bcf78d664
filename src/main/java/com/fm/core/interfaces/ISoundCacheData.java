/*
 * Storage for SoundOptions records: read all, read one by id, insert and update, each returning
 * options.
 */
package com.fm.core.interfaces;

import com.fm.core.SoundOptions;

import java.util.List;

/**
 * Where the sound options are kept.
 */
public interface ISoundCacheData {

	List<SoundOptions> getAllSoundOptions();

	SoundOptions getSoundOptionsById(Long id);

	SoundOptions insertSoundOptions(SoundOptions soundOptionsToIns);

	SoundOptions updateSoundOptions(SoundOptions soundOptionsToUpd);
}
