/*
 * Runs the whole program inside the test JVM and drives it over HTTP on loopback. start writes a
 * tone WAV and spOptions.json, opens a local server that records each state POST and answers it
 * from a queue, then runs Main on a daemon thread. It waits until the first state arrives. After
 * that, tests send commands with cmds, which POSTs to the program's command port and parses the
 * state it replies with. stateUntil and await poll every 100 ms and fail the test once their
 * deadline has passed.
 */
package com.fm.spproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fm.spproc.start.Main;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;

/**
 * Starts the program once in this JVM (Main and its singletons can start only once), in the
 * working folder surefire gives, with a loopback state server standing in for the controlling one.
 */
public final class SpHarness {

	/**
	 * The path of the program's command handler; it is written into spOptions.json, and cmds posts
	 * to it.
	 */
	public static final String RENDERER = "/cmdByServer";

	/** The states the program POSTed to the state server. */
	public static final List<String> STATES = new CopyOnWriteArrayList<>();

	/** Each answers one state POST; with none queued the answer has no commands. */
	public static final Queue<String> ANSWERS = new ConcurrentLinkedQueue<>();

	/** A 20 s mono tone. */
	public static String wav;

	/**
	 * The program's command server port, chosen by freePort before Main starts.
	 */
	public static int port;

	/**
	 * The loopback server's own port; it takes state POSTs at /state and serves /tone.wav.
	 */
	public static int stateServerPort;

	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * Synchronized, and returns at once when wav is set. wav is assigned only after the first
	 * state POST arrives, so a non-null value marks a completed start.
	 */
	public static synchronized void start() throws Exception {
		if (wav != null) {
			return;
		}
		File dir = new File(System.getProperty("user.dir"));
		String wavPath = writeWav(dir);
		// Port 0 lets the OS choose a free port, and binding to the loopback address keeps the
		// server local.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/state", exchange -> {
			STATES.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String answer = ANSWERS.poll();
			// A polled answer is used only once, and an empty queue gives an empty command list.
			byte[] body = (answer == null ? "{\"commands\":[]}" : answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// Serves the tone for the online variant of prepare.
		server.createContext("/tone.wav", exchange -> {
			byte[] body = Files.readAllBytes(new File(wavPath).toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		stateServerPort = server.getAddress().getPort();
		port = freePort();
		// The test JVM's own pid is written as the server process id, and that process lives for
		// as long as the tests run.
		writeOptions(dir, port, "http://127.0.0.1:" + server.getAddress().getPort() + "/state",
				ProcessHandle.current().pid());
		Thread main = new Thread(() -> Main.main(new String[0]), "test-main");
		// As a daemon thread, the program's main thread does not keep the JVM alive after the
		// tests end.
		main.setDaemon(true);
		main.start();
		// The first state POST comes once the command server and the exchange run.
		await("the first state POST", () -> !STATES.isEmpty(), 30000);
		wav = wavPath;
	}

	/**
	 * Creates the folder first, so ProcessEndTest can point this at a new subfolder. It then
	 * writes spOptions.json with the player's port, the URL it POSTs its state to, and the server
	 * pid.
	 */
	public static void writeOptions(File dir, int playerPort, String postUrl, long serverPid) throws IOException {
		JSONObject options = new JSONObject()
				.put("fullPathToLibVlc", libVlcFolder())
				.put("hostForClientWebServer", "127.0.0.1")
				.put("portForClientWebServer", playerPort)
				.put("fullPathForMyFolder", dir.getAbsolutePath())
				.put("rendererPathForCmdByServerHandler", RENDERER)
				.put("fullPostUrl", postUrl)
				.put("playerProcessName", "testPlayer")
				.put("serverProcessId", String.valueOf(serverPid))
				.put("clientServerTimeoutConnection", 10000);
		Files.createDirectories(dir.toPath());
		Files.write(new File(dir, "spOptions.json").toPath(), options.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Binds to port 0 to get a port the OS reports as free, and closes the socket before returning
	 * that port.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Each request times out after 20 s. A non-200 response is returned, not thrown, so callers
	 * check the status code.
	 */
	public static HttpResponse<String> post(int toPort, String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + toPort + path))
				.timeout(Duration.ofSeconds(20)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs the commands to the in-JVM program; returns its state reply. */
	public static JSONObject cmds(String... commands) throws Exception {
		// With no commands, this posts {"commands":[]}, which stateUntil and the tests use as a
		// plain state read. A failed status assertion prints the body.
		HttpResponse<String> response = post(port, RENDERER, "{\"commands\":[" + String.join(",", commands) + "]}");
		assertEquals(response.body(), 200, response.statusCode());
		return new JSONObject(response.body());
	}

	public static String cmd(String type, String params) {
		// params is inserted as raw JSON text, so "null" gives a JSON null and objects must
		// already be valid JSON.
		return "{\"commandType\":\"" + type + "\",\"cmdParams\":" + params + "}";
	}

	public static JSONObject prepare(long positionMs, float volume) throws Exception {
		// The WAV path goes through JSONObject.quote, while the numbers are appended as Java text,
		// e.g. 0.8f becomes 0.8.
		return cmds(cmd("PREPARE_NEXT_TRACK_FT_PAUSE", "{\"prepareParams\":{\"url\":" + JSONObject.quote(wav)
				+ ",\"positionMsec\":" + positionMs + "},\"volumeFrom0To1\":" + volume + "}"));
	}

	public static JSONObject result(JSONObject state, int index) {
		// The tests read index 0 for the result of their first command.
		return state.getJSONArray("commandsFtResults").getJSONObject(index);
	}

	/** Polls the state until it matches; fails with the last one. */
	public static JSONObject stateUntil(String what, Predicate<JSONObject> match, long maxMs) throws Exception {
		long endMs = System.currentTimeMillis() + maxMs;
		JSONObject state = cmds();
		while (!match.test(state)) {
			// The deadline is checked only after a miss, so the fail message holds the last state
			// fetched. The total time can run past maxMs by one poll.
			if (System.currentTimeMillis() > endMs) {
				fail(what + "; the state: " + state);
			}
			Thread.sleep(100);
			state = cmds();
		}
		return state;
	}

	public static void await(String what, BooleanSupplier done, long maxMs) throws InterruptedException {
		long endMs = System.currentTimeMillis() + maxMs;
		// Polls like stateUntil, but on a plain condition; JUnit's fail throws an AssertionError.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > endMs) {
				fail("no " + what + " within " + maxMs + " ms");
			}
			Thread.sleep(100);
		}
	}

	/** The folder holding libvlc.so.5, whatever the machine's architecture. */
	private static String libVlcFolder() {
		File[] folders = new File("/usr/lib").listFiles(File::isDirectory);
		// listFiles gives null when /usr/lib can't be listed, which is treated as no subfolders.
		// With no match, /usr/lib itself is returned.
		for (File folder : folders == null ? new File[0] : folders) {
			if (new File(folder, "libvlc.so.5").exists()) {
				return folder.getAbsolutePath();
			}
		}
		return "/usr/lib";
	}

	private static String writeWav(File dir) throws IOException {
		int rate = 8000;
		// 8000 samples/s × 2 bytes × 20 s = 320000 bytes of 16-bit mono PCM.
		byte[] pcm = new byte[rate * 2 * 20];
		for (int i = 0; i < pcm.length / 2; i++) {
			// A 440 Hz sine wave with an amplitude of 8000, well inside the short range.
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
			// The low byte is written first, matching the little-endian format (bigEndian false)
			// declared below.
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		// In testVideos/, where the dev checks look for their clip.
		File file = new File(dir, "testVideos/tone.wav");
		Files.createDirectories(file.getParentFile().toPath());
		AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
		// The frame length is pcm.length / 2 = 160000, since one mono 16-bit frame is 2 bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
				AudioFileFormat.Type.WAVE, file);
		return file.getAbsolutePath();
	}
}
