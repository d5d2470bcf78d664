/*
 * Generic mutable box that serves as both lock and storage for the lazily made singletons.
 */
package com.fm.libcore4all.core;

/**
 * A plain holder of one value; callers lock on the holder itself, which is never replaced.
 */
public class Model<T> {

	private static final String TAG = Model.class.getName();

	/**
	 * volatile, so a value set by one thread is visible to readers that do not take the lock.
	 */
	private volatile T object;

	public Model(T object) {
		this.object = object;
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
}
