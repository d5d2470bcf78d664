/*
 * Thin subclass of org.json.JSONObject that adds only its two constructors.
 */
package com.fm.jsonlib;

/**
 * The JSON object of the maker's libraries; org.json does the work.
 */
public class JSONObject extends org.json.JSONObject {

	private static final String TAG = JSONObject.class.getName();

	public JSONObject() {
		super();
	}

	/**
	 * Parses the text; org.json throws if it is not a JSON object.
	 */
	public JSONObject(String source) {
		super(source);
	}
}
