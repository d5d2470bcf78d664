/*
 * Converts any object Jackson can write into a JSONObject by going through text: the given mapper
 * writes a JSON string and JSONObject parses that string again. One shared instance comes from
 * getInstance.
 */
package com.fm.libcore4all.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.jsonlib.JSONObject;
import com.fm.libcore4all.core.Model;

public class JsonUtils {

	private static final String TAG = JsonUtils.class.getName();

	private static volatile Model<JsonUtils> jsonUtilsModel = new Model<>(null);

	public static JsonUtils getInstance() {
		JsonUtils result = null;
		// Check and creation happen under one lock on the holder, so two threads calling at once
		// never build two instances.
		synchronized (jsonUtilsModel) {
			result = jsonUtilsModel.getObject();
			if (result == null) {
				result = new JsonUtils();
				jsonUtilsModel.setObject(result);
			}
		}
		return result;
	}

	protected JsonUtils() {
	}

	/**
	 * The object written by the mapper, read back as a JSONObject. Throws when the mapper
	 * cannot write it or it is not a JSON object (an array or a plain value).
	 */
	public JSONObject convertToJsonObject(ObjectMapper mapper, Object object) throws Exception {
		return new JSONObject(mapper.writeValueAsString(object));
	}
}
