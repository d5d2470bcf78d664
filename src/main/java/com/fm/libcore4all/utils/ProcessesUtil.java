/*
 * Reports this JVM's process id as text through one shared instance; a failure is logged, not
 * thrown, so callers always get a string.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

public class ProcessesUtil {

	private static final String TAG = ProcessesUtil.class.getName();

	private static volatile Model<ProcessesUtil> processesUtilModel = new Model<>(null);

	public static ProcessesUtil getInstance() {
		ProcessesUtil result = null;
		synchronized (processesUtilModel) {
			result = processesUtilModel.getObject();
			if (result == null) {
				result = new ProcessesUtil();
				processesUtilModel.setObject(result);
			}
		}
		return result;
	}

	protected ProcessesUtil() {
	}

	/**
	 * This process's id as text, or "" when it cannot be read.
	 */
	public String getMyOwnProcessIdAsSafe(IAppLogger appLogger) {
		String result = "";
		try {
			// ProcessHandle.pid throws UnsupportedOperationException where the platform cannot
			// supply an id, and that case ends in the catch below.
			result = String.valueOf(ProcessHandle.current().pid());
		} catch (Throwable ex) {
			// appLogger is needed here, so callers must pass a non-null logger.
			appLogger.logError(TAG, "", ex);
		}
		return result;
	}
}
