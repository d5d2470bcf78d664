/*
 * Checks the running program end to end: SpHarness.start brings it up once for all tests. The
 * tests then read its log file, its threads, its HTTP command answers and the states it posts to
 * the harness. All tests share the same running program, so state one test sets, such as the
 * volume, can be seen by the others. Every wait has an explicit time limit.
 */
package com.fm.spproc;

import static com.fm.spproc.SpHarness.cmd;
import static com.fm.spproc.SpHarness.cmds;
import static com.fm.spproc.SpHarness.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fm.providers.SoundCacheProvider;
import com.fm.spproc.desktop.provider.HumanCmdChecker;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the program as a whole: start, commands over HTTP, state exchange, dev checks.
 */
public class ProgramJobsTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		SpHarness.start();
	}

	@Test
	public void startLogsAndRunsItsWorkers() throws Exception {
		// The program runs in this JVM, as the processId check below also shows, so this process's
		// pid picks out its log, and exactly one file must match.
		File[] logs = new File(System.getProperty("user.dir"), "sp.logs")
				.listFiles((dir, name) -> name.endsWith("_" + ProcessHandle.current().pid() + ".log"));
		assertTrue("no log of this process in sp.logs", logs != null && logs.length == 1);
		// Logged once all workers are started.
		SpHarness.await("end of the start in the log", () -> {
			try {
				// The file is read again on every poll, and a failed read counts as not yet done.
				return new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8)
						.contains("initAtBackThread end");
			} catch (Exception ex) {
				return false;
			}
		}, 10000);
		// Matched by prefix, because each thread name ends in a counter.
		for (String worker : new String[] { "CmdExecQueueProvider_", "CommandsExchangeQueueProvider_",
				"ServerProcessObserveProvider_" }) {
			assertTrue(worker + " is not running", Thread.getAllStackTraces().keySet().stream()
					.anyMatch(thread -> thread.getName().startsWith(worker) && thread.isAlive()));
		}
		// Start must leave at least one stored sound options entry; getCurrSoundOptionsAsSafe
		// returns null otherwise.
		assertTrue(SoundCacheProvider.getInstance().getCurrSoundOptionsAsSafe() != null);
	}

	@Test
	public void commandsOverHttp() throws Exception {
		// Two commands in one request; the results come back in request order, at index 0 and 1.
		JSONObject state = cmds(cmd("GET_CURRENT_STATE", "null"), cmd("CANCEL_FADE_ANIMATORS", "null"));
		assertEquals(String.valueOf(ProcessHandle.current().pid()), state.getString("processId"));
		assertEquals("GET_CURRENT_STATE", result(state, 0).getString("commandType"));
		assertEquals("DONE", result(state, 0).getString("cmdResult"));
		assertEquals("CANCEL_FADE_ANIMATORS", result(state, 1).getString("commandType"));
		assertEquals("DONE", result(state, 1).getString("cmdResult"));

		// Without a body: the 403 leaves a body unread, and on a kept-alive connection the next request
		// then gets 400.
		HttpResponse<String> other = SpHarness.post(SpHarness.port, "/other", "");
		assertEquals(403, other.statusCode());
		assertEquals("*", other.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertTrue(other.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("POST"));

		// A cut-off JSON body; the text of the answer names the JSONException.
		HttpResponse<String> malformed = SpHarness.post(SpHarness.port, SpHarness.RENDERER, "{\"commands\":");
		assertEquals(403, malformed.statusCode());
		assertTrue(malformed.body(), malformed.body().contains("JSONException"));

		// It listens on hostForClientWebServer, 127.0.0.1, alone.
		try (Socket socket = new Socket()) {
			assertThrows(ConnectException.class, () -> socket.connect(new InetSocketAddress("127.0.0.2", SpHarness.port), 2000));
		}
	}

	@Test
	public void stateExchangeRunsTheServersCommands() throws Exception {
		SpHarness.prepare(0, 0.8f);
		// The harness replies to the next state POST with this answer, whose command sets the
		// volume to 0.37.
		SpHarness.ANSWERS.add("{\"commands\":[" + cmd("SET_SOUND_VOLUME", "{\"soundVolumeFrom0to1\":0.37}") + "]}");
		// The exchange POSTs every 9 s.
		SpHarness.await("state POST taking the answer", SpHarness.ANSWERS::isEmpty, 15000);
		// 0.37 on the 0..1 scale shows up as 37 in currSoundVolume.
		SpHarness.stateUntil("the answer's volume", state -> state.getInt("currSoundVolume") == 37, 5000);

		// The last posted state is the newest one; its fields must name this process and the test
		// player.
		JSONObject posted = new JSONObject(SpHarness.STATES.get(SpHarness.STATES.size() - 1));
		assertEquals(String.valueOf(ProcessHandle.current().pid()), posted.getString("processId"));
		assertEquals("testPlayer", posted.getString("playerProcessName"));
	}

	@Test
	public void devChecksJsonRoundTripsPass() throws Throwable {
		// The dev checks are called directly and pass when they do not throw.
		HumanCmdChecker checker = new HumanCmdChecker();
		checker.testJsonConvertsOfInterProcessCmdFtResults();
		checker.testPlayerProcessStateDescrJsonConvert();
	}

	@Test
	public void devCheckOfCancelledFadeIn() throws Throwable {
		new HumanCmdChecker().playFtCancelFades();
	}
}
