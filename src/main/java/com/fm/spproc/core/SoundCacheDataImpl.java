/*
 * Keeps a single in-memory SoundOptions behind the ISoundCacheData interface, starting from the
 * default instance. Every read and write locks the model. The id argument is ignored, so every
 * lookup returns the one held object, and insert or update simply replace it.
 */
package com.fm.spproc.core;

import com.fm.core.SoundOptions;
import com.fm.core.interfaces.ISoundCacheData;
import com.fm.libcore4all.core.Model;

import java.util.ArrayList;
import java.util.List;

public class SoundCacheDataImpl implements ISoundCacheData {
	private static final String TAG = SoundCacheDataImpl.class.getName();
	private final Model<SoundOptions> soundOptionsModel = new Model<>(null);

	public SoundCacheDataImpl() {
		this.soundOptionsModel.setObject(
				SoundOptions.createDefaultInstance());
	}

	@Override
	public List<SoundOptions> getAllSoundOptions() {
		// Always a new one-element list; its element is null if null was stored.
		List<SoundOptions> result = new ArrayList<>();
		synchronized (this.soundOptionsModel) {
			result.add(this.soundOptionsModel.getObject());
		}
		return result;
	}

	@Override
	public SoundOptions getSoundOptionsById(Long id) {
		SoundOptions result = null;
		synchronized (this.soundOptionsModel) {
			result = this.soundOptionsModel.getObject();
		}
		return result;
	}

	@Override
	public SoundOptions insertSoundOptions(SoundOptions soundOptionsToIns) {
		SoundOptions result = null;
		synchronized (this.soundOptionsModel) {
			// Insert and update behave the same: the passed object replaces the current one and is
			// returned as stored.
			this.soundOptionsModel.setObject(soundOptionsToIns);
			result = this.soundOptionsModel.getObject();
		}
		return result;
	}

	@Override
	public SoundOptions updateSoundOptions(SoundOptions soundOptionsToUpd) {
		SoundOptions result = null;
		synchronized (this.soundOptionsModel) {
			this.soundOptionsModel.setObject(soundOptionsToUpd);
			result = this.soundOptionsModel.getObject();
		}
		return result;
	}

}
