/*
 * Drives one vlcj audio player for this player process: it prepares a track paused at a chosen
 * position and volume, starts it later through a delayed handler post, fades volume in or out with
 * VlcAudioFader, re-sends mute commands on a timer and reports snapshots of its state. The player
 * component and the current PrepareParams live together in playerFtParam, which every volume, seek
 * and fade method reads each time it runs. Callers must run prepareNextTrackFtPause before
 * playPlayer; readyToPlay stays false while a prepare is running, and getPositionMsec reports -1
 * until it finishes. The ceiling for every volume change is looked up from SoundCacheProvider by
 * the track's sound volume type and converted to the 0..1 scale.
 */
package com.fm.spproc.desktop.components;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.FadeInCmdParam;
import com.fm.core.FadeOutCmdParam;
import com.fm.core.PlayCmdParam;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PrepareParams;
import com.fm.core.SoundOptions;
import com.fm.core.enums.LibVlcState;
import com.fm.core.enums.SoundVolTrackType;
import com.fm.core.interfaces.AudioFaderListener;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.ProcessesUtil;
import com.fm.libcore4all.utils.SerializationUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.providers.BaseAudioFader;
import com.fm.providers.SoundCacheProvider;
import com.fm.spproc.core.enums.VolumeChangeSource;
import com.fm.spproc.desktop.provider.CmdsExchangeQueueProvider;
import com.fm.spproc.desktop.provider.Provider;
import com.fm.spproc.desktop.provider.RxHandler;
import com.fm.spproc.start.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.caprica.vlcj.binding.internal.libvlc_state_t;
import uk.co.caprica.vlcj.component.AudioMediaPlayerComponent;
import uk.co.caprica.vlcj.player.DefaultMediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayer;

public class VlcAudioPlayer {
    private final static String TAG = VlcAudioPlayer.class.getSimpleName();

    /**
     * Lowercased so getDurationMsec can search the lowercased text of a caught error without
     * regard to case; errors containing it are not logged.
     */
    private static final String ERR_TO_EXCLUDE = "java.lang.IllegalStateException: No media".toLowerCase(); 

    /**
     * Used only for non-streaming tracks whose params ask for online playback, where it becomes
     * the option ":network-caching=5000".
     */
    private static final int NETWORK_CACHING_MS = 5000;
    private PlayerInterfaces.PlayerListener listener = null;

    /**
     * Holds the player component and the PrepareParams of the current track; its params are
     * replaced on each prepare and read by fades, seeks and state snapshots that may run on other
     * threads, hence volatile.
     */
    private volatile VlcAudioPlayerFtParam playerFtParam = null;
    /**
     * Fallback duration taken from the track's segments; it is reset to 0 at the start of a
     * prepare and set at its end, and getDurationMsec uses it only when VLC reports no positive
     * length.
     */
    private final AtomicLong alDurationMs = new AtomicLong(0);
    /**
     * False while a track is being prepared, so getPositionMsec returns -1 instead of reading a
     * half-switched player.
     */
    private final AtomicBoolean readyToPlay = new AtomicBoolean(false);
    
    /**
     * The last fade-in and fade-out are kept so a new fade request can cancel one still running,
     * and so sound option changes can check whether a fade-in is still moving the volume.
     */
    private volatile VlcAudioFader fadeInAnimator;
    private volatile VlcAudioFader fadeOutAnimator;
    private volatile RxHandler rxHandler = new RxHandler();
    /**
     * Built when the instance is created; each read or write of it synchronizes on the model
     * object itself.
     */
    private volatile Model<PlayerProcessStateDescr> playerProcessStateDescrModel = new Model<>(createPlayerProcessStateDescr());
    
    /**
     * A single thread runs mute repeats, so two mute tasks never execute at the same moment.
     */
    private final ScheduledExecutorService muteExecutor = Executors.newSingleThreadScheduledExecutor();
    private volatile Future<?> muteScheduledTask = null;
    /**
     * Starts at -1 so the first mute task gets index 0; the index is only used in debug output.
     */
    private volatile AtomicLong countMutedTasks = new AtomicLong(-1);

    //for logic - as singleton
    private static final Model<VlcAudioPlayer> vlcAudioPlayerModel = new Model<VlcAudioPlayer>(null);
    /**
     * Creates the player lazily under the model's lock; after the first call, every call returns
     * the stored instance.
     */
    public static VlcAudioPlayer getInstance(){
        VlcAudioPlayer vlcAudio = null;
        synchronized (vlcAudioPlayerModel){
            vlcAudio = vlcAudioPlayerModel.getObject();
            if (vlcAudio == null) {
                vlcAudio = new VlcAudioPlayer();
            }
            vlcAudioPlayerModel.setObject(vlcAudio);
        }
        return vlcAudio;
    }

    /**
     * Creates the player holder with no params and no completion callback; if that throws, the
     * error is logged and the whole process is ended through Main.exitByApplication.
     */
    public VlcAudioPlayer() {
        try {
            playerFtParam = createVlcAudioPlayerFtParam(null, null);
        } catch (Throwable ex) {
            String message = "\n\n Can not to create vlc player. Something very wrong in OS or program...\n "
                    + "This player process will be destroyed right now! \n\n";
            getAppLogger().logError(TAG, message, ex);
            Main.exitByApplication();
        }
    }

    /**
     * Loads a track and leaves it paused at the requested position with the requested volume: it
     * silences any previous track, swaps in the new params, prepares and parses the media with
     * options picked by mode, then starts and pauses at volume 0, seeks, restores the volume and
     * finally marks the player ready.
     */
    public void   prepareNextTrackFtPause(PrepareParams prepareParams, float volumeFrom0to1, boolean streamingMode,
                                        String streamOptions) throws Throwable {

        ThreadType.checkNoVisualThread();
        String message = DevEnum.NEED_TO_REMOVE_BEFORE_COMMIT.getName() + "\n prepareNextTrackFtPause: ==========================================";

        // Cleared before anything changes so position reads return -1 during the switch.
        readyToPlay.set(false);
        // Validated before any state changes, so a volume outside 0..1 throws and leaves the
        // previous track untouched.
        AnyValueCheckers.throwIfValueNotIn0to1(volumeFrom0to1);

        //---------------------------------------------------------------------------
        PrepareParams prepareParamsOld = playerFtParam.getParams();
        // Only when a track was prepared before: it briefly plays and pauses the old media, then
        // forces its volume to 0 for up to 350 ms.
        fixVolumeFromPrevTrack(prepareParamsOld);

        // The old duration is dropped so nothing reports the previous track's length while the new
        // one is loading.
        alDurationMs.set(0);//reset
        playerFtParam.setLastSegment(null);//reset
        playerFtParam.setParams(prepareParams);
        // Puts the new params into the shared state descriptor and clears its error message.
        updatePlayerProcessStateDescrModelUsingNewParams(prepareParams);
        //---------------------------------------------------------------------------

        List<String> commonOptions = getCommonMediaOptionsForPlayTs();
        // Streaming mode puts the caller's option string first, followed by the common options;
        // the other two branches differ only in whether the network caching option is added.
        if (streamingMode){
            List<String> resultMediaOptions = new ArrayList<>();
            resultMediaOptions.add(streamOptions);
            resultMediaOptions.addAll(commonOptions);

            getPlayer().prepareMedia(prepareParams.url
                    , resultMediaOptions.toArray(new String[resultMediaOptions.size()]));
        } else {
            // For playback of http/https links.
            boolean needToPlayOnline = playerFtParam.getParams().needToPlayOnline;
            if (needToPlayOnline) {
                String optionsToPlayOnline = ":network-caching=" + NETWORK_CACHING_MS;

                List<String> resultMediaOptions = new ArrayList<>();
                resultMediaOptions.add(optionsToPlayOnline);
                resultMediaOptions.addAll(commonOptions);

                getPlayer().prepareMedia(playerFtParam.getParams().url
                        , resultMediaOptions.toArray(new String[resultMediaOptions.size()]));
            } else {
                List<String> resultMediaOptions = new ArrayList<>();
                resultMediaOptions.addAll(commonOptions);

                getPlayer().prepareMedia(prepareParams.url
                        , resultMediaOptions.toArray(new String[resultMediaOptions.size()]));
            }
        }

        // Parsing lets VLC fill in the media metadata, which getDurationMsec reads for the track
        // length.
        getPlayer().parseMedia();

        // The target VLC volume is computed here but only applied after start, pause and seek have
        // happened at volume 0.
        int vlcVolume = VlcAudioFader.convertVolume0to1ToVlcVolume0to100(volumeFrom0to1);
        // Zero volume keeps the short start before the pause from being heard.
        setVolumeFrom0to100(0, VolumeChangeSource.VLCAudioPlayer_prepareNextTrackFtPause_1);

        startAndPause();

        // A position of 0 or below skips seeking, leaving the track at its start.
        if (prepareParams.positionMsec > 0) {
            seek(prepareParams.positionMsec);
        }

        setVolumeFrom0to100(vlcVolume, VolumeChangeSource.VLCAudioPlayer_prepareNextTrackFtPause_2);

        // Set only now so the fallback duration belongs to the new track, and readyToPlay comes
        // last so readers only see fully prepared state.
        alDurationMs.set(prepareParams.getSegmentsDuration());
        readyToPlay.set(true);
    }

    /**
     * One shared Runnable, so removeCallbacks in playPlayer can withdraw a play that was posted
     * earlier and not yet run; errors are logged because it runs on the handler, not in the
     * caller.
     */
    private Runnable playDelayed = new Runnable() {
        @Override
        public void run() {
            try{
                play();
            } catch (Throwable ex){
                getAppLogger().logError(TAG, "", ex);
            }
        }
    };

    /**
     * The delay value in the command is an absolute system time: a time 1500 ms ahead is posted
     * with a 1500 ms delay and a past time with 0; any pending play is removed first, so only the
     * latest request runs.
     */
    public void playPlayer(PlayCmdParam param) throws Throwable {
        ThreadType.checkNoVisualThread();
        rxHandler.removeCallbacks(playDelayed);

        long delayMs = determineFadeInFadeOutDelay(param.getDelayBeforePlayMs());
        rxHandler.postDelayed(playDelayed, delayMs);
    }

    public void pausePlayer() throws Throwable{
        ThreadType.checkNoVisualThread();
        // setPause(true) pauses without toggling, so calling it on an already paused player keeps
        // it paused.
        getPlayer().setPause(true);
        addPlayPauseInfoToDebug("PAUSE()");
    }

    public void stopPlayer() throws Throwable {
        ThreadType.checkNoVisualThread();
        getPlayer().stop();
    }

    /**
     * Options added to every prepared media in all three prepare branches.
     */
    protected List<String> getCommonMediaOptionsForPlayTs() {
        List<String> commonOptions = new ArrayList<>();
        // disables the MPEG-TS continuity counter check
        commonOptions.add(":no-ts-cc-check");
        return commonOptions;
    }

    /**
     * Updates the shared descriptor in place under its lock and resets the error message to empty,
     * so an error from the previous track is not reported for the new one.
     */
    protected void updatePlayerProcessStateDescrModelUsingNewParams(PrepareParams prepareParams) throws Throwable {
        synchronized (playerProcessStateDescrModel){
            PlayerProcessStateDescr playerProcessStateDescr = playerProcessStateDescrModel.getObject();
            playerProcessStateDescr.setPrepareParams(prepareParams);
            playerProcessStateDescr.setNotifyOnErrorWithErrorMessage("");

            playerProcessStateDescrModel.setObject(playerProcessStateDescr);
        }
    }

    /**
     * With no previous params nothing has been loaded, so there is nothing to silence.
     */
    protected void fixVolumeFromPrevTrack(PrepareParams prepareParamsOld) throws Throwable {

        if (prepareParamsOld != null) {
            getPlayer().play();
            getPlayer().pause();

            trySetNewVolumeInCycle(0, 350, VolumeChangeSource.VLCAudioPlayer_applyNewSoundOptionsToAllActivePlayers_3);
        }
    }

    // Repeats setting the volume until the player reports it or the time is up
    protected void trySetNewVolumeInCycle(int vlcVolumeFrom0to100, long maxTimeToExecMs, VolumeChangeSource volumeChangeSource) throws Throwable {
        ThreadType.checkNoVisualThread();
        String exitReason = "";

        long waitIntervalMs = 70; //pause between attempts
        long startMs = System.currentTimeMillis();
        boolean exit = false;
        while (!exit){

            setVolumeFrom0to100(vlcVolumeFrom0to100, volumeChangeSource);
            if (vlcVolumeFrom0to100 == playerFtParam.getVolumeByAdapter()){
                exitReason = "Volume was changed";
                exit = true;
            }
            long diffMs = System.currentTimeMillis() - startMs;
            // Checked even after a success, so if both hold, the recorded reason is the timeout.
            if (diffMs >= maxTimeToExecMs){
                exitReason = "Timeout is expired";
                exit = true;
            }
            if (!exit){
                getThreadUtils().safeSleep(waitIntervalMs);
            }
        }

        String funcName = "trySetNewVolumeInCycle";
        String message = DevEnum.NEED_TO_REMOVE_BEFORE_COMMIT.getName() + "\n " + funcName + "\n"
                + " exitReason = " + exitReason
                + "\n maxTimeToExecMs = " + maxTimeToExecMs
                + "\n vlcVolumeFrom0to100 to set = " + vlcVolumeFrom0to100
                + "\n volumeChangeSource = " + volumeChangeSource
                ;
    }

    /**
     * Turns an absolute start time into a delay from now, clamped to 0: a start 2000 ms in the
     * future gives 2000, one 300 ms in the past gives 0.
     */
    protected long determineFadeInFadeOutDelay(long absoluteSystemTimeToStartMs){
        long currTimeMs = System.currentTimeMillis();
        long delay = absoluteSystemTimeToStartMs - currTimeMs;
        if (delay < 0) {
            delay = 0;
        }

        return delay;
    }

    /**
     * Any running fade is cancelled first so two faders never drive the volume at once.
     */
    public void fadeOutProc(FadeOutCmdParam param, VolumeChangeSource volumeChangeSource) {
        cancelFadeAnimators();

        long delay = determineFadeInFadeOutDelay(param.getSystemTimeToFadeStartMs());

        // A fraction of the current maximum: 0.2 with a maximum of 0.8 ends the fade at 0.16.
        float endVolumeFrom0to1inPercents = param.getEndVolumeFrom0to1inPercents();
        fadeOut(delay, param.getFadeInOutDuration(), endVolumeFrom0to1inPercents, volumeChangeSource);
    }

    public void fadeInProc(FadeInCmdParam param, VolumeChangeSource volumeChangeSource) {

        // Cancelling first stops a running fade-out from pulling the volume down while this
        // fade-in raises it.
        cancelFadeAnimators();

        long delay = determineFadeInFadeOutDelay(param.getSystemTimeToFadeStartMs());
        fadeIn(delay, param.getFadeInOutDuration(), param.getStartVolumeFrom0to1inPercents(), volumeChangeSource);
    }

    /**
     * With no delay and no duration the volume jumps straight to the maximum and the start
     * fraction is not used.
     */
    private void fadeIn(long delay, long duration, float minSoundVolumeOf0to1inPercents, VolumeChangeSource volumeChangeSource){
        if (delay == 0 && duration == 0) {
            setPlayerVolumeAsSafe(getActualMaxVolumeFrom0to1(playerFtParam.getParams()), volumeChangeSource);
        } else {
            fadeInAnimator = createFadeInAnimator(delay, duration, minSoundVolumeOf0to1inPercents);

            fadeInAnimator.start();
        }
    }

    /**
     * Both ends are computed from playerFtParam's current params whenever the fader calls these
     * methods: the fade starts at the given fraction of the maximum and ends at the maximum, so a
     * fraction of 0.5 with a maximum of 0.8 fades from 0.4 to 0.8.
     */
    protected VlcAudioFader createFadeInAnimator(long delay, long duration, float minSoundVolumeOf0to1inPercents) {
        VlcAudioFader fadeInAnimatorResult = new VlcAudioFader(playerFtParam.getPlayer(), delay, duration, null
                , true) {
            @Override
            protected float getFromValueOf0to1() {
                return minSoundVolumeOf0to1inPercents * getActualMaxVolumeFrom0to1(playerFtParam.getParams());
            }

            @Override
            protected float getToValueOf0to1() {
                float result = getActualMaxVolumeFrom0to1(playerFtParam.getParams());

                return result;
            }
        };
        return fadeInAnimatorResult;
    }

    public void play() {
        getPlayer().play();
        addPlayPauseInfoToDebug("PLAY()");
    }

    private void addPlayPauseInfoToDebug(String cmdName) {
    }

    /**
     * Converts milliseconds to the 0..1 position VLC expects: 30000 ms in a 120000 ms track gives
     * 0.25; a target of 0 or less, or an unknown duration, goes to position 0, and failures are
     * only logged.
     */
    public void seek(long msec) {
        try{
            if (msec > 0 && getDurationMsec() > 0) {
                getPlayer().setPosition((float)msec / getDurationMsec());
            } else {
                getPlayer().setPosition(0);
            }
        } catch (Throwable e){
            getAppLogger().logError(TAG, "seek(): ", e);
        }
    }

    /**
     * Returns null when the holder has no component; most callers use the result directly.
     */
    private MediaPlayer getPlayer() {
        MediaPlayer result = getPlayerByAudioComponent(playerFtParam.getPlayer());

        return result;
    }

    /**
     * Locks on the component, the same lock stopAnyPlayerAsSafe holds while stopping it, so the
     * media player is not fetched during a stop.
     */
    private MediaPlayer getPlayerByAudioComponent(AudioMediaPlayerComponent audioMediaPlayerComponent) {
        MediaPlayer result = null;
        if (audioMediaPlayerComponent != null) {
            synchronized (audioMediaPlayerComponent){
                result = audioMediaPlayerComponent.getMediaPlayer();
            }
        }
        return result;
    }

    /**
     * True for buffering, playing, paused, stopped and ended; any other libvlc state, such as
     * opening or error, gives false.
     */
    protected boolean isEnableToVolumeChanging(libvlc_state_t vlcPlayerState) {
        boolean enable = false;

        if (vlcPlayerState == libvlc_state_t.libvlc_Buffering
                || vlcPlayerState == libvlc_state_t.libvlc_Playing
                || vlcPlayerState == libvlc_state_t.libvlc_Paused
                || vlcPlayerState == libvlc_state_t.libvlc_Stopped
                || vlcPlayerState == libvlc_state_t.libvlc_Ended
        ) {
            enable = true;
        }
        return enable;
    }

    /**
     * Only started faders are cancelled; a fader that was created but never started is left alone.
     */
    public void cancelFadeAnimators() {
        if (fadeInAnimator != null && fadeInAnimator.isStarted()) {
            fadeInAnimator.cancel();
        }

        if (fadeOutAnimator != null && fadeOutAnimator.isStarted()) {
            fadeOutAnimator.cancel();
        }
    }

    /**
     * Every finished fade-out ends with the player stopped, whether the fade ran on a fader or was
     * applied at once.
     */
    protected AudioFaderListener createFadeOutListener(boolean doPrepare) {
        AudioFaderListener fadeOutListener = new AudioFaderListener() {
            @Override
            public void onFinished(BaseAudioFader audioFader) {

                stopAllPlayersAsSafe();
            }
        };

        return fadeOutListener;
    }

    private void stopAllPlayersAsSafe() {
        stopAnyPlayerAsSafe(playerFtParam.getPlayer());
    }

    /**
     * Runs under the component's lock; a DefaultMediaPlayer is stopped only if the component is
     * not yet released, any other player is stopped directly, and failures are logged rather than
     * thrown.
     */
    protected void stopAnyPlayerAsSafe(AudioMediaPlayerComponent audioMediaPlayerComponent) {
        try{
            if (audioMediaPlayerComponent != null) {
                synchronized (audioMediaPlayerComponent){
                    if (audioMediaPlayerComponent.getMediaPlayer() instanceof DefaultMediaPlayer) {
                        boolean released = VlcAudioFader.isAudioMediaPlayerComponentReleased(audioMediaPlayerComponent);
                        if (!released) {
                            VlcAudioFader.stopAudioMediaPlayerComponent(audioMediaPlayerComponent);
                        }
                    } else{
                        VlcAudioFader.stopAudioMediaPlayerComponent(audioMediaPlayerComponent);
                    }
                }
            }
        } catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
    private ObjectMapper getJacksonMapper() {return  Provider.getAppWrapper().getJacksonMapper();}

    /**
     * With no delay and no duration the end volume is applied at once and the listener is called
     * directly with a null fader, so the stop happens on the caller's thread before this returns.
     */
    private void internalFadeOut(long delay, long duration, float endVolumeFrom0to1inPercents, boolean doPrepare, VolumeChangeSource volumeChangeSource) {
        AudioFaderListener fadeOutListener = createFadeOutListener(doPrepare);

        if (delay == 0 && duration == 0){
            

            // End volume as a fraction of the track's maximum, e.g. 0 gives silence before the
            // stop.
            float volumeFrom0to1 = endVolumeFrom0to1inPercents * getActualMaxVolumeFrom0to1(playerFtParam.getParams());
            setPlayerVolumeAsSafe(volumeFrom0to1, volumeChangeSource);

            fadeOutListener.onFinished(null);
        } else {
            fadeOutAnimator = createFadeOutAnimator(delay, duration, endVolumeFrom0to1inPercents, fadeOutListener);

            fadeOutAnimator.start();
        }
    }

    /**
     * The fade starts at the current maximum and ends at the given fraction of it: 0.25 with a
     * maximum of 0.8 fades from 0.8 to 0.2; both values are computed when the fader asks for them.
     */
    protected VlcAudioFader createFadeOutAnimator(long delay, long duration, float endVolumeFrom0to1inPercents
            , AudioFaderListener fadeOutListener) {

        VlcAudioFader fadeOutAnimatorResult = new VlcAudioFader(playerFtParam.getPlayer(), delay, duration, fadeOutListener
                , false) {
            @Override
            protected float getFromValueOf0to1() {
                float result = getActualMaxVolumeFrom0to1(playerFtParam.getParams());

                return result;
            }

            @Override
            protected float getToValueOf0to1() {
                float result = endVolumeFrom0to1inPercents * getFromValueOf0to1();

                return result;
            }
        };
        return fadeOutAnimatorResult;
    }

    protected static SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

    public boolean isReadyToPlay() {
        return readyToPlay.get();
    }

    /**
     * Does nothing until a track has been prepared, since the volume ceiling depends on its
     * params.
     */
    protected void fadeOut(long delay, long duration, float endVolumeFrom0to1inPercents, VolumeChangeSource volumeChangeSource){
        if (playerFtParam.getParams() != null) {
            internalFadeOut(delay, duration, endVolumeFrom0to1inPercents, false, volumeChangeSource);
        }
    }

    /**
     * Returns -1 before a track is ready or when reading fails; a negative VLC position is
     * reported as the full duration, otherwise the fraction is scaled: 0.5 of 200000 ms gives
     * 100000.
     */
    public long getPositionMsec(){
        long currPosition = -1;
        if (isReadyToPlay()) {
            try {
                // relative position in the range 0..1
                float pos = getPlayer().getPosition();

                long durationMs = getDurationMsec();
                if (pos < 0) {
                    currPosition = durationMs;
                } else {
                    currPosition = Math.round(durationMs * pos);
                }
            } catch (Throwable e) {
                getAppLogger().logError(TAG, "getPositionMsec(): ", e);
                currPosition = -1;
            }
        }

        return currPosition;
    }

    /**
     * Prefers the length from VLC's media metadata when it is positive and otherwise returns the
     * segment-based fallback, e.g. 0 from VLC keeps a fallback of 180000.
     */
    public long getDurationMsec() {
        long result = alDurationMs.get();
        try {
            if (getPlayer() != null && getPlayer().getMediaMeta() != null) {
                long durationByVlcPlayerMs = getPlayer().getMediaMeta().getLength();
                if (durationByVlcPlayerMs > 0) {
                    result = durationByVlcPlayerMs;
                }
            }
        } catch (Throwable e){
            String errAsStr = getConvertUtils().convertThrowableToString(e);
            // Errors whose text includes the "no media" message are not logged, since they are
            // expected when nothing is loaded; all other errors are logged.
            if (errAsStr.isEmpty() || !errAsStr.toLowerCase().contains(ERR_TO_EXCLUDE)) {
                getAppLogger().logError(TAG, "getDurationMsec(): ", e);
            }
        }
        return result;
    }

    /**
     * Cancels the previous mute task and schedules a new one that re-sends the mute value every
     * 200 ms starting at once; each run adds 200 to its elapsed count, so the 15th run reaches
     * 3000 ms and cancels itself.
     */
    public void setMute(boolean valueNewMute) throws Throwable {
        ThreadType.checkNoVisualThread();

        boolean useDebugOutput = false;
        // Snapshot of the incremented counter that identifies this task in debug output.
        Model<Long> countMutedTasksLoc = new Model<>(countMutedTasks.get());

        cancelMuteScheduledTask(muteScheduledTask, countMutedTasksLoc.getObject(), useDebugOutput);

        countMutedTasksLoc.setObject(countMutedTasksLoc.getObject() + 1);
        countMutedTasks.set(countMutedTasksLoc.getObject());

        long timeToExecMs = 3000;
        long periodMs = 200;

        // Each task cancels its own future: the shared field may already hold a newer task.
        Model<Future<?>> ownScheduledTask = new Model<>(null);

        // repeats the mute command periodically until timeToExecMs has passed
        Runnable taskToMute = new Runnable() {
            long execTimeMs = 0;

            @Override
            public void run() {
                execTimeMs = execTimeMs + periodMs;

                getPlayer().mute(valueNewMute);

                if (useDebugOutput){
                    System.out.println("currTask = " + countMutedTasksLoc.getObject() + "; muteVal = " + valueNewMute + "; execTimeMs = "
                            + execTimeMs);
                }
                // Cancels only its own future, so a newer task stored in the shared field keeps
                // running.
                if (execTimeMs >= timeToExecMs){
                    cancelMuteScheduledTask(ownScheduledTask.getObject(), countMutedTasksLoc.getObject(), useDebugOutput);

                    if (useDebugOutput) {
                        System.out.println("theEnd of mute timer; task id = " + countMutedTasksLoc.getObject());
                    }
                }
            }
        };

        muteScheduledTask = muteExecutor.scheduleAtFixedRate(taskToMute, 0, periodMs, TimeUnit.MILLISECONDS);
        // Stored after scheduling; the task only reads it on its 15th run, about 2.8 seconds
        // later.
        ownScheduledTask.setObject(muteScheduledTask);
    }

    /**
     * Skips a null or already cancelled future; cancel(true) also interrupts the run if it is
     * executing.
     */
    protected Future<?> cancelMuteScheduledTask(Future<?> muteScheduledTaskLoc, long countMutedTasksLoc, boolean useDebugOutput) {
        if (muteScheduledTaskLoc != null && !muteScheduledTaskLoc.isCancelled()) {
            muteScheduledTaskLoc.cancel(true);
            if (useDebugOutput) {
                System.out.println(String.format("mute task with index = %s was canceled", countMutedTasksLoc));
            }
        }
        return muteScheduledTaskLoc;
    }

    public void setVolume(float volumeFrom0to1, VolumeChangeSource volumeChangeSource) {
        setPlayerVolumeAsSafe(volumeFrom0to1, volumeChangeSource);
    }

    /**
     * Validates the 0..1 range, skips the change when the component is released or no player
     * exists, and logs any failure instead of throwing it.
     */
    private void setPlayerVolumeAsSafe(float volumeFrom0to1, VolumeChangeSource volumeChangeSource) {
        try {
            AnyValueCheckers.throwIfValueNotIn0to1(volumeFrom0to1);

            boolean released = VlcAudioFader.isAudioMediaPlayerComponentReleased(playerFtParam.getPlayer());
            if (!released && getPlayer() != null) {
                int vlcVolumeFrom0to100 = VlcAudioFader.convertVolume0to1ToVlcVolume0to100(volumeFrom0to1);

                setVolumeFrom0to100(vlcVolumeFrom0to100, volumeChangeSource);
            }
        } catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    public int getVolumeFrom0to100(){
        return getPlayer().getVolume();
    }

    /**
     * Builds a refreshed snapshot with the given params and a fixed error message under the
     * descriptor lock, then posts it as an event on the command exchange queue outside the lock.
     */
    protected void notifyOnError(PrepareParams preparedParams, Throwable t
            , Model<RunnableWithParam<Boolean>> prepareCallbackModel) {
        PlayerProcessStateDescr stateOne = null;
        synchronized (playerProcessStateDescrModel){
            stateOne = getPlayerProcessStateDescrCloned();
            stateOne.setPrepareParams(preparedParams);
            stateOne.setNotifyOnErrorWithErrorMessage("VLC playback error occured.");
        }

        getCmdsExchangeQueueProvider().addEvent(stateOne);

    }

    /**
     * A null VLC state is mapped to id 0 before conversion.
     */
    protected LibVlcState createByLibvlc_state_t() {
        libvlc_state_t state = getPlayer().getMediaState();
        int stateId = 0;
        if (state != null) {
            stateId = state.intValue();
        }

        LibVlcState libVlcState = LibVlcState.createById(stateId);
        return libVlcState;
    }

    /**
     * Refreshes the shared descriptor with live state, volume, duration and position under its
     * lock, then returns what cloneAsSafe produces from it instead of the model's own object.
     */
    public PlayerProcessStateDescr getPlayerProcessStateDescrCloned() {
        PlayerProcessStateDescr result = null;

        synchronized (playerProcessStateDescrModel){
            PlayerProcessStateDescr playerProcessStateDescr = playerProcessStateDescrModel.getObject();
            LibVlcState libVlcState = createByLibvlc_state_t();
            playerProcessStateDescr.setLibVlcState(libVlcState);
            playerProcessStateDescr.setCurrSoundVolume(getPlayer().getVolume());
            long durationMs = getDurationMsec();
            playerProcessStateDescr.setDurationByVlcPlayerMs(durationMs);
            long positionMs = getPositionMsec();
            playerProcessStateDescr.setCurrPositionMs(positionMs);
            playerProcessStateDescrModel.setObject(playerProcessStateDescr);

            result = (PlayerProcessStateDescr) SerializationUtils.getInstance()
                    .cloneAsSafe(getAppLogger(), playerProcessStateDescr, false);
        }

        return result;
    }

    /**
     * The track's volume type selects a 0..100 level from SoundCacheProvider, which SoundOptions
     * converts to the 0..1 scale used for every volume ceiling.
     */
    protected static float getActualMaxVolumeFrom0to1(PrepareParams params){
        float resultOf0to100 = getActualMaxVolumeFrom0to100(params);
        float resultOf0to1 = SoundOptions.convertSoundCacheProvValueToJfxVolume(resultOf0to100);

        return resultOf0to1;
    }

    protected static float getActualMaxVolumeFrom0to100(PrepareParams params){
        SoundVolTrackType soundVolTrackTypeLoc = null;
        // Null params pass a null track type on to SoundCacheProvider.
        if (params != null) {
            soundVolTrackTypeLoc = params.soundVolTrackType;
        }
        float resultOf0to100 = getSoundCacheProvider().getSoundVolumeBySoundVolTrackTypeAsSafe(soundVolTrackTypeLoc);
        return resultOf0to100;
    }

    protected void applyNewVolumeBySoundOptions(VolumeChangeSource volumeChangeSource) throws Throwable {
        ThreadType.checkNoVisualThread();

        float resultOf0to1 = getActualMaxVolumeFrom0to1(playerFtParam.getParams());
        setPlayerVolumeAsSafe(resultOf0to1, volumeChangeSource);
    }

    /**
     * While a fade-in is still moving the volume, the new options are not applied, so the fade is
     * not overridden; once it is done, or if no fade-in was ever created, the new maximum is
     * applied directly.
     */
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        ThreadType.checkNoVisualThread();
        if (fadeInAnimator != null){
            boolean noFadeProcessInProgress = fadeInAnimator.isNotInChangingValProgress();
            if (noFadeProcessInProgress) {
                applyNewVolumeBySoundOptions(VolumeChangeSource.VLCAudioPlayer_applyNewSoundOptionsToAllActivePlayers_1);
            }
        } else {
            applyNewVolumeBySoundOptions(VolumeChangeSource.VLCAudioPlayer_applyNewSoundOptionsToAllActivePlayers_2);
        }
    }

    /**
     * Called from a field initializer, so Main must already hold player process options when an
     * instance is built.
     */
    protected PlayerProcessStateDescr createPlayerProcessStateDescr() {
        PlayerProcessStateDescr playerProcessStateDescr = new PlayerProcessStateDescr();
        playerProcessStateDescr.setPlayerProcessName(Main.getMain().getPlayerProcessOptions().getPlayerProcessName());
        String myProcessId = ProcessesUtil.getInstance().getMyOwnProcessIdAsSafe(getAppLogger());
        playerProcessStateDescr.setProcessId(myProcessId);
        playerProcessStateDescr.setFullPathToProcessFolder(getJavaSystemProps().getCurrentDir());

        return playerProcessStateDescr;
    }

    protected ProcessesUtil getProcessesUtil() {
        return ProcessesUtil.getInstance();
    }

    protected JavaSystemProps getJavaSystemProps() {
        return JavaSystemProps.getInstance();
    }

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    /**
     * On Windows this uses start() then pausePlayer. Other systems use start/pause and give the
     * player 100 ms before any following seek; start waits until VLC plays, since a pause sent
     * while the media is still opening is ignored and the track would play on.
     */
    protected void startAndPause() throws Throwable{
        ThreadType.checkNoVisualThread();
        boolean windows = getOSValidator().isWindows();
        if (windows) {
            getPlayer().start();
            // pausePlayer repeats the thread check and uses setPause(true).
            pausePlayer();
        } else {
            getPlayer().start();
            getPlayer().pause();

            // Gives the player 100 ms after the pause before the seek that may follow.
            getThreadUtils().safeSleep(100);
        }
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected CmdsExchangeQueueProvider getCmdsExchangeQueueProvider() {
        return CmdsExchangeQueueProvider.getInstance();
    }

    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    /**
     * Sets the volume, waits 50 ms and reads it back; if VLC reports a different value it sets it
     * once more without checking again, e.g. setting 70 and reading 0 triggers one more attempt.
     */
    protected void setVolumeFrom0to100(int vlcVolumeFrom0to100, VolumeChangeSource volumeChangeSource){
        setVolumeForMediaPlayerAsSafe(getPlayer(), vlcVolumeFrom0to100, volumeChangeSource);

        getThreadUtils().safeSleep(50);

        int readedVolume = getPlayer().getVolume();
        if (vlcVolumeFrom0to100 != readedVolume){//retry once if the player did not take the new volume
            setVolumeForMediaPlayerAsSafe(getPlayer(), vlcVolumeFrom0to100, volumeChangeSource);
        }
    }

    public static void setVolumeForMediaPlayerAsSafe(MediaPlayer mediaPlayer, int vlcVolumeFrom0to100, VolumeChangeSource volumeChangeSource){
        try {
            if (mediaPlayer != null) {
                // The requested value is passed through VlcAudioFader.correctVlcSoundVolume, and
                // the corrected value is what reaches VLC; a null player is skipped and errors are
                // logged.
                int vlcVolumeFrom0to100Actual = VlcAudioFader.correctVlcSoundVolume(vlcVolumeFrom0to100);

                String message = DevEnum.NEED_TO_REMOVE_BEFORE_COMMIT.getName()
                        + "\n setVolumeForMediaPlayerAsSafe: "
                        + String.format("\n volumeChangeSource = %s", volumeChangeSource)
                        + String.format("\n vlcVolumeFrom0to100 = %s", vlcVolumeFrom0to100)
                        + String.format("\n vlcVolumeFrom0to100Actual = %s", vlcVolumeFrom0to100Actual)
                        ;

                mediaPlayer.setVolume(vlcVolumeFrom0to100Actual);
            }
        } catch (Throwable ex){
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Completion notices are ignored, while errors are passed to this player's notifyOnError so
     * they reach the command exchange queue.
     */
    protected VlcAudioPlayerFtParam createVlcAudioPlayerFtParam(PrepareParams params
            , RunnableWithParam<Boolean> doneRunnable) throws Throwable {
        VlcAudioPlayerFtParam result = new VlcAudioPlayerFtParam(params, doneRunnable) {

            @Override
            public void notifyOnCompleted() {
            }

            @Override
            public void notifyOnError(PrepareParams params, Throwable t
                    , Model<RunnableWithParam<Boolean>> prepareCallbackModel) {
                VlcAudioPlayer.this.notifyOnError(params, t, prepareCallbackModel);
            }
        };
        return result;
    }
}
