/*
 * Provides one lazily created shared instance that ends the process after force-destroying the
 * child processes held by PlayersHolder.
 */
package com.fm.spproc.core.utils;

import com.fm.core.PlayersHolder;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

public class CustomExit {
	private static volatile Model<CustomExit> customExitModel = new Model<>(null);

	public static CustomExit getInstance() {
		CustomExit result = null;
		// Lookup and creation run under the model's lock, so concurrent first callers all receive
		// the same instance.
		synchronized (customExitModel) {
			result =  customExitModel.getObject();
			if (result == null) {
				result = new CustomExit();
				customExitModel.setObject(result);
			}
		}
		return result;
	}	
	
	public void exitWithCode(IAppLogger appLogger, int code) {
		// Child processes are destroyed first because System.exit does not return.
		getPlayersHolder().destroyAllChildProcessesForceAsSafe(appLogger);
		System.exit(code);
	}
	/**
	 * Protected so a subclass can supply another PlayersHolder.
	 */
	protected PlayersHolder getPlayersHolder() {
		return PlayersHolder.getInstance();
	}
}
