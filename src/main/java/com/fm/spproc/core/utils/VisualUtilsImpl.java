/*
 * Supplies fixed answers for VisualUtils: it reports Windows, not Android or Linux, never the FX
 * thread, and thread id 0. Every publish and wait method does nothing, so runnables passed to them
 * are not run.
 */
package com.fm.spproc.core.utils;

import com.fm.libcore4all.core.interfaces.RunnableWithThrow;
import com.fm.libcore4all.core.interfaces.VisualUtils;

public class VisualUtilsImpl implements VisualUtils {

	private static VisualUtilsImpl visualUtils = null;
	
	/**
	 * Created on the first call; the constructor is private, so this is the only way to get an
	 * instance.
	 */
	public static VisualUtils getInstance() {
		if(visualUtils == null) {
			visualUtils = new VisualUtilsImpl();
		}
		return visualUtils;
	}
	
	private VisualUtilsImpl() {
	}

	public boolean isWindows() {
		return true;
	}

	public boolean isAndroid() {
		return false;
	}
	
	@Override
	public boolean isLinux() {
		return false;
	}

	@Override
	public long getVisualThreadIdForAndroidAsSafe() {
		return 0L;
	}

	@Override
	public boolean isFxApplicationThreadForWindowsAsSafe() {
		return false;
	}

    @Override
	public void publishInMainThreadAsSafeWithWaiting(RunnableWithThrow runnable) {
	}
	
	@Override
	public void publishInMainThreadAsSafeStrongLater(RunnableWithThrow runnable) {
	}
	
	@Override
	public void publishInMainThreadAsSafe(RunnableWithThrow runnable) {
	}
	
	@Override
	public void waitForIdleForFXThread() {
	}
}
