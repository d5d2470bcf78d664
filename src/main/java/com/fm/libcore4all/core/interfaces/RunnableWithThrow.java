/*
 * Action with no argument that may throw any throwable, checked ones included.
 */
package com.fm.libcore4all.core.interfaces;

public interface RunnableWithThrow {

	void run() throws Throwable;
}
