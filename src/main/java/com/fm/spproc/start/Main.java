/*
 * Starts a headless player process. The main thread sets up the shared app wrapper, the logger,
 * the Rx helpers and the thread-type checks, then hands the rest of startup to a background task
 * and waits in an endless sleep loop. The background step first reads spOptions.json into
 * PlayerProcessOptions and stores them on the wrapper, because every later step reads the options
 * back from there. It then registers the libVLC path with JNA and starts the command execution
 * queue, the sound cache and the local web server. Depending on devMode, it finally starts either
 * the command exchange and server observer threads or a HumanCmdChecker.
 */
package com.fm.spproc.start;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.PlayerProcessOptions;
import com.fm.core.interfaces.ISoundApplier;
import com.fm.core.interfaces.ISoundCacheData;
import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.ProcessesUtil;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.libcore4all.utils.asynctask.RxUtils;
import com.fm.providers.SoundCacheProvider;
import com.fm.spproc.core.SoundCacheDataImpl;
import com.fm.spproc.core.WoGuiScheduler;
import com.fm.spproc.core.utils.CustomExit;
import com.fm.spproc.core.utils.VisualUtilsImpl;
import com.fm.spproc.desktop.components.VlcAudioPlayer;
import com.fm.spproc.desktop.provider.AppWrapper;
import com.fm.spproc.desktop.provider.ClientWebServer;
import com.fm.spproc.desktop.provider.CmdExecQueueProvider;
import com.fm.spproc.desktop.provider.CmdsExchangeQueueProvider;
import com.fm.spproc.desktop.provider.HumanCmdChecker;
import com.fm.spproc.desktop.provider.Provider;
import com.fm.spproc.desktop.provider.ServerProcessObserveProvider;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import uk.co.caprica.vlcj.runtime.RuntimeUtil;

public class Main {

    private static final String TAG = Main.class.getName();
    /**
     * Nothing in this class sets devMode, so initAtBackThread takes its non-dev branch.
     */
    private static boolean devMode = false;
    /**
     * Holds the single instance built in main; getMain returns null until main has run.
     */
    private static Main main = null;

    public static void main(String[] args) {
        System.out.println("workingDir = " + new File(".").getAbsolutePath());

        main = new Main();
        main.startAppAsSafe();
    }

    private Main() {
    }

    public void startAppAsSafe() {
        // Set before any other setup so that AWT classes loaded later run without a display.
        System.setProperty("java.awt.headless", "true");
        try {
            // Must finish on this thread first: doInBackgroundAsSafe and initAtBackThread both
            // depend on the wrapper, logger, scheduler and ThreadType it initializes.
            initLoggersAnOtherServitorClasses();

            AsyncRXTask.doInBackgroundAsSafe(this::initAtBackThread);
        } catch (Throwable ex) {
            ex.printStackTrace();

            // Only failures in the synchronous setup reach this exit with code 1.
            System.exit(1);
        }

        // keep the main thread alive while the background work runs
        while (true) {
            // This loop has no exit, so startAppAsSafe never returns; the process ends only
            // through an explicit exit such as exitByApplication.
            getThreadUtils().safeSleep(500);
        }
    }

    protected void initAtBackThread() throws Throwable {
        ThreadType.checkNoVisualThread();
        getAppLogger().info(TAG, "initAtBackThread begin");

        PlayerProcessOptions playerProcessOptions = readPlayerProcessOptions();
        // Stored before addDebugInfoAboutMeAsSafe and getPlayerProcessOptions run, since both read
        // the options from the wrapper.
        getAppWrapper().setPlayerProcessOptions(playerProcessOptions);

        addDebugInfoAboutMeAsSafe();


        String vlcPath = playerProcessOptions.getFullPathToLibVlc();

        // Registers the directory before any VLC player is created, so JNA can look for the libVLC
        // library in the configured folder.
        NativeLibrary.addSearchPath(
            RuntimeUtil.getLibVlcLibraryName(),
            vlcPath
        );


        getCmdExecQueueProvider().startThread();


        initSoundCacheProvider();

        ClientWebServer.restart();

        // called for its side effect only, the result is not used
        getPlayerProcessOptions().getFullUrlToPostCmdsByServer();

        // In dev mode an error-level marker is logged and neither background exchange thread is
        // started.
        if (devMode) {
            getAppLogger().logError(TAG, DevEnum.NEED_TO_REMOVE_BEFORE_COMMIT.getName(), null);
            HumanCmdChecker humanCmdChecker = new HumanCmdChecker();
            humanCmdChecker.checkFirstLoad();
        } else {
            getCmdsExchangeQueueProvider().startThread();
            getServerProcessObserveProvider().startThread();
        }
        getAppLogger().info(TAG, "initAtBackThread end");
    }

    protected CmdsExchangeQueueProvider getCmdsExchangeQueueProvider() {
        return CmdsExchangeQueueProvider.getInstance();
    }

    protected ServerProcessObserveProvider getServerProcessObserveProvider() {
        return ServerProcessObserveProvider.getInstance();
    }

    protected CmdExecQueueProvider getCmdExecQueueProvider() {
        return CmdExecQueueProvider.getInstance();
    }

    protected PlayerProcessOptions readPlayerProcessOptions() throws Throwable {
        ThreadType.checkNoVisualThread();

        // Resolved against the current directory, so the file must sit in the working directory
        // the process was launched from.
        Path fullPathToOptions = Paths.get(JavaSystemProps.getInstance().getCurrentDir()).resolve("spOptions.json");
        List<String> lines = Files.readAllLines(
            fullPathToOptions,
            StandardCharsets.UTF_8
        );
        // Lines are joined with an empty separator, so a line break inside a JSON string value is
        // dropped. For example, "a" on one line and "b" on the next becomes "ab".
        String readedLine = StringUtils.join(lines, "", false);

        // Uses the Jackson mapper from the wrapper installed by initLoggersAnOtherServitorClasses.
        PlayerProcessOptions playerProcessOptionsLoc = PlayerProcessOptions.createByJsonAsSafe(
            getAppLogger(), Provider.getAppWrapper().getJacksonMapper(), readedLine);

        return playerProcessOptionsLoc;
    }


    protected void initLoggersAnOtherServitorClasses() throws Throwable {
        System.out.println("initLoggersAnOtherServitorClasses: before createAppLoggerDebugClass()");

        // The wrapper must be initialized and handed to Provider before the first getAppLogger
        // call two steps later.
        AppWrapper appWrapper = new AppWrapper();
        appWrapper.init();

        Provider.initWrappers(appWrapper);

        getAppLogger().info(TAG, "initLoggersAnOtherServitorClasses...");

        RxUtils.init(getAppLogger());

        // The WoGuiScheduler given here is the one later used by AsyncRXTask.doInBackgroundAsSafe.
        AsyncRXTask.init(WoGuiScheduler.getInstance(),
            getAppLogger()
        );

        ThreadType.init(VisualUtilsImpl.getInstance());
    }

    public static Main getMain() {
        return main;
    }


    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    public PlayerProcessOptions getPlayerProcessOptions() {
        return getAppWrapper().getPlayerProcessOptions();
    }

    /**
     * Exits with code 0 through CustomExit, passing it the shared logger.
     */
    public static void exitByApplication() {
        CustomExit.getInstance().exitWithCode(getAppLogger(), 0);
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }


    protected ObjectMapper getJacksonMapper() {
        return getAppWrapper().getJacksonMapper();
    }

    protected void addDebugInfoAboutMeAsSafe() {
        try {
            String myProcessId = ProcessesUtil.getInstance().getMyOwnProcessIdAsSafe(
                getAppLogger()
            );

            // Serializes the loaded options back to JSON so the log shows the values actually in
            // use.
            JSONObject readedOpts = getPlayerProcessOptions().createJsonByMe(getJacksonMapper()
            );

            String message = String.format("info about me: myProcessId = %s", myProcessId) +
                "\nreadedOptions = " + readedOpts.toString();

            getAppLogger().info(TAG, message);
        } catch (Throwable ex) {
            // Any failure here is only logged, so startup continues without the debug info.
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected SoundCacheProvider getSoundCacheProvider() {
        return SoundCacheProvider.getInstance();
    }

    protected VlcAudioPlayer getVLCAudioPlayer() {
        return VlcAudioPlayer.getInstance();
    }

    protected AppWrapper getAppWrapper() {
        return Provider.getAppWrapper();
    }

    protected void initSoundCacheProvider() throws Throwable {
        ThreadType.checkNoVisualThread();


        ISoundCacheData iSoundCacheData = new SoundCacheDataImpl();

        // Forwards sound option changes to every active VLC player and logs any exception, so a
        // failing player does not throw back into SoundCacheProvider.
        ISoundApplier iSoundApplier = new ISoundApplier() {
            @Override
            public void applyNewSoundOptionsToAllPlayers() {
                try {
                    getVLCAudioPlayer().applyNewSoundOptionsToAllActivePlayers();
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                }
            }
        };


        // Wires the cache data, the applier and the non-GUI scheduler into the shared provider.
        SoundCacheProvider soundCacheProvider = SoundCacheProvider.getInstance();
        soundCacheProvider.init(
            getAppLogger(),
            iSoundCacheData,
            iSoundApplier,
            WoGuiScheduler.getInstance()
        );
    }
}
