/*
 * Platform checks plus three ways to post work to the main thread: waiting for it, later, or now.
 */
package com.fm.libcore4all.core.interfaces;

/**
 * What the platform's visual (UI) thread layer offers to code that must know about that thread.
 */
public interface VisualUtils {

	boolean isAndroid();

	boolean isLinux();

	/**
	 * On Android, ThreadType compares this id with the current thread's id.
	 */
	long getVisualThreadIdForAndroidAsSafe();

	boolean isFxApplicationThreadForWindowsAsSafe();

	void publishInMainThreadAsSafeWithWaiting(RunnableWithThrow runnable);

	void publishInMainThreadAsSafeStrongLater(RunnableWithThrow runnable);

	void publishInMainThreadAsSafe(RunnableWithThrow runnable);

	void waitForIdleForFXThread();
}
