/*
 * Tells which operating system family the JVM runs on, from the os.name and java.vm.name system
 * properties. Both are lowercased with the root locale, so the checks do not depend on the user's
 * language. One shared instance comes from getInstance.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.Model;

import java.util.Locale;

public class OSValidator {

	private static final String TAG = OSValidator.class.getName();

	private static volatile Model<OSValidator> osValidatorModel = new Model<>(null);

	public static OSValidator getInstance() {
		OSValidator result = null;
		synchronized (osValidatorModel) {
			result = osValidatorModel.getObject();
			if (result == null) {
				result = new OSValidator();
				osValidatorModel.setObject(result);
			}
		}
		return result;
	}

	/**
	 * Read once per instance; a missing property gives an empty string, which matches no family.
	 */
	private final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	protected OSValidator() {
	}

	public boolean isWindows() {
		return osName.startsWith("windows");
	}

	/**
	 * Android reports os.name "Linux"; its VM name tells it apart.
	 */
	public boolean isAndroid() {
		return System.getProperty("java.vm.name", "").toLowerCase(Locale.ROOT).contains("dalvik");
	}

	public boolean isMacOrUnixAndNotAndroid() {
		// Substring checks, e.g. "mac os x" matches "mac" and "linux" matches "nux", so one check
		// covers several names.
		boolean macOrUnix = osName.contains("mac") || osName.contains("nix") || osName.contains("nux")
				|| osName.contains("aix") || osName.contains("sunos") || osName.contains("bsd");
		return macOrUnix && !isAndroid();
	}
}
