/*
 * Drives a timed volume fade on a VLC audio player by wrapping a BaseAudioFader that works in the
 * 0..1 range. Each step is converted to VLC's 0..100 scale and written to the player. Subclasses
 * supply the start and end levels through getFromValueOf0to1 and getToValueOf0to1. Each volume
 * write locks the player component, the same monitor that stopAudioMediaPlayerComponent and
 * VlcAudioPlayerFtParam.releaseAudioPlayer take, and skips the write once the player's released
 * flag is set. start, cancel and the state queries forward to the inner fader, and its finish is
 * reported to the listener.
 */
package com.fm.spproc.desktop.components;

import com.fm.core.interfaces.AudioFaderListener;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.providers.BaseAudioFader;
import com.fm.spproc.core.enums.VolumeChangeSource;
import com.fm.spproc.desktop.provider.Provider;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.caprica.vlcj.component.AudioMediaPlayerComponent;
import uk.co.caprica.vlcj.player.DefaultMediaPlayer;

public abstract class VlcAudioFader {
	private static final String TAG = VlcAudioFader.class.getSimpleName();
	
	private static final int MIN_SOUND_VALUE = 0;
	private static final int MAX_SOUND_VALUE = 100;
	
	private static final float MIN_SOUND_VALUE_OF_0_TO_1 = 0.0f;
	private static final float MAX_SOUND_VALUE_OF_0_TO_1 = 1.0f;
	
	private volatile AudioMediaPlayerComponent player = null;
	private volatile AudioFaderListener listener = null;
	private volatile BaseAudioFader baseAudioFader = null;
	
	public VlcAudioFader(final AudioMediaPlayerComponent player,
			                                    final long delay,
			                                    final long duration,
			                                    final AudioFaderListener listener,
			                                    final boolean fadeInProcessFinal) {
		
				
		this.player = player;
		this.listener = listener;
		
		// The inner fader gets the 0..1 bounds here, while its from and to values are fetched
		// through the subclass's abstract getters rather than being fixed at construction.
		baseAudioFader = new BaseAudioFader(delay, duration, MIN_SOUND_VALUE_OF_0_TO_1, MAX_SOUND_VALUE_OF_0_TO_1, null) {
			
			@Override
			protected IAppLogger getAppLogger() {
				return Provider.getAppLogger();
			}
			
			@Override
			protected float getFromValue() {
				float result = getFromValueOf0to1();
				return result;
			}
			
			@Override
			protected float getToValue() {
				float result = getToValueOf0to1();
				return result;
			}
			
			@Override
			protected void setNewVolume(final float volumeFrom0to1) {
										
				try {
										
					// An out-of-range step throws, lands in the catch below and is only logged, so
					// no volume is written for that step.
					AnyValueCheckers.throwIfValueNotIn0to1(volumeFrom0to1);									
										
					if (player != null) {
										
						// Holding the component's lock keeps the released check and the volume
						// write together, so a stop or release that locks the same object cannot
						// slip in between them.
						synchronized (player) {										
										
							boolean released = VlcAudioFader.isAudioMediaPlayerComponentReleased(player);								
										
							if (!released) {
										
								// The cast truncates, so 0.257 gives 25 and 1.0 gives 100; unlike
								// convertVolume0to1ToVlcVolume0to100 there is no clamp, because
								// the range check above already holds.
								final int newValFrom0to100 =  (int) (volumeFrom0to1 * MAX_SOUND_VALUE);								
										
								
								// fadeInProcessFinal only picks the source tag sent with the
								// change (fade-in when true, fade-out when false); the fade
								// direction itself comes from the from and to values.
								VolumeChangeSource volumeChangeSource = VolumeChangeSource.VlcAudioFader_setNewVolume_fadeIn;
								if (!fadeInProcessFinal) {
									volumeChangeSource = VolumeChangeSource.VlcAudioFader_setNewVolume_fadeOut;
								}
								
								VlcAudioPlayer.setVolumeForMediaPlayerAsSafe(player.getMediaPlayer(), newValFrom0to100, volumeChangeSource);								
										
							}								
										
						}									
										
					}									
										
				} catch(final Throwable ex) {
					
					getAppLogger().logError(VlcAudioFader.TAG, "", ex);
					
				}									
										
			}
			
			@Override
			protected void onFinished() {
								
				if (listener != null) {
					
					// The listener receives the inner BaseAudioFader, not this wrapper, so it must
					// identify the fade by that object.
					listener.onFinished(VlcAudioFader.this.baseAudioFader);
					
				}
				
			}
			
		};
		
	}	
	

	/**
	 * Only stops playback, under the component's lock, and does not release it; a null component
	 * is ignored.
	 */
	public static void stopAudioMediaPlayerComponent(final AudioMediaPlayerComponent audioMediaPlayerComponent) {

		if (audioMediaPlayerComponent != null) {
			

			synchronized (audioMediaPlayerComponent) {											
											
				audioMediaPlayerComponent.getMediaPlayer().stop();

			}


		}

	}
	
	/**
	 * Null counts as released, but any failure of the reflective read (cast, missing field, wrong
	 * type) is logged and yields false, so setNewVolume will still try to write the volume.
	 */
	public static boolean isAudioMediaPlayerComponentReleased(final AudioMediaPlayerComponent audioMediaPlayerComponent) {
		
		boolean released = false;
		
		if (audioMediaPlayerComponent == null) {
			
			released = true;
			
		} else {
						
			try {
													
				DefaultMediaPlayer defaultMediaPlayer = (DefaultMediaPlayer) audioMediaPlayerComponent.getMediaPlayer();
				
				// the "released" flag is private in the player's superclass, so read it by reflection
				Field field = defaultMediaPlayer.getClass().getSuperclass().getDeclaredField("released");
				field.setAccessible(true);
				AtomicBoolean releasedAB = (AtomicBoolean) field.get(defaultMediaPlayer);
						
				released = releasedAB.get();
									
			}  catch (Throwable ex) {
				
				Provider.getAppLogger().logError(TAG, "", ex);
								
			}			
			
		}
		
		

		return released;
					
	}

	

	
	
	public boolean start() {
		
		boolean started = baseAudioFader.start();		
		return started;
		
	}
	
	public void cancel() {
							
		baseAudioFader.cancel();
					
	}
	
	public boolean isStarted() {
		
		return baseAudioFader.isStarted();
		
	}
	
	public boolean isNotInChangingValProgress() {
		
		return baseAudioFader.isNotInChangingValProgress();
		
	}
	
	protected abstract float getFromValueOf0to1();
	protected abstract float getToValueOf0to1();

	
	
	
	/**
	 * Clamps to 0..100, e.g. -5 becomes 0, 130 becomes 100 and 42 is returned unchanged.
	 */
	public static int correctVlcSoundVolume(int volumneFrom0to100) {
		
			if (volumneFrom0to100 < MIN_SOUND_VALUE) {
				
				volumneFrom0to100 = MIN_SOUND_VALUE;
			}
			
			if (volumneFrom0to100 > MAX_SOUND_VALUE) {
				
				volumneFrom0to100 = MAX_SOUND_VALUE;
			}
		
		return volumneFrom0to100;
		
	}
	
	
	
	/**
	 * Scales, then clamps: 0.5 gives 50, 1.2 gives 120 and then 100, -0.1 gives -10 and then 0;
	 * truncation makes 0.999 give 99.
	 */
	public static int convertVolume0to1ToVlcVolume0to100(final float volumeFrom0to1) {
		
		int volumeFrom0to100 = (int)(volumeFrom0to1 * MAX_SOUND_VALUE);
		
		volumeFrom0to100 = VlcAudioFader.correctVlcSoundVolume(volumeFrom0to100);
		
		return volumeFrom0to100;
			
	}

	

}
