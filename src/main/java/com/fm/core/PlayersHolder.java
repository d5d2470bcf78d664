/*
 * Keeps one process-wide registry of player states and can kill this process's descendant
 * processes. getInstance makes the single holder lazily, under the lock of a static Model, so
 * every caller shares one list. registerPlayerState and clearOutDatedCommandsInPlayers both lock
 * that list and first prune references whose state was collected, so the list holds only live
 * states. The process kill works apart from the list, on the JVM's own process tree.
 */
package com.fm.core;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Knows the players' states and this process's child processes. The states register themselves
 * when made (see PlayerProcessStateDescr), because the players live in the program that uses this
 * library and the library cannot call them. States are held weakly, so a dropped one goes away.
 */
public class PlayersHolder {

	private static final String TAG = PlayersHolder.class.getName();

	/**
	 * getInstance locks on this. The Model itself is final, so every caller locks the same object.
	 */
	private static final Model<PlayersHolder> playersHolderModel = new Model<>(null);

	private final List<WeakReference<PlayerProcessStateDescr>> playerStates = new ArrayList<>();

	public static PlayersHolder getInstance() {
		PlayersHolder result = null;
		// The check and the creation happen under one lock, so two first callers cannot each make
		// a holder.
		synchronized (playersHolderModel) {
			result = playersHolderModel.getObject();
			if (result == null) {
				result = new PlayersHolder();
				playersHolderModel.setObject(result);
			}
		}
		return result;
	}

	private PlayersHolder() {
	}

	void registerPlayerState(PlayerProcessStateDescr playerState) {
		synchronized (playerStates) {
			// Pruning on each add keeps cleared references from piling up when states come and go
			// without any clear call.
			removeDroppedStates();
			playerStates.add(new WeakReference<>(playerState));
		}
	}

	public void clearOutDatedCommandsInPlayers() {
		synchronized (playerStates) {
			removeDroppedStates();
			for (WeakReference<PlayerProcessStateDescr> ref : playerStates) {
				// get() can still return null after pruning, because the collector may clear a
				// reference at any moment.
				PlayerProcessStateDescr state = ref.get();
				if (state != null) {
					state.clearOutDatedCommands();
				}
			}
		}
	}

	private void removeDroppedStates() {
		Iterator<WeakReference<PlayerProcessStateDescr>> it = playerStates.iterator();
		while (it.hasNext()) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
	}

	/**
	 * Kills every descendant of this process (the children's children too), so none outlives it
	 * when it exits.
	 */
	public void destroyAllChildProcessesForceAsSafe(IAppLogger appLogger) {
		try {
			List<ProcessHandle> descendants = ProcessHandle.current().descendants().collect(Collectors.toList());
			for (ProcessHandle descendant : descendants) {
				descendant.destroyForcibly();
			}
			appLogger.info(TAG, "child processes destroyed: " + descendants.size());
		} catch (Throwable ex) {
			appLogger.logError(TAG, "", ex);
		}
	}
}
