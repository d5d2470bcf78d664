/*
 * Manual check routines that drive the singleton VlcAudioPlayer and CmdExecQueueProvider, then
 * wait on fixed sleeps so a person can hear each effect; a few compare state before and after and
 * throw when nothing changed. Most play scenarios share one sequence: build PrepareParams for
 * URL_TO_PLAY, call prepareNextTrackFtPause on the player directly with a starting volume, then
 * enqueue a play command through the queue followed by the command under test. Other routines
 * round-trip commands and player state through JSON, post to the server, or exercise parking and
 * wait/notify between two threads. Collaborators come from protected getters over singletons,
 * looked up on every call.
 */
package com.fm.spproc.desktop.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.InterProcessCmdFtResultsFactory;
import com.fm.core.MediaSegment;
import com.fm.core.PlayCmdParam;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.PrepareParams;
import com.fm.core.SoundOptions;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.InterProcessCommandType;
import com.fm.core.enums.StreamType;
import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.CompareUtils;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.HttpUtils;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.providers.SoundCacheProvider;
import com.fm.spproc.desktop.components.VlcAudioPlayer;
import com.fm.spproc.start.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public class HumanCmdChecker {
    /**
     * Log tag used when determineUrlToPlayAsSafe catches an exception.
     */
    private static final String TAG = HumanCmdChecker.class.getName();

    /**
     * Resolved once at class initialization; it keeps the initial empty result when no candidate
     * file exists or the lookup throws, and every play scenario passes it to
     * createPrepareParamsForUrl unchanged.
     */
    private static final String URL_TO_PLAY = determineUrlToPlayAsSafe();

    /**
     * Unlike the other scenarios, both steps go straight to the player: it is prepared at volume
     * 0.8 and started through playPlayer with a zero start delay, with no command passing through
     * the queue.
     */
    public void checkFirstLoad() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0.8f, false, "");

        PlayCmdParam param = new PlayCmdParam();
        param.setDelayBeforePlayMs(0);
        getVLCAudioPlayer().playPlayer(param);
    }

    /**
     * Prepares at volume 0 and runs the same play plus fade-in batch twice, first fading from 0
     * and then from 0.4, so the two starts can be compared by ear.
     */
    public void playFtFadeIn() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        // Fade commands take an absolute wall-clock start in milliseconds, here one second ahead;
        // with a 3000 ms duration the first fade is due to end about 4000 ms from now.
        long absoluteTimeToStart = System.currentTimeMillis() + 1000;

        long fadeInDurationMs = 3000;
        float startVolumeFrom0to1 = 0;
        InterProcessCmdFtResults fadeIn = getInterProcessCmdFtResultsFactory().createFadeInCommand(
                getAppLogger(), absoluteTimeToStart, fadeInDurationMs, startVolumeFrom0to1);

        // Play and fade-in go in as one list, so the queue receives them together and in this
        // order.
        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd, fadeIn));

        // 3000 ms fade plus a 2000 ms margin: the 5000 ms wait outlasts the first fade before the
        // second batch is queued.
        getThreadUtils().safeSleep(fadeInDurationMs + 2000);

        // The second batch reuses absoluteTimeToStart, which by now lies about 4000 ms in the
        // past; only the start volume differs.
        startVolumeFrom0to1 = 0.4f;
        fadeIn = getInterProcessCmdFtResultsFactory().createFadeInCommand(
                getAppLogger(), absoluteTimeToStart, fadeInDurationMs, startVolumeFrom0to1);

        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd, fadeIn));

        getThreadUtils().safeSleep(fadeInDurationMs + 2000);
        System.out.println("playFtFadeIn: END");
    }

    /**
     * Prepares at full volume and enqueues play plus a fade-out scheduled 2000 ms ahead for 3000
     * ms, then returns at once, so callers must keep the process busy until the fade is due to
     * end.
     */
    protected void playFtFadeOutCoreFtStop(float startVolumeFrom0to1) throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 1f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        // Absolute start two seconds ahead; together with the 3000 ms duration the fade-out is due
        // to finish about 5000 ms after this line.
        long absoluteTimeToStart = System.currentTimeMillis() + 2000;

        long fadeOutDurationMs = 3000;
        InterProcessCmdFtResults fadeOut = getInterProcessCmdFtResultsFactory().createFadeOutCommand(
                getAppLogger(), absoluteTimeToStart, fadeOutDurationMs, 0.25f);

        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd, fadeOut));
    }

    public void playFtFadeOut() throws Throwable {
        ThreadType.checkNoVisualThread();

        float startVolumeFrom0to1 = 1.0f;
        playFtFadeOutCoreFtStop(startVolumeFrom0to1);

        // 5000 ms covers the 2000 ms start delay plus the 3000 ms fade scheduled by
        // playFtFadeOutCoreFtStop.
        getThreadUtils().safeSleep(5000);
        System.out.println("playFtFadeOut: END");
    }

    /**
     * Plays for about 2.5 s and then sends PAUSE as a separate event, so the pause reaches the
     * player only after audio has been running.
     */
    public void playFtPause() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0.8f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        // A single-element list: the queue accepts batches, and here the play command travels
        // alone.
        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd));

        getThreadUtils().safeSleep(2500);

        InterProcessCmdFtResults pauseCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(
                InterProcessCommandType.PAUSE);
        getCmdExecQueueProvider().addEvent(Arrays.asList(pauseCmd));
    }

    /**
     * Same timing as playFtFadeIn's sibling playFtPause, but the second command is STOP.
     */
    public void playFtStop() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0.8f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd));

        getThreadUtils().safeSleep(2500);

        InterProcessCmdFtResults stopCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(
                InterProcessCommandType.STOP);
        getCmdExecQueueProvider().addEvent(Arrays.asList(stopCmd));
    }

    /**
     * Volume is given as a fraction from 0 to 1: after 2.5 s of playback it drops to 0.4, and 2.5
     * s later it rises to 0.9.
     */
    public void playFtSetSoundVolume() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0.8f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd));
        getThreadUtils().safeSleep(2500);

        InterProcessCmdFtResults setSoundVolumeCmd =
                getInterProcessCmdFtResultsFactory().createSetSoundVolumeCommand(0.4f);
        getCmdExecQueueProvider().addEvent(Arrays.asList(setSoundVolumeCmd));
        getThreadUtils().safeSleep(2500);

        setSoundVolumeCmd =
                getInterProcessCmdFtResultsFactory().createSetSoundVolumeCommand(0.9f);
        getCmdExecQueueProvider().addEvent(Arrays.asList(setSoundVolumeCmd));
    }

    /**
     * Seeks are in milliseconds: after 2.5 s of playback it jumps to the 20000 ms mark, then 2.5 s
     * later back to the start.
     */
    public void playFtSeekMs() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0.8f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd));
        getThreadUtils().safeSleep(2500);

        InterProcessCmdFtResults seekMsCommand =
                getInterProcessCmdFtResultsFactory().createSeekMsCommand(20000);
        getCmdExecQueueProvider().addEvent(Arrays.asList(seekMsCommand));
        getThreadUtils().safeSleep(2500);

        seekMsCommand =
                getInterProcessCmdFtResultsFactory().createSeekMsCommand(0);
        getCmdExecQueueProvider().addEvent(Arrays.asList(seekMsCommand));
    }

    /**
     * Toggles mute on after 2.5 s of playback and off again 2.5 s later; the volume set at prepare
     * time is not touched.
     */
    public void playFtSetMute() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0.8f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd));
        getThreadUtils().safeSleep(2500);

        InterProcessCmdFtResults setMuteCommand = getInterProcessCmdFtResultsFactory().createSetMuteCommand(true);
        getCmdExecQueueProvider().addEvent(Arrays.asList(setMuteCommand));
        getThreadUtils().safeSleep(2500);

        setMuteCommand = getInterProcessCmdFtResultsFactory().createSetMuteCommand(false);
        getCmdExecQueueProvider().addEvent(Arrays.asList(setMuteCommand));
    }

    /**
     * Starts playback, waits 2.5 s, then enqueues LETS_DIE and returns without waiting for any
     * result.
     */
    public void playFtLetsDie() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0.8f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd));
        getThreadUtils().safeSleep(2500);

        InterProcessCmdFtResults letsDieCommand =
                getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.LETS_DIE);
        getCmdExecQueueProvider().addEvent(Arrays.asList(letsDieCommand));
    }

    /**
     * Snapshots the sound cache options as a debug string, enqueues the test options, waits 1.5 s
     * and takes a second snapshot; the check passes only when the two strings differ.
     */
    public void playFtSetSoundCacheProviderOpts() throws Throwable {
        ThreadType.checkNoVisualThread();

        SoundOptions soundOptionsOld = getSoundCacheProvider().getCurrSoundOptionsAsSafe();
        String soundOptionsOldAsStr = SoundOptions.getDebugInfo(soundOptionsOld, getAppLogger());

        SoundOptions soundOptions = createTestSoundOptions();
        InterProcessCmdFtResults setSoundCacheProviderOptsCommand =
                getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsCommand(soundOptions);
        getCmdExecQueueProvider().addEvent(Arrays.asList(setSoundCacheProviderOptsCommand));

        getThreadUtils().safeSleep(1500);

        SoundOptions soundOptionsNew = getSoundCacheProvider().getCurrSoundOptionsAsSafe();
        String soundOptionsNewAsStr = SoundOptions.getDebugInfo(soundOptionsNew, getAppLogger());

        // Comparison is by getDebugInfo text rather than equals, so only fields that appear in
        // that text count; if the current options already match createTestSoundOptions, this
        // throws even though the command ran.
        boolean equals = soundOptionsNewAsStr.equals(soundOptionsOldAsStr);

        System.out.println(" soundOptionsOldAsStr = " + soundOptionsOldAsStr
                + "\n soundOptionsNewAsStr = " + soundOptionsNewAsStr
                + "\n equals = " + equals
        );

        if (equals) {
            throw new Exception("Das ahtung!! Old and new params is equals. Its wrong!!");
        }

        System.out.println("sound cache options was applied succesfully!");
    }

    /**
     * Same before/after check as playFtSetSoundCacheProviderOpts but with the WoApply command, so
     * it likewise throws unless the options read back from the provider have changed.
     */
    public void playFtSetSoundCacheProviderOptsWoApply() throws Throwable {
        ThreadType.checkNoVisualThread();

        SoundOptions soundOptionsOld = getSoundCacheProvider().getCurrSoundOptionsAsSafe();
        String soundOptionsOldAsStr = SoundOptions.getDebugInfo(soundOptionsOld, getAppLogger());

        SoundOptions soundOptions = createTestSoundOptions();
        InterProcessCmdFtResults setSoundCacheProviderOptsCommand =
                getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsWoApplyCommand(soundOptions);
        getCmdExecQueueProvider().addEvent(Arrays.asList(setSoundCacheProviderOptsCommand));

        getThreadUtils().safeSleep(1500);

        SoundOptions soundOptionsNew = getSoundCacheProvider().getCurrSoundOptionsAsSafe();
        String soundOptionsNewAsStr = SoundOptions.getDebugInfo(soundOptionsNew, getAppLogger());

        boolean equals = soundOptionsNewAsStr.equals(soundOptionsOldAsStr);

        System.out.println(" soundOptionsOldAsStr = " + soundOptionsOldAsStr
                + "\n soundOptionsNewAsStr = " + soundOptionsNewAsStr
                + "\n equals = " + equals
        );

        if (equals) {
            throw new Exception("Das ahtung!! Old and new params is equals. Its wrong!!");
        }

        System.out.println("sound cache options was applied succesfully!");
    }

    /**
     * Starts a 5000 ms fade-in from volume 0 right away, cancels all fade animators after 3000 ms,
     * then reads the volume 1500 ms later, about 4500 ms after the fade started.
     */
    public void playFtCancelFades() throws Throwable {
        ThreadType.checkNoVisualThread();

        PrepareParams prepareParams = createPrepareParamsForUrl(URL_TO_PLAY);
        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0f, false, "");
        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);

        // Start time is now rather than in the future, so the fade begins as soon as the queue
        // runs it.
        long absoluteTimeToStart = System.currentTimeMillis();

        long fadeInDurationMs = 5000;
        float startVolumeFrom0to1 = 0f;
        InterProcessCmdFtResults fadeIn = getInterProcessCmdFtResultsFactory().createFadeInCommand(
                getAppLogger(), absoluteTimeToStart, fadeInDurationMs, startVolumeFrom0to1);

        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd, fadeIn));

        getThreadUtils().safeSleep(3000);

        InterProcessCmdFtResults cancelFadesCmd =
                getInterProcessCmdFtResultsFactory().createCommandWOParams(
                        InterProcessCommandType.CANCEL_FADE_ANIMATORS);
        getCmdExecQueueProvider().addEvent(Arrays.asList(cancelFadesCmd));

        getThreadUtils().safeSleep(1500);

        int volumeFrom0to100 = getVLCAudioPlayer().getVolumeFrom0to100();
        System.out.println("volumeFrom0to100 = " + volumeFrom0to100);

        // Expects the 0 to 100 volume to be still below 100 at that point; throwIfFalse raises
        // when the condition is false.
        AnyValueCheckers.throwIfFalse(volumeFrom0to100 < 100);
    }

    /**
     * Serializes one command of every type into a single JSONObject with the shared Jackson
     * mapper, parses it back, and requires CompareUtils.isContainsExactlyRecsInTwoList to match
     * the two lists.
     */
    public void testJsonConvertsOfInterProcessCmdFtResults() throws Throwable {
        ThreadType.checkNoVisualThread();

        final String funcName = "testJsonConvertsOfInterProcessCmdFtResults";

        List<InterProcessCmdFtResults> commands = createCmdsToTest();

        JSONObject cmdsAsJsonObj =
                InterProcessCmdFtResults.convertCommandsToJsonObject(getJacksonMapper(), commands);

        List<InterProcessCmdFtResults> commandsReaded =
                InterProcessCmdFtResults.convertJsonObjectToCommands(getJacksonMapper(), cmdsAsJsonObj);

        boolean equals = getCompareUtils().isContainsExactlyRecsInTwoList(commands, commandsReaded);

        if (!equals) {
            throw new Exception("OOPS! Something wrong ...");
        }

        System.out.println(funcName + ": success!!");
    }

    /**
     * Round-trips a test PlayerProcessStateDescr through JSON text and requires both the
     * re-serialized text to match the first serialization and equals to hold between the original
     * and the parsed object.
     */
    public void testPlayerProcessStateDescrJsonConvert() throws Throwable {
        ThreadType.checkNoVisualThread();

        final String funcName = "testPlayerProcessStateDescrJsonConvert";

        List<InterProcessCmdFtResults> commands = createCmdsToTest();

        PlayerProcessStateDescr playerProcessStateDescr =
                PlayerProcessStateDescr.createInstanceForTest(commands);

        JSONObject jsonObject1 =
                playerProcessStateDescr.convertToJsonObjectAsSafe(getAppLogger(), getJacksonMapper());

        PlayerProcessStateDescr playerProcessStateDescrReaded =
                PlayerProcessStateDescr.createByJsonAsSafe(
                        getAppLogger(), getJacksonMapper(), jsonObject1.toString());

        JSONObject jsonObject2 =
                playerProcessStateDescrReaded.convertToJsonObjectAsSafe(getAppLogger(), getJacksonMapper());

        // Comparing the second serialization with the first, not the parsed object with the
        // original alone, also shows whether the JSON form is stable through a read/write cycle.
        boolean equalsByStr = jsonObject1.toString().equals(jsonObject2.toString());
        boolean equalsByClasses = playerProcessStateDescr.equals(playerProcessStateDescrReaded);

        if (equalsByStr && equalsByClasses) {
            System.out.println(funcName + ": success!");
        } else {
            throw new Exception("OOPS! We have a problems ...");
        }
    }

    /**
     * Collaborator getters are protected and hold no state, so a subclass can override any of them
     * to supply another instance.
     */
    protected CompareUtils getCompareUtils() {
        return CompareUtils.getInstance();
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected ObjectMapper getJacksonMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    protected SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    /**
     * Builds the minimal offline request the player is prepared with: the URL, plus a
     * TotalMainQTrack wrapping a PlayerTrack whose track is an empty PlaylistBaseTrack;
     * mediaSegments is left unset.
     */
    protected PrepareParams createPrepareParamsForUrl(String url) {
        PrepareParams prepareParams = new PrepareParams();
        prepareParams.needToPlayOnline = false;
        prepareParams.url = url;
        prepareParams.currentTrack = new TotalMainQTrack();

        PlayerTrack playerTrack = new PlayerTrack();
        playerTrack.track = new PlaylistBaseTrack();
        prepareParams.currentTrack.setPlayerTrack(playerTrack);

        return prepareParams;
    }

    /**
     * Same as createPrepareParamsForUrl but adds one MediaSegment over the same URL from 0 to
     * durationMs; playTillTheEnd passes 13000 here.
     */
    protected PrepareParams createPrepareParamsForUrlFtDuration(String url, long durationMs) {
        PrepareParams prepareParams = new PrepareParams();
        prepareParams.needToPlayOnline = false;
        prepareParams.url = url;
        prepareParams.currentTrack = new TotalMainQTrack();

        PlayerTrack playerTrack = new PlayerTrack();
        playerTrack.track = new PlaylistBaseTrack();
        prepareParams.currentTrack.setPlayerTrack(playerTrack);

        prepareParams.mediaSegments = new ArrayList<MediaSegment>();
        MediaSegment mediaSegment = new MediaSegment(url, 0, durationMs);
        prepareParams.mediaSegments.add(mediaSegment);

        return prepareParams;
    }

    /**
     * Builds exactly one command per InterProcessCommandType, with argument values that only need
     * to survive the JSON round trip; it throws if a type was added to the enum without a matching
     * entry here.
     */
    public List<InterProcessCmdFtResults> createCmdsToTest() throws Throwable {
        List<InterProcessCmdFtResults> result = new ArrayList<InterProcessCmdFtResults>();

        InterProcessCmdFtResults letsDieCmd =
                getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.LETS_DIE);
        result.add(letsDieCmd);

        InterProcessCmdFtResults prepareNextTrackCmd =
                getInterProcessCmdFtResultsFactory().createPrepareNextTrackFtPauseCommand(
                        createPrepareParamsForUrl("some_url1"), 0.5f, false, StreamType.HTTP, "4050");
        // Prepare command built on a throwaway URL with volume 0.5, HTTP stream type and a string
        // argument, since the round trip only needs distinct, non-default values.
        result.add(prepareNextTrackCmd);

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(10);
        result.add(playCmd);

        InterProcessCmdFtResults pauseCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(
                InterProcessCommandType.PAUSE);
        result.add(pauseCmd);

        InterProcessCmdFtResults stopCmd = getInterProcessCmdFtResultsFactory().createCommandWOParams(
                InterProcessCommandType.STOP);
        result.add(stopCmd);

        InterProcessCmdFtResults setSoundVolumeCmd =
                getInterProcessCmdFtResultsFactory().createSetSoundVolumeCommand(0.4f);
        result.add(setSoundVolumeCmd);

        InterProcessCmdFtResults seekMsCommand =
                getInterProcessCmdFtResultsFactory().createSeekMsCommand(20000);
        result.add(seekMsCommand);

        InterProcessCmdFtResults fadeOut =
                getInterProcessCmdFtResultsFactory().createFadeOutCommand(getAppLogger(), 1, 2, 0);
        result.add(fadeOut);

        InterProcessCmdFtResults fadeIn =
                getInterProcessCmdFtResultsFactory().createFadeInCommand(getAppLogger(), 3, 4, 0.3f);
        result.add(fadeIn);

        InterProcessCmdFtResults setMuteCommand =
                getInterProcessCmdFtResultsFactory().createSetMuteCommand(true);
        result.add(setMuteCommand);

        SoundOptions soundOptions = createTestSoundOptions();
        InterProcessCmdFtResults setSoundCacheProviderOptsCommand =
                getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsCommand(soundOptions);
        result.add(setSoundCacheProviderOptsCommand);

        result.add(getInterProcessCmdFtResultsFactory().createSetSoundCacheProviderOptsWoApplyCommand(soundOptions));

        result.add(getInterProcessCmdFtResultsFactory().createCommandWOParams(InterProcessCommandType.GET_CURRENT_STATE));

        InterProcessCmdFtResults cancelFadesCmd =
                getInterProcessCmdFtResultsFactory().createCommandWOParams(
                        InterProcessCommandType.CANCEL_FADE_ANIMATORS);
        result.add(cancelFadesCmd);

        // Fourteen commands are added above, so the enum must have fourteen constants; a newly
        // added constant trips this size check before the loop below can name it.
        AnyValueCheckers.throwIfFalse(result.size() == InterProcessCommandType.values().length);

        // Size equal to the constant count plus every constant present means each type occurs
        // exactly once; the loop is a linear scan per type.
        for (InterProcessCommandType cmdType : InterProcessCommandType.values()) {
            boolean contains = false;

            for (InterProcessCmdFtResults oneCmd : result) {
                if (cmdType == oneCmd.getCommandType()) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                throw new Exception(
                        "OOPS! We forgot to create command with type = " + cmdType);
            }
        }

        return result;
    }

    /**
     * Fixed volumes used both by the two sound cache option checks and by the command list in
     * createCmdsToTest.
     */
    protected SoundOptions createTestSoundOptions() {
        SoundOptions soundOptions = new SoundOptions();
        soundOptions.setVolumeGeneral(90);
        soundOptions.setVolumeOrders(85);
        soundOptions.setVolumeAnnounces(80);
        soundOptions.setVolumeMainSound(75);
        return soundOptions;
    }

    protected CmdExecQueueProvider getCmdExecQueueProvider() {
        return CmdExecQueueProvider.getInstance();
    }

    protected VlcAudioPlayer getVLCAudioPlayer() {
        return VlcAudioPlayer.getInstance();
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    protected InterProcessCmdFtResultsFactory getInterProcessCmdFtResultsFactory() {
        return InterProcessCmdFtResultsFactory.getInstance();
    }

    private static OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    // Picks the first existing test clip, falling back to the first file in "testVideos" of the current dir.
    private static String determineUrlToPlayAsSafe() {
        // Prefix that turns a local absolute path into a file URL; the third branch also turns
        // backslashes into forward slashes so Windows paths fit this form.
        String firstPartOrUrlForVlc = "file:///";
        String url1 = "j:/Videos/Clips/Bonne Nuit - Musique Relaxante, Coucher du Soleil, Mer et la Lune.mp4";
        String url2 = "x:/Clips/Bonne Nuit - Musique Relaxante, Coucher du Soleil, Mer et la Lune.mp4";

        // On macOS or Unix only the first candidate is swapped for a Unix path; the second
        // candidate is still checked as given.
        boolean linux = getOSValidator().isMacOrUnixAndNotAndroid();

        if (linux) {
            url1 = "/home/user/Programs/Clips/BonneNuitMusiqueRelaxante.mp4";
        }

        String result = "";

        // result is assigned only at the end of a successful branch, so an exception logged below
        // leaves it as the initial empty string.
        try {
            boolean exists = new File(url1).exists();

            if (exists) {
                result = firstPartOrUrlForVlc + url1;
            } else {
                if (new File(url2).exists()) {
                    result = firstPartOrUrlForVlc + url2;
                } else {
                    String myFolder = JavaSystemProps.getInstance().getCurrentDir();
                    String videoInMyFolderShort = "testVideos";

                    File videoInMyFolderFull = new File(myFolder, videoInMyFolderShort);

                    if (videoInMyFolderFull.exists()) {
                        // listFiles returns entries in no guaranteed order, so "first" is
                        // whichever file the file system lists first; a null or empty array leaves
                        // result empty.
                        File[] files = videoInMyFolderFull.listFiles();

                        if (!CollectionUtilsFm.isEmpty(files)) {
                            result = firstPartOrUrlForVlc + files[0].getAbsolutePath();
                            result = result.replace("\\", "/");
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }

        return result;
    }

    /**
     * Posts a small JSON body carrying the current time in milliseconds and as a formatted date to
     * the post URL from the main process options, with 5000 passed as the last argument, and
     * prints the JSON answer.
     */
    public void testConnectToServer() throws Throwable {
        ThreadType.checkNoVisualThread();

        getVLCAudioPlayer().getPlayerProcessStateDescrCloned();

        JSONObject jsonObject = new JSONObject();
        // Key names are literal text that merely spells the expression, not the evaluated value.
        jsonObject.put("spPlayer_" + "system.currentTimeMillis()", System.currentTimeMillis());
        jsonObject.put("spPlayer_" + "new_Date()", getConvertUtils().convertDateToStr(new Date()));

        JSONObject answer =
                HttpUtils.getInstance().sendPOST(getAppLogger(),
                jsonObject.toString(),
                Main.getMain().getPlayerProcessOptions().getFullPostUrl(),
                5000);
        System.out.println("testConnectToServer = " + answer.toString());
    }

    /**
     * Plays a local file restricted to a 13000 ms media segment, seeks to 10000 ms after 1.5 s,
     * and keeps a background poller printing duration and position until the foreground wait ends.
     */
    public void playTillTheEnd() throws Throwable {
        ThreadType.checkNoVisualThread();

        String url = "file:///" + "i:\\SavedOptions\\backup_code\\Fm\\FM-11125\\Tmp\\cloud-cult.mp3".replace(
                "\\", "/");

        // With the seek target at 10000 ms, about 3000 ms of the 13000 ms segment remain, less
        // than the 5000 ms wait that follows, so the end of the segment is reached while the
        // poller is still printing.
        PrepareParams prepareParams = createPrepareParamsForUrlFtDuration(url, 13000);

        getVLCAudioPlayer().prepareNextTrackFtPause(prepareParams, 0.7f, false, "");

        InterProcessCmdFtResults playCmd = getInterProcessCmdFtResultsFactory().createPlayCommand(0);
        getCmdExecQueueProvider().addEvent(Arrays.asList(playCmd));

        // This background poller prints duration and position every 700 ms while the foreground
        // seeks and waits, and ends with it.
        AtomicBoolean pollerDone = new AtomicBoolean(false);
        AsyncRXTask.doInBackgroundAsSafe(() -> {
            boolean exit = false;

            while (!exit) {
                getThreadUtils().safeSleep(700);

                String message =
                        String.format("durationMs = %s", getVLCAudioPlayer().getDurationMsec()) +
                        String.format("\n positionMs = %s", getVLCAudioPlayer().getPositionMsec());
                System.out.println(message);
                // The flag is read only after each 700 ms sleep, so the poller can print once more
                // after pollerDone is set.
                exit = pollerDone.get();
            }
        });

        getThreadUtils().safeSleep(1500);
        InterProcessCmdFtResults seekMsCommand =
                getInterProcessCmdFtResultsFactory().createSeekMsCommand(10000);
        getCmdExecQueueProvider().addEvent(Arrays.asList(seekMsCommand));

        getThreadUtils().safeSleep(5000);
        pollerDone.set(true);
        System.out.println("playTillTheEnd: the End");
    }

    /**
     * Toggles a worker thread between parking and spinning every 7 s; neither loop ever sets its
     * exit flag, so the method does not return on its own.
     */
    public void testForParkThreads() throws Throwable {
        ThreadType.checkNoVisualThread();

        AtomicBoolean needToPark = new AtomicBoolean(true);
        // 5_000_000_000 ns is 5 s. The main loop flips the flag every 7 s and unparks the thread
        // on a switch to "don't park", so that switch is noticed at once. parkNanos may also
        // return early, which is why the flag is re-read on every pass.
        final long PARK_INTERVAL_NANOS = 5000000000L;
        final String backThreadName = "BACK_PARK_THREAD_DEV";

        // Each pass re-reads needToPark: while true it parks for up to 5 s, otherwise it prints
        // and sleeps 50 ms, so a switch back to parking takes effect within one 50 ms pass without
        // any unpark.
        Thread thread = new Thread(() -> {
            Thread.currentThread().setName(backThreadName);

            boolean exit = false;
            while (!exit) {
                if (needToPark.get()) {
                    String message =
                            String.format("thread[%s] park for %s nanos", backThreadName, PARK_INTERVAL_NANOS);
                    System.out.println(message);

                    LockSupport.parkNanos(PARK_INTERVAL_NANOS);
                } else {
                    String message =
                            String.format("thread[%s] is unparked: do some work", backThreadName);
                    System.out.println(message);

                    getThreadUtils().safeSleep(50);
                }
            }
        });

        thread.start();

        boolean exit = false;

        while (!exit) {
            getThreadUtils().safeSleep(7000);

            // Inverts the current flag; despite its name, the variable holds the new value of
            // needToPark, and false means the worker should stop parking.
            boolean needToUnparkValueNew = !needToPark.get();
            String message = String.format("needToUnparkValueNew = %s", needToUnparkValueNew);
            System.out.println(message);

            needToPark.set(needToUnparkValueNew);

            // Unpark only when switching to work mode; a parked worker otherwise sleeps out the
            // rest of its 5 s before noticing the change.
            if (!needToUnparkValueNew) {
                LockSupport.unpark(thread);
            }
        }
    }

    /**
     * Producer/consumer check: the main thread appends a numbered event every 50 ms or so and
     * notifies a monitor, while the worker drains the list, sleeps 2 s, and waits on the monitor
     * only when nothing new arrived; neither loop ends.
     */
    public void testWoPassEvents() throws Throwable {
        ThreadType.checkNoVisualThread();

        final long THREAD_SLEEP_TIME_MS = 5000L;
        final String backThreadName = "BACK_PARK_THREAD_DEV";

        Model<List<String>> eventsModel = new Model<List<String>>(new ArrayList<>());
        // Set by the worker when it finds pending events after its 2 s sleep; the producer holds
        // off adding until 150 ms have passed since this time, and the initial 0 lets it add at
        // once.
        AtomicLong timeBeforeSleepingMs = new AtomicLong(0);

        Object monitor = new Object();

        Thread thread = new Thread(() -> {
            Thread.currentThread().setName(backThreadName);

            boolean exit = false;
            while (!exit) {
                try {
                    List<String> events = null;

                    // The list is copied and cleared in one synchronized block so an event added
                    // by the producer is either in this batch or left for the next one, never lost
                    // between copy and clear.
                    synchronized (eventsModel) {
                        events = new ArrayList<>(eventsModel.getObject());
                        eventsModel.getObject().clear();
                    }

                    String message =
                            backThreadName + ": received events: " + StringUtils.join(
                            events, ", ", false);
                    System.out.println(message);
                    getThreadUtils().safeSleep(2000);

                    int size = 0;

                    // Events that arrived during the 2 s sleep make the worker loop again
                    // immediately instead of waiting, and mark the time the producer measures its
                    // 150 ms gap from.
                    synchronized (eventsModel) {
                        size = eventsModel.getObject().size();

                        if (size > 0) {
                            timeBeforeSleepingMs.set(System.currentTimeMillis());
                            System.out.println(
                                    "timeBeforeSleepingMs.set = " + timeBeforeSleepingMs.get());
                        }
                    }

                    // The 5000 ms timeout bounds the wait when a notifyAll fired before this wait
                    // began and so woke nobody.
                    if (size <= 0) {
                        synchronized (monitor) {
                            monitor.wait(THREAD_SLEEP_TIME_MS);
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

        thread.start();

        boolean exit = false;
        int eventNum = 0;

        while (!exit) {
            getThreadUtils().safeSleep(50);

            boolean enableToAddEvent = false;

            // Busy-waits without sleeping until at least 150 ms have passed since
            // timeBeforeSleepingMs; the difference is printed only once the worker has set that
            // time.
            while (!enableToAddEvent) {
                long diffMs = System.currentTimeMillis() - timeBeforeSleepingMs.get();

                if (diffMs >= 150) {
                    enableToAddEvent = true;

                    if (timeBeforeSleepingMs.get() > 0) {
                        System.out.println("diffMs = " + diffMs);
                    }
                }
            }

            // Same lock as the worker's drain, so the increment and append cannot interleave with
            // a copy and clear.
            synchronized (eventsModel) {
                eventNum++;
                eventsModel.getObject().add(String.valueOf(eventNum));
            }

            // notifyAll must be called while holding the monitor; it wakes the worker early from
            // its bounded wait when it is idle.
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
    }
}
