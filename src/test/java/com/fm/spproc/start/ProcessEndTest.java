/*
 * Checks that the program exits with code 0 in two cases: when told to die, and when the server
 * process it watches goes away. Each case starts the program as a child JVM in its own subfolder,
 * using spOptions.json from SpHarness.writeOptions. startPlayer returns only once the child's
 * command server answers. finally blocks force-kill every child process, so a failed test leaves
 * none running.
 */
package com.fm.spproc.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fm.spproc.SpHarness;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The jobs that end the process, on the program run as a child process in its own folder.
 */
public class ProcessEndTest {

	@Test
	public void letsDieEndsWithCodeZero() throws Exception {
		int port = SpHarness.freePort();
		Process player = startPlayer("letsDie", port, ProcessHandle.current().pid());
		try {
			try {
				SpHarness.post(port, SpHarness.RENDERER, "{\"commands\":[{\"commandType\":\"LETS_DIE\"}]}");
			} catch (IOException expected) {
				// it may end before it answers
			}
			// waitFor returns false if the child still runs after 20 s.
			assertTrue("still running", player.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, player.exitValue());
		} finally {
			// Destroying a process that has already ended has no effect, so this runs even when
			// the test passes.
			player.destroyForcibly();
		}
	}

	@Test
	public void serverGoneEndsWithCodeZero() throws Exception {
		// A sleep process stands as the server, so the test can end it at will.
		Process server = new ProcessBuilder("sleep", "60").start();
		try {
			Process player = startPlayer("serverWatch", SpHarness.freePort(), server.pid());
			try {
				// The watch checks at once and every 4 s: the player lives while the server does.
				Thread.sleep(1500);
				assertTrue(player.isAlive());
				server.destroy();
				server.waitFor();
				assertTrue("still running", player.waitFor(20, TimeUnit.SECONDS));
				assertEquals(0, player.exitValue());
			} finally {
				player.destroyForcibly();
			}
		} finally {
			server.destroyForcibly();
		}
	}

	/** Returns once its command server answers; it POSTs its state to a port nobody listens on. */
	private static Process startPlayer(String folder, int port, long serverPid) throws Exception {
		// Each child gets its own subfolder, so its spOptions.json doesn't overwrite the one the
		// in-JVM program uses.
		File dir = new File(System.getProperty("user.dir"), folder);
		SpHarness.writeOptions(dir, port, "http://127.0.0.1:" + SpHarness.freePort() + "/state", serverPid);
		// The child runs Main with the same java binary and classpath as this JVM, and its output
		// goes to out.txt in its folder.
		Process player = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		try {
			// Stops polling once the child answers 200 or has died. A refused connection counts as
			// not yet ready.
			SpHarness.await("answer of the child player", () -> {
				try {
					return !player.isAlive()
							|| SpHarness.post(port, SpHarness.RENDERER, "{\"commands\":[]}").statusCode() == 200;
				} catch (Exception ex) {
					return false;
				}
			}, 30000);
			// Tells a child that died while starting apart from one that answered.
			assertTrue("ended at its start", player.isAlive());
		} catch (Throwable ex) {
			// On any failure the child is killed before the error is rethrown, so no process
			// outlives the test.
			player.destroyForcibly();
			throw ex;
		}
		return player;
	}
}
