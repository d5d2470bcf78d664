/*
 * Holds one VLC audio player component together with the PrepareParams whose media segments
 * describe what it plays, and turns VLC events into subclass callbacks. The main constructor
 * builds an event adapter, creates the player with that adapter attached, stores the params and
 * keeps the done callback in a Model that is later handed to notifyOnError. The adapter sends
 * playback end to notifyOnCompleted and errors to notifyOnError, and caches the last reported mute
 * state and volume for polling. Segment lookup by position caches its last hit, and dispose
 * detaches the adapter and releases the player under the component's lock.
 */
package com.fm.spproc.desktop.components;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.spproc.desktop.provider.Provider;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.caprica.vlcj.component.AudioMediaPlayerComponent;
import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayerEventAdapter;

public abstract class VlcAudioPlayerFtParam {

	private static final String TAG = VlcAudioPlayerFtParam.class.getName();		
	
	@SuppressWarnings("unused")
	private static final long MAX_WAITING_TIME_MS = 2000;
	
	
	private PrepareParams params = null;
	private AudioMediaPlayerComponent player = null;
	private MediaSegment lastSegment = null;
	/**
	 * The callback is wrapped in a Model so the same holder can be passed to notifyOnError; it
	 * stays null unless the main constructor sets it.
	 */
	private Model<RunnableWithParam<Boolean>> prepareCallbackModel = new Model<RunnableWithParam<Boolean>>(null);
	
	private MediaPlayerEventAdapter vlcListener = null;
	
	private final AtomicBoolean mutedValueByAdapter = new AtomicBoolean(false);
	
	/**
	 * Stays -1 until the first volumeChanged event arrives.
	 */
	private volatile float volumeByAdapter = -1;
	
	public VlcAudioPlayerFtParam(final PrepareParams params,
			                                     final RunnableWithParam<Boolean> doneRunnable) {
		
		// The adapter must exist before createPlayer so it can be registered on the new player;
		// dispose later removes this same instance.
		vlcListener = createMediaPlayerEventAdapter();
		player = createPlayer(vlcListener);
		
		
		setParams(params);
		
		prepareCallbackModel.setObject(doneRunnable);
		
	}
	
	/**
	 * Leaves the player, adapter, params and callback unset; dispose then has nothing to release,
	 * because releaseAudioPlayer skips a null component.
	 */
	public VlcAudioPlayerFtParam() {
						
	}
	
	protected MediaPlayerEventAdapter createMediaPlayerEventAdapter() {
		
		MediaPlayerEventAdapter vlcListenerResult = new MediaPlayerEventAdapter() {
			
			@Override
			public void finished(MediaPlayer mediaPlayer) {

				super.finished(mediaPlayer);

				notifyOnCompleted();

			}

			@Override
			public void positionChanged(MediaPlayer mediaPlayer, float newPosition) {

				super.positionChanged(mediaPlayer, newPosition);

			}

			@Override
			public void error(MediaPlayer mediaPlayer) {

				super.error(mediaPlayer);

				// VLC's error event carries no cause, so a new exception is created, and the
				// current params and callback holder are passed along with it.
				notifyOnError(getParams(),
						      new RuntimeException("VLC playback error occured."),
						      prepareCallbackModel);

			}

			@Override
			public void mediaStateChanged(MediaPlayer mediaPlayer, int newState) {

				super.mediaStateChanged(mediaPlayer, newState);

			}

			@Override
			public void muted(MediaPlayer mediaPlayer, final boolean muted) {

				super.muted(mediaPlayer, muted);

				mutedValueByAdapter.set(muted);

			}

			@Override
			public void volumeChanged(MediaPlayer mediaPlayer, final float volumeNew) {

				super.volumeChanged(mediaPlayer, volumeNew);

				volumeByAdapter = volumeNew;

			}

		};
		
		return vlcListenerResult;
		
	}
	
	/**
	 * Returns the cached segment while it still contains the position, so repeated calls during
	 * playback within one segment skip the scan. Otherwise it searches again, and the result is
	 * cached even when null, which forces a fresh scan on the next call.
	 */
	public MediaSegment getCurrentSegment(final long positionMs) {
				
		MediaSegment result = null;
		
		if ( (lastSegment != null) && (lastSegment.containsTime(positionMs) )) {
			
			result = lastSegment;
			
		} else {
			
			result = getSegment(positionMs);
						
		}
		
		lastSegment = result;
		
		return result;
		
	}
		
	/**
	 * Linear scan in list order; the first segment containing the position wins, and the result is
	 * null when params are null, the list is empty or nothing matches.
	 */
	protected MediaSegment getSegment(final long positionMs) {
		
		MediaSegment result = null;
				
		if ( (params != null) && (!CollectionUtilsFm.isEmpty(params.mediaSegments)) ) {
			
			for(MediaSegment segment : params.mediaSegments) {
				
				if (segment.containsTime(positionMs)) {
					
					result = segment;											
					
					break;
					
				}
				
			}//for
			
		}

		return result; 

	}

	public PrepareParams getParams() {
		return params;
	}

	public void setParams(PrepareParams params) {
		this.params = params;
	}

	public AudioMediaPlayerComponent getPlayer() {
		return player;
	}

	public void setPlayer(AudioMediaPlayerComponent player) {
		this.player = player;
	}

	public MediaSegment getLastSegment() {
		return lastSegment;
	}

	public void setLastSegment(MediaSegment lastSegment) {
		this.lastSegment = lastSegment;
	}

	public Model<RunnableWithParam<Boolean>> getPrepareCallbackModel() {
		return prepareCallbackModel;
	}

	/**
	 * Gives 0 when no params are set; otherwise the params compute the total.
	 */
	public long getSegmentsDuration() {
		
		long result = 0;		
		
		if (params != null) {
			
			result = params.getSegmentsDuration();
			
		}
		
		return result;
		
	}

	public float getVolumeByAdapter() {
		return volumeByAdapter;
	}

	/**
	 * Returns the live AtomicBoolean itself, so callers see later mute events as they arrive.
	 */
	public AtomicBoolean getMutedValueByAdapter() {
		return mutedValueByAdapter;
	}
	
	/**
	 * Each call makes a new component and registers the listener on its media player before
	 * returning it.
	 */
	public static AudioMediaPlayerComponent createPlayer(final MediaPlayerEventAdapter vlcListenerLoc) {
		
		AudioMediaPlayerComponent audioMediaPlayerComponent = new AudioMediaPlayerComponent();
		audioMediaPlayerComponent.getMediaPlayer().addMediaPlayerEventListener(vlcListenerLoc);
		
		return audioMediaPlayerComponent;
		
	}
	
	/**
	 * The listener is removed before release, and both happen under the component's lock, which is
	 * shared with VlcAudioFader. Errors propagate. The return value is always null, so callers can
	 * assign it back to their reference.
	 */
	public static AudioMediaPlayerComponent releaseAudioPlayer(AudioMediaPlayerComponent audioMediaPlayerComponent,
			                                                                                                           MediaPlayerEventAdapter vlcListenerLoc) throws Throwable{
		
			if (audioMediaPlayerComponent != null) {
				
				synchronized (audioMediaPlayerComponent) {										
								
					
					audioMediaPlayerComponent.getMediaPlayer().removeMediaPlayerEventListener(vlcListenerLoc);
					
					audioMediaPlayerComponent.release(false);
							
					
				}
								
			}//if (audioMediaPlayerComponent != null) {
			
			audioMediaPlayerComponent = null;
		
		return audioMediaPlayerComponent;		
		
	}
	
	/**
	 * Starts with ThreadType.checkNoVisualThread before releasing, so it is meant to be called off
	 * the visual thread.
	 */
	public void dispose() throws Throwable {
		
		ThreadType.checkNoVisualThread();		
		
		releaseAudioPlayer(player, vlcListener);
		
	}
	
	/**
	 * Returns null in every path (null input, successful dispose, or a logged failure), so the
	 * caller can assign the result back to clear its reference.
	 */
	public static VlcAudioPlayerFtParam releaseVlcAudioPlayerFtParamAsSafe(VlcAudioPlayerFtParam elemToRelease) {
		
		try {
			
			if (elemToRelease != null) {
				
				elemToRelease.dispose();
				
				elemToRelease = null;
				
			} 
			
		} catch(final Throwable ex) {
			
			getAppLogger().logError(TAG, "", ex);
			
			elemToRelease = null;
			
		}
		
		return elemToRelease;
		
	}
	
	public abstract void notifyOnCompleted();
	public abstract void notifyOnError(final PrepareParams params,
			                                          final Throwable throwable,
			                                          final Model<RunnableWithParam<Boolean>> prepareCallbackModel);
	
	protected static IAppLogger getAppLogger() {
		
		return Provider.getAppLogger();
		
	}
	
}
