/*
 * Handles a command request posted by the server. The JSON body is turned into commands and handed
 * to the command execution queue, and the handler waits up to a timeout for them to finish. The
 * reply is a cloned snapshot of the audio player's state with the finished command results
 * attached, encoded as UTF-8 JSON. A latch sized to the command count and a concurrent list are
 * the state shared between the request thread and the end actions that run as commands finish.
 * Failures produce a forbidden response carrying the error text, and outdated player commands are
 * cleared after every request.
 */
package com.fm.spproc.desktop.provider.web_server_handler;

import com.fm.core.InterProcessCmdFtResults;
import com.fm.core.PlayerProcessOptions;
import com.fm.core.PlayerProcessStateDescr;
import com.fm.core.PlayersHolder;
import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.RunnableAsSafeFtParam;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.HttpUtils;
import com.fm.libcore4all.utils.ThreadUtils;
import com.fm.spproc.core.InterProcessCmdFtResultsFtEndAction;
import com.fm.spproc.core.interfaces.SPRequestHandler;
import com.fm.spproc.desktop.components.VlcAudioPlayer;
import com.fm.spproc.desktop.provider.ClientWebServer;
import com.fm.spproc.desktop.provider.CmdExecQueueProvider;
import com.fm.spproc.desktop.provider.CmdsExchangeQueueProvider;
import com.fm.spproc.desktop.provider.Provider;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

public class CmdByServerHandler implements SPRequestHandler {

    private static final String MIME_TYPE_AUDIO_MPEGURL = "audio/mpegurl";    

    public static final String TAG = CmdByServerHandler.class.getSimpleName();
    private static volatile long index = 0;

    @Override
    public NanoHTTPD.Response serve(ClientWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result = null;
        try {
            String rootAddr = "http://" + session.getHeaders().get("host");
            String uri = rootAddr + session.getUri();
            InputStream sessionInputStream = session.getInputStream();
            // Waits for body data to be available before the body is read as a string below.
            HttpUtils.getInstance().waitDataFromInputStreamAsSafe(getAppLogger(), sessionInputStream);

            String jsonByServerAsStr = getFilesUtilsAll().convertPOSTInputStreamToString(getAppLogger(), session.getInputStream());
            JSONObject jsonByServer  = new JSONObject(jsonByServerAsStr);
            // Commands come from the parsed JSON through the application's Jackson mapper. An
            // empty or null list takes the else branch.
            List<InterProcessCmdFtResults> commandsToExec = InterProcessCmdFtResults.convertJsonObjectToCommands(Provider.getAppWrapper().getJacksonMapper(), jsonByServer);
            
            CmdsExchangeQueueProvider.addAnswerToLogIfNeed(getAppLogger(), "request by server", jsonByServer, commandsToExec);

            JSONObject jsonToServer = new JSONObject();
            if (CollectionUtilsFm.isEmpty(commandsToExec) == false) {

                // One count per command, and each end action counts down once.
                CountDownLatch countDownLatch = new CountDownLatch(commandsToExec.size());
                // Late commands may still add to it on the queue's thread while the reply is built.
                List<InterProcessCmdFtResults> endedCommands = new CopyOnWriteArrayList<>();
                // Each finished command calls this action, which records the command and counts
                // down the latch.
                RunnableAsSafeFtParam<InterProcessCmdFtResults> afterEndAction = new RunnableAsSafeFtParam<>(
                        getAppLogger(), 
                        new RunnableWithParam<InterProcessCmdFtResults>() {
                            @Override
                            public void run(InterProcessCmdFtResults endedCmd) {
                                endedCommands.add(endedCmd);
                                countDownLatch.countDown();
                            }
                        });
                List<InterProcessCmdFtResultsFtEndAction> wakeUpEvents = InterProcessCmdFtResultsFtEndAction.convertByInterProcessCmdFtResults(commandsToExec, afterEndAction);
                // Commands run through the execution queue provider rather than on this request
                // thread.
                getCmdExecQueueProvider().addEventExt(wakeUpEvents);
                // The timeout comes from the player process options, with 5000 ms as the fallback.
                int timeoutConnectionWithServer = PlayerProcessOptions.getClientServerTimeoutConnection(getPlayerProcessOptions(), 5000);
                // Waits on the latch, bounded by the timeout above.
                getThreadUtils().awaitFtCicleAndMaxWaitTime(countDownLatch, timeoutConnectionWithServer);
                
                PlayerProcessStateDescr playerProcessStateDescr = getVLCAudioPlayer().getPlayerProcessStateDescrCloned();
                // Commands that ended by now are reported. For example, if two of three commands
                // finish within the timeout, the reply carries those two results.
                playerProcessStateDescr.setCommandsFtResults(endedCommands);
                jsonToServer = playerProcessStateDescr.convertToJsonObjectAsSafe(getAppLogger(), Provider.getAppWrapper().getJacksonMapper());
            } else {
                PlayerProcessStateDescr playerProcessStateDescr = getVLCAudioPlayer().getPlayerProcessStateDescrCloned();
                // With no commands the reply still carries the current player state, with an empty
                // result list.
                playerProcessStateDescr.setCommandsFtResults(new ArrayList<>());
                jsonToServer = playerProcessStateDescr.convertToJsonObjectAsSafe(getAppLogger(), Provider.getAppWrapper().getJacksonMapper());                
            }
            byte[] data = jsonToServer.toString().getBytes(StandardCharsets.UTF_8.name());
            InputStream stream = new ByteArrayInputStream(data);
            // The length passed is the UTF-8 byte count, not the character count.
            result = server.serveStream(session, MIME_TYPE_AUDIO_MPEGURL, stream, data.length);

        } catch (Throwable ex) {
            String error = getConvertUtils().convertThrowableToString(ex);
            getAppLogger().logError(TAG, error, null);
            // Any failure, including a malformed JSON body, is logged and answered with a
            // forbidden response whose text is the error.
            result = server.getForbiddenResponse(error);
        } finally {
            // Runs on success and failure alike, after the response has been built.
            getPlayersHolder().clearOutDatedCommandsInPlayers();
        }
        return result;
    }
    
    protected PlayerProcessOptions getPlayerProcessOptions() {
        return Provider.getAppWrapper().getPlayerProcessOptions();
    }
    
    protected PlayersHolder getPlayersHolder() {
        return PlayersHolder.getInstance();
    }
 
    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }
    
    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }
    
    /**
     * Echoes the client's body back in a JSON object, together with the server's current time in
     * milliseconds and as a formatted date. Errors are handled as in serve, with a forbidden
     * response carrying the error text.
     */
    protected NanoHTTPD.Response serveEcho(ClientWebServer server, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response result = null;
        try {
            String jsonByClient = getFilesUtilsAll().convertPOSTInputStreamToString(getAppLogger(), session.getInputStream());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_request", jsonByClient);
            jsonObject.put("server_system.currentTimeMillis()", System.currentTimeMillis());
            jsonObject.put("server_new_Date()", getConvertUtils().convertDateToStr(new Date()));
            String anyTextInJsonStr = jsonObject.toString();

            byte[] data = anyTextInJsonStr.getBytes(StandardCharsets.UTF_8.name());
            InputStream stream = new ByteArrayInputStream(data);

            result = server.serveStream(session, MIME_TYPE_AUDIO_MPEGURL, stream, data.length);

        } catch (Throwable ex) {
            String error = getConvertUtils().convertThrowableToString(ex);
            getAppLogger().logError(TAG, error, null);
            result = server.getForbiddenResponse(error);
        }
        return result;
    }

    public static IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }
    
    protected CmdExecQueueProvider getCmdExecQueueProvider() {
        return CmdExecQueueProvider.getInstance();
    }
    
    protected ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }
    
    protected CmdsExchangeQueueProvider getCmdsExchangeQueueProvider() {
        return CmdsExchangeQueueProvider.getInstance();
    }
    
    protected VlcAudioPlayer getVLCAudioPlayer() {
        return VlcAudioPlayer.getInstance();
    }

}
