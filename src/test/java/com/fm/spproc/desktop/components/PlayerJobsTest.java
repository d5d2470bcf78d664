/*
 * Drives the running program's player over HTTP and checks the state it replies with: VLC's state,
 * position, duration and volume. All tests share one program and one VLC player, so each prepares
 * the tone again first. Fades, sound options and the stream output change shared state, so the
 * tests put back defaults or an audio output afterwards. Mute is missing from the state, so it is
 * read from VLC directly through reflection.
 */
package com.fm.spproc.desktop.components;

import static com.fm.spproc.SpHarness.cmd;
import static com.fm.spproc.SpHarness.cmds;
import static com.fm.spproc.SpHarness.prepare;
import static com.fm.spproc.SpHarness.result;
import static com.fm.spproc.SpHarness.stateUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fm.core.SoundOptions;
import com.fm.providers.SoundCacheProvider;
import com.fm.spproc.SpHarness;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.caprica.vlcj.player.MediaPlayer;

/**
 * The player's commands over HTTP, read back from VLC through the state reply.
 */
public class PlayerJobsTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// Idempotent, so this class can run before or after RulesTest.
		SpHarness.start();
	}

	@Test
	public void prepareLoadsPausedAtPositionAndVolume() throws Exception {
		// The tone is loaded paused at 3000 ms with volume 0.8, read back as 80 while the general
		// volume is the default 100.
		JSONObject state = prepare(3000, 0.8f);
		assertEquals("DONE", result(state, 0).getString("cmdResult"));
		assertEquals("Paused", state.getString("libVlcState"));
		// A tolerance of 300 ms allows for VLC's position granularity.
		assertEquals(3000, state.getLong("currPositionMs"), 300);
		assertEquals(80, state.getInt("currSoundVolume"));
	}

	@Test
	public void prepareOnlineAndStreamingVariants() throws Exception {
		// The online variant fetches tone.wav from the harness's own loopback server through
		// stateServerPort.
		String online = cmd("PREPARE_NEXT_TRACK_FT_PAUSE", "{\"prepareParams\":{\"url\":\"http://127.0.0.1:"
				+ SpHarness.stateServerPort + "/tone.wav\",\"needToPlayOnline\":true,\"positionMsec\":3000},\"volumeFrom0To1\":0.5}");
		JSONObject state = cmds(online);
		assertEquals("DONE", result(state, 0).getString("cmdResult"));
		assertEquals("Paused", state.getString("libVlcState"));
		assertEquals(3000, state.getLong("currPositionMs"), 300);

		// The streaming variant sends the output to VLC's HTTP stream output on a free port.
		// Reading 1000 bytes after PLAY shows that the stream is served.
		int streamPort = SpHarness.freePort();
		String streaming = cmd("PREPARE_NEXT_TRACK_FT_PAUSE", "{\"prepareParams\":{\"url\":" + JSONObject.quote(SpHarness.wav)
				+ "},\"volumeFrom0To1\":0.5,\"streamingMode\":true,\"streamOptions\":\":sout=#standard{access=http,mux=wav,dst=127.0.0.1:"
				+ streamPort + "/s.wav}\"}");
		assertEquals("Paused", cmds(streaming).getString("libVlcState"));
		// delayBeforePlayMs holds an absolute system time, as the test below shows, so 0 lies in
		// the past and playing starts at once.
		cmds(cmd("PLAY", "{\"delayBeforePlayMs\":0}"));
		try (InputStream stream = new URL("http://127.0.0.1:" + streamPort + "/s.wav").openStream()) {
			assertEquals("the stream output serves the track", 1000, stream.readNBytes(1000).length);
		}
		cmds(cmd("STOP", "null"));
		// The stream output left VLC without an audio output, so that a paused track has no volume:
		// playing one makes it again for the tests after.
		prepare(0, 0.8f);
		cmds(cmd("PLAY", "{\"delayBeforePlayMs\":0}"));
		// A volume of 0 or more in the state marks the audio output as back.
		stateUntil("an audio output again", playing -> playing.getInt("currSoundVolume") >= 0, 3000);
		cmds(cmd("STOP", "null"));
	}

	@Test
	public void playAtItsTimePauseHoldsStopStops() throws Exception {
		prepare(3000, 0.8f);
		// The start time is 2000 ms from now. At 700 ms the track must still be paused, and it
		// must then play on past 3500 ms from its 3000 ms start.
		cmds(cmd("PLAY", "{\"delayBeforePlayMs\":" + (System.currentTimeMillis() + 2000) + "}"));
		Thread.sleep(700);
		assertEquals("not before its start time", "Paused", cmds().getString("libVlcState"));
		stateUntil("playing on", state -> state.getString("libVlcState").equals("Playing")
				&& state.getLong("currPositionMs") > 3500, 5000);

		cmds(cmd("PAUSE", "null"));
		// The position read once paused is held: 700 ms later it may differ by at most 100 ms.
		long heldMs = stateUntil("paused", state -> state.getString("libVlcState").equals("Paused"), 2000)
				.getLong("currPositionMs");
		Thread.sleep(700);
		assertEquals(heldMs, cmds().getLong("currPositionMs"), 100);

		cmds(cmd("STOP", "null"));
		stateUntil("stopped", state -> state.getString("libVlcState").equals("Stopped"), 2000);
	}

	@Test
	public void volumeAndMute() throws Exception {
		prepare(0, 0.8f);
		// 0.3 is reported back as 30.
		assertEquals(30, cmds(cmd("SET_SOUND_VOLUME", "{\"soundVolumeFrom0to1\":0.3}")).getInt("currSoundVolume"));

		MediaPlayer vlc = vlcPlayer();
		cmds(cmd("SET_MUTE", "{\"mute\":true}"));
		SpHarness.await("mute", vlc::isMute, 2000);
		// Re-applied for 3 s, so an unmute from elsewhere is undone.
		vlc.mute(false);
		SpHarness.await("mute re-applied", vlc::isMute, 1000);
		cmds(cmd("SET_MUTE", "{\"mute\":false}"));
		SpHarness.await("unmute", () -> !vlc.isMute(), 2000);
	}

	@Test
	public void seekLandsOnItsTarget() throws Exception {
		prepare(0, 0.8f);
		JSONObject state = cmds(cmd("SEEK_MS", "{\"positionMs\":12000}"));
		assertEquals(12000, state.getLong("currPositionMs"), 300);
	}

	@Test
	public void fadesRampEndAndCancel() throws Exception {
		prepare(0, 0.1f);
		long nowMs = System.currentTimeMillis();
		// PLAY and FADE_IN go in one POST and both start now. A fade from 10 to 100 over 2000 ms
		// must be between those values at 1000 ms.
		cmds(cmd("PLAY", "{\"delayBeforePlayMs\":" + nowMs + "}"), cmd("FADE_IN", "{\"systemTimeToFadeStartMs\":"
				+ nowMs + ",\"fadeInOutDuration\":2000,\"startVolumeFrom0to1inPercents\":0.1}"));
		Thread.sleep(1000);
		int midVolume = cmds().getInt("currSoundVolume");
		assertTrue("ramping: " + midVolume, midVolume > 10 && midVolume < 100);
		// The fade-in ends at the sound options' volume, 100 by default.
		stateUntil("fade-in end", state -> state.getInt("currSoundVolume") == 100, 3000);

		// A fade-out to 0.2 over 1000 ms is expected to end with the player stopped.
		cmds(cmd("FADE_OUT", fadeOut(1000, 0.2f)));
		stateUntil("fade-out stop", state -> state.getString("libVlcState").equals("Stopped"), 3000);

		prepare(0, 1f);
		// A 3000 ms fade to 0, cancelled after 1000 ms, must keep the volume it reached and keep
		// playing.
		cmds(cmd("PLAY", "{\"delayBeforePlayMs\":0}"), cmd("FADE_OUT", fadeOut(3000, 0f)));
		Thread.sleep(1000);
		int cancelledAt = cmds(cmd("CANCEL_FADE_ANIMATORS", "null")).getInt("currSoundVolume");
		assertTrue("cancelled midway: " + cancelledAt, cancelledAt > 0 && cancelledAt < 100);
		Thread.sleep(600);
		JSONObject state = cmds();
		assertEquals(cancelledAt, state.getInt("currSoundVolume"));
		assertEquals("Playing", state.getString("libVlcState"));
	}

	@Test
	public void soundOptionsStoredAndReapplied() throws Exception {
		prepare(0, 0.8f);
		try {
			JSONObject state = cmds(cmd("SET_SOUND_CACHE_PROVIDER_OPTS", "{\"soundOptions\":{\"volumeGeneral\":50}}"));
			assertEquals(50, state.getInt("currSoundVolume"));

			// The WO variant stores general volume 40 in the provider, but the player keeps the 50
			// set before.
			state = cmds(cmd("SET_SOUND_CACHE_PROVIDER_OPTS_WO_SOUND_UPDATING", "{\"soundOptions\":{\"volumeGeneral\":40}}"));
			assertEquals(50, state.getInt("currSoundVolume"));
			assertEquals(40, SoundCacheProvider.getInstance().getSoundVolumeBySoundVolTrackTypeAsSafe(null), 0.01);
		} finally {
			// Puts the default sound options back for the fade test, which expects 100.
			SoundCacheProvider.getInstance().applyNewSoundOptionsBySpVlcPlayers(SoundOptions.createDefaultInstance(), false);
		}
	}

	@Test
	public void currentStateDescribesThePreparedTrack() throws Exception {
		prepare(5000, 0.6f);
		JSONObject state = cmds(cmd("GET_CURRENT_STATE", "null"));
		assertEquals("DONE", result(state, 0).getString("cmdResult"));
		// 20000 ms is the length of the harness's 20 s tone.
		assertEquals(20000, state.getLong("durationByVlcPlayerMs"), 100);
		assertEquals(SpHarness.wav, state.getJSONObject("prepareParams").getString("url"));
		assertEquals(5000, state.getJSONObject("prepareParams").getLong("positionMsec"));
		assertEquals("", state.getString("errorMessage"));
		// The name comes from the playerProcessName that writeOptions puts in spOptions.json.
		assertEquals("testPlayer", state.getString("playerProcessName"));
	}

	private static String fadeOut(long durationMs, float endVolume) {
		// A start time of 0 lies in the past, and the tests expect the fade-out to begin at once.
		return "{\"systemTimeToFadeStartMs\":0,\"fadeInOutDuration\":" + durationMs
				+ ",\"endVolumeFrom0to1inPercents\":" + endVolume + "}";
	}

	/** Mute is not in the state: read it from VLC. */
	private static MediaPlayer vlcPlayer() throws Exception {
		// Reads the private field playerFtParam of the VlcAudioPlayer singleton, so renaming that
		// field breaks this test.
		Field field = VlcAudioPlayer.class.getDeclaredField("playerFtParam");
		field.setAccessible(true);
		return ((VlcAudioPlayerFtParam) field.get(VlcAudioPlayer.getInstance())).getPlayer().getMediaPlayer();
	}
}
