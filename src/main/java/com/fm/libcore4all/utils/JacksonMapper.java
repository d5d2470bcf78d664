/*
 * Builds Jackson mappers for this program; each call returns a new, separate mapper, so a setting
 * changed on one never reaches another.
 */
package com.fm.libcore4all.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonMapper {

	private static final String TAG = JacksonMapper.class.getName();

	/**
	 * Unknown properties are skipped, so a peer with newer fields can still be read.
	 */
	public static ObjectMapper createJacksonMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}
}
