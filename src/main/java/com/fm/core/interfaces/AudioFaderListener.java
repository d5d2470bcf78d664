/*
 * Callback a fader uses to tell its owner that a fade has completed.
 */
package com.fm.core.interfaces;

import com.fm.providers.BaseAudioFader;

public interface AudioFaderListener {

	/**
	 * Called once the fader has set its last value; not called when it is cancelled.
	 */
	void onFinished(BaseAudioFader audioFader);
}
