/*
 * Gives the folder the process started in, through one shared instance that getInstance creates
 * lazily under the holder Model's lock, so concurrent first calls still build only one.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.Model;

public class JavaSystemProps {

	private static final String TAG = JavaSystemProps.class.getName();

	private static volatile Model<JavaSystemProps> javaSystemPropsModel = new Model<>(null);

	public static JavaSystemProps getInstance() {
		JavaSystemProps result = null;
		synchronized (javaSystemPropsModel) {
			result = javaSystemPropsModel.getObject();
			if (result == null) {
				result = new JavaSystemProps();
				javaSystemPropsModel.setObject(result);
			}
		}
		return result;
	}

	protected JavaSystemProps() {
	}

	/**
	 * The folder the process was started in.
	 */
	public String getCurrentDir() {
		// Read on every call, so a later System.setProperty of user.dir shows up here.
		return System.getProperty("user.dir");
	}
}
