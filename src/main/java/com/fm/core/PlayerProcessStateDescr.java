/*
 * Holds the player process's report to the server and converts it to and from JSON. Every instance
 * made by the public constructor is handed to PlayersHolder, including those Jackson makes when
 * reading. clearOutDatedCommands swaps in a filtered copy of the command list, so answered
 * commands age out without disturbing readers. The JSON methods return null and log instead of
 * throwing. createInstanceForTest builds a fully filled state for round-trip checks.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.enums.LibVlcState;
import com.fm.core.enums.SoundVolTrackType;
import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What the player process reports to the server: who it is, what it has prepared, how VLC plays
 * it, and the commands it has run with their results ("commandsFtResults").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerProcessStateDescr implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = PlayerProcessStateDescr.class.getName();

	/**
	 * Finished commands older than this have been reported long enough to be dropped.
	 */
	private static final long OUTDATED_COMMAND_AGE_MS = 5 * 60 * 1000;

	@JsonProperty
	private String playerProcessName;
	@JsonProperty
	private String processId;
	@JsonProperty
	private String fullPathToProcessFolder;
	@JsonProperty
	private PrepareParams prepareParams;
	/**
	 * Empty when there is no error.
	 */
	@JsonProperty
	private String errorMessage;
	@JsonProperty
	private LibVlcState libVlcState;
	/**
	 * VLC's volume, 0..100.
	 */
	@JsonProperty
	private int currSoundVolume;
	/**
	 * The track length in ms as VLC reports it; createInstanceForTest sets 18000, the end of its
	 * last segment.
	 */
	@JsonProperty
	private long durationByVlcPlayerMs;
	/**
	 * -1 while no track is ready.
	 */
	@JsonProperty
	private long currPositionMs;
	/**
	 * Replaced as a whole, never changed in place, so a reader (a serializing clone) never sees it
	 * change under it.
	 */
	@JsonProperty
	private volatile List<InterProcessCmdFtResults> commandsFtResults;

	/**
	 * Registers itself with PlayersHolder, which clears the outdated commands of live states. Clones
	 * made by Java serialization do not run this constructor and are not registered.
	 */
	public PlayerProcessStateDescr() {
		// this is passed out before any field is set, so the holder first sees a state whose
		// fields are all empty.
		PlayersHolder.getInstance().registerPlayerState(this);
	}

	public void setPlayerProcessName(String playerProcessName) {
		this.playerProcessName = playerProcessName;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public void setFullPathToProcessFolder(String fullPathToProcessFolder) {
		this.fullPathToProcessFolder = fullPathToProcessFolder;
	}

	public void setPrepareParams(PrepareParams prepareParams) {
		this.prepareParams = prepareParams;
	}

	/**
	 * Keeps Jackson from treating this setter as a property named notifyOnErrorWithErrorMessage;
	 * the field is still written and read as errorMessage.
	 */
	@JsonIgnore
	public void setNotifyOnErrorWithErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setLibVlcState(LibVlcState libVlcState) {
		this.libVlcState = libVlcState;
	}

	public void setCurrSoundVolume(int currSoundVolume) {
		this.currSoundVolume = currSoundVolume;
	}

	public void setDurationByVlcPlayerMs(long durationByVlcPlayerMs) {
		this.durationByVlcPlayerMs = durationByVlcPlayerMs;
	}

	public void setCurrPositionMs(long currPositionMs) {
		this.currPositionMs = currPositionMs;
	}

	/**
	 * The list is stored as given, not copied; clearOutDatedCommands later replaces it with its
	 * own filtered list.
	 */
	public void setCommandsFtResults(List<InterProcessCmdFtResults> commandsFtResults) {
		this.commandsFtResults = commandsFtResults;
	}

	/**
	 * Drops the commands that got their answer more than OUTDATED_COMMAND_AGE_MS ago; commands
	 * still without an answer stay.
	 */
	public void clearOutDatedCommands() {
		// The volatile field is read once, so the null check and the loop work on the same list
		// even if another thread replaces it in the meantime.
		List<InterProcessCmdFtResults> commands = commandsFtResults;
		if (commands != null) {
			// For example, at now = 1,000,000 ms the bound is 700,000: a command answered at
			// 699,999 is dropped, and one answered at 700,000 stays.
			long oldestToKeepMs = System.currentTimeMillis() - OUTDATED_COMMAND_AGE_MS;
			List<InterProcessCmdFtResults> kept = new ArrayList<>();
			for (InterProcessCmdFtResults command : commands) {
				InterProcessCmdStateFtTime stateFtTime = command.getCmdStateFtTime();
				// Commands without a state stamp, or still CREATED, are always kept, however old.
				boolean outdated = stateFtTime != null
						&& stateFtTime.getCmdState() == InterProcessCmdState.ANSWER_GOT
						&& stateFtTime.getTimeMs() < oldestToKeepMs;
				if (!outdated) {
					kept.add(command);
				}
			}
			// A fresh list replaces the old one even when nothing was dropped.
			commandsFtResults = kept;
		}
	}

	/**
	 * Null when the state cannot be written; the error is logged.
	 */
	public JSONObject convertToJsonObjectAsSafe(IAppLogger appLogger, ObjectMapper mapper) {
		JSONObject result = null;
		try {
			// Any Throwable, including one from a null mapper, ends in a logged error and a null
			// result.
			result = JsonUtils.getInstance().convertToJsonObject(mapper, this);
		} catch (Throwable ex) {
			appLogger.logError(TAG, "", ex);
		}
		return result;
	}

	/**
	 * Null when the text is not a state; the error is logged.
	 */
	public static PlayerProcessStateDescr createByJsonAsSafe(IAppLogger appLogger, ObjectMapper mapper, String json) {
		PlayerProcessStateDescr result = null;
		try {
			// Reading runs the public constructor, so a state read here is handed to PlayersHolder
			// as well.
			result = mapper.readValue(json, PlayerProcessStateDescr.class);
		} catch (Throwable ex) {
			appLogger.logError(TAG, "", ex);
		}
		return result;
	}

	/**
	 * Every field set to a value other than its default, so a JSON round trip that loses one shows.
	 */
	public static PlayerProcessStateDescr createInstanceForTest(List<InterProcessCmdFtResults> commands) {
		PrepareParams prepareParams = new PrepareParams();
		prepareParams.url = "file:///test/track.mp3";
		prepareParams.needToPlayOnline = true;
		prepareParams.positionMsec = 1500;
		prepareParams.soundVolTrackType = SoundVolTrackType.ANNOUNCES;
		// currentTrack gets a PlayerTrack that holds a PlaylistBaseTrack, so nested objects take
		// part in the round trip too.
		prepareParams.currentTrack = new TotalMainQTrack();
		PlayerTrack playerTrack = new PlayerTrack();
		playerTrack.track = new PlaylistBaseTrack();
		prepareParams.currentTrack.setPlayerTrack(playerTrack);
		prepareParams.mediaSegments = new ArrayList<>();
		// The segments are back to back, 0..10000 and 10000..18000. Their total, 18000, matches
		// durationByVlcPlayerMs, and the position 2500 falls in the first one by containsTime.
		prepareParams.mediaSegments.add(new MediaSegment("file:///test/track_1.ts", 0, 10000));
		prepareParams.mediaSegments.add(new MediaSegment("file:///test/track_2.ts", 10000, 8000));

		PlayerProcessStateDescr result = new PlayerProcessStateDescr();
		result.setPlayerProcessName("testPlayer");
		result.setProcessId("12345");
		result.setFullPathToProcessFolder("/test/folder");
		result.setPrepareParams(prepareParams);
		result.setNotifyOnErrorWithErrorMessage("test error");
		result.setLibVlcState(LibVlcState.Playing);
		result.setCurrSoundVolume(80);
		result.setDurationByVlcPlayerMs(18000);
		result.setCurrPositionMs(2500);
		// The caller's list is used as is; null leaves commandsFtResults null.
		result.setCommandsFtResults(commands);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PlayerProcessStateDescr that = (PlayerProcessStateDescr) o;
		// commandsFtResults is compared element by element, in order, through
		// InterProcessCmdFtResults.equals.
		return currSoundVolume == that.currSoundVolume
				&& durationByVlcPlayerMs == that.durationByVlcPlayerMs
				&& currPositionMs == that.currPositionMs
				&& libVlcState == that.libVlcState
				&& Objects.equals(playerProcessName, that.playerProcessName)
				&& Objects.equals(processId, that.processId)
				&& Objects.equals(fullPathToProcessFolder, that.fullPathToProcessFolder)
				&& Objects.equals(prepareParams, that.prepareParams)
				&& Objects.equals(errorMessage, that.errorMessage)
				&& Objects.equals(commandsFtResults, that.commandsFtResults);
	}

	@Override
	public int hashCode() {
		return Objects.hash(playerProcessName, processId, fullPathToProcessFolder, prepareParams, errorMessage,
				libVlcState, currSoundVolume, durationByVlcPlayerMs, currPositionMs, commandsFtResults);
	}
}
