/*
 * A plain stand-in for "the server", the controlling program that starts the sound player and
 * can't be had here. It is not the server: it only writes spOptions.json into the player's folder,
 * takes the states that the player POSTs, answers each with the commands of a file dropped beside
 * spOptions.json, and lives so that the player has a server process to watch.
 *
 * Run: java stubs/ServerStandIn.java <playerFolder> [playerPort] [standInPort]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ServerStandIn {

	private static final String TAG = ServerStandIn.class.getName();

	/** Each such file is answered once, then removed. */
	private static final String COMMANDS_FILE = "serverCmds.json";
	private static final String NO_COMMANDS = "{\"commands\":[]}";
	private static final String STATE_PATH = "/playerState";

	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args[0]).toAbsolutePath();
		int playerPort = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		int myPort = args.length > 2 ? Integer.parseInt(args[2]) : 8766;
		Files.createDirectories(folder);

		String options = "{\n"
				+ "\"fullPathToLibVlc\": " + quote(findLibVlcFolder()) + ",\n"
				+ "\"hostForClientWebServer\": \"127.0.0.1\",\n"
				+ "\"portForClientWebServer\": " + playerPort + ",\n"
				+ "\"fullPathForMyFolder\": " + quote(folder.toString()) + ",\n"
				+ "\"rendererPathForCmdByServerHandler\": \"/cmdByServer\",\n"
				+ "\"fullPostUrl\": \"http://127.0.0.1:" + myPort + STATE_PATH + "\",\n"
				+ "\"playerProcessName\": \"player1\",\n"
				+ "\"serverProcessId\": \"" + ProcessHandle.current().pid() + "\",\n"
				+ "\"clientServerTimeoutConnection\": 5000\n"
				+ "}\n";
		Files.write(folder.resolve("spOptions.json"), options.getBytes(StandardCharsets.UTF_8));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), myPort), 0);
		server.createContext(STATE_PATH, exchange -> {
			String state = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("state from the player: " + state);
			byte[] answer = takeCommands(folder.resolve(COMMANDS_FILE)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		server.start();
		System.out.println("spOptions.json written to " + folder + "; states are taken at http://127.0.0.1:" + myPort
				+ STATE_PATH + "; drop commands into " + folder.resolve(COMMANDS_FILE));
	}

	private static synchronized String takeCommands(Path file) {
		String result = NO_COMMANDS;
		try {
			if (Files.exists(file)) {
				result = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				Files.delete(file);
				System.out.println("answered with " + file.getFileName() + ": " + result);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/** The folder holding Debian's libvlc.so.5, whatever the machine's architecture. */
	private static String findLibVlcFolder() {
		File[] folders = new File("/usr/lib").listFiles(File::isDirectory);
		if (folders != null) {
			for (File one : folders) {
				if (new File(one, "libvlc.so.5").exists()) {
					return one.getAbsolutePath();
				}
			}
		}
		return "/usr/lib";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
