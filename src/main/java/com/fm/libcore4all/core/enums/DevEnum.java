/*
 * A single marker constant whose name string matches the constant's own name.
 */
package com.fm.libcore4all.core.enums;

/**
 * Marks log lines and code paths that are meant for development only.
 */
public enum DevEnum {

	NEED_TO_REMOVE_BEFORE_COMMIT("NEED_TO_REMOVE_BEFORE_COMMIT");

	private final String name;

	DevEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
