/*
 * Action that takes one value; RunnableAsSafeFtParam runs it with its errors caught.
 */
package com.fm.libcore4all.core.interfaces;

public interface RunnableWithParam<T> {

	void run(T param);
}
