/*
 * Parses M3U8 playlist text into an ordered list of chunks, each with a URL and a duration in
 * milliseconds. createM3u8DescrByStr delegates to parseStringAsSafe, which walks the text line by
 * line. It uses getUrl to pick lines holding a URL and parseOneChuncDurarion to read the duration
 * from the line just before each one. Any exception while parsing is logged and yields null rather
 * than a partial result.
 */
package com.fm.spproc.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3u8Descr {
	
	private static final String  TAG =  M3u8Descr.class.getName();

	/**
	 * Captures the seconds after #EXTINF:, decimal or whole, e.g. "#EXTINF:4.500," gives "4.500"
	 * and "#EXTINF:10," gives "10".
	 */
	private static final Pattern PATTERN_TO_MATCH_CHUNKS = Pattern.compile("#EXTINF:([0-9]+(?:\\.[0-9]+)?)\\,");

	private List<OneChunkAtM3u8> chunks = new ArrayList<>();
	private String encodedM3u8Url;

	public static M3u8Descr createM3u8DescrByStr(IAppLogger appLogger, String encodedM3u8Url, String fileContent) {
		M3u8Descr m3u8Descr = M3u8Descr.parseStringAsSafe(appLogger, encodedM3u8Url, fileContent);
		return m3u8Descr;
	}

	public List<OneChunkAtM3u8> getChunks() {
		return chunks;
	}
	public void setChunks(List<OneChunkAtM3u8> chunks) {
		this.chunks = chunks;
	}
	public String getEncodedM3u8Url() {
		return encodedM3u8Url;
	}
	public void setEncodedM3u8Url(String encodedM3u8Url) {
		this.encodedM3u8Url = encodedM3u8Url;
	}

	
	
	/**
	 * Splits on \n only; a trailing \r is removed from URLs by trim and does not stop the duration
	 * pattern from matching. A null fileContent throws inside the try, so the error is logged and
	 * null is returned.
	 */
	protected static M3u8Descr parseStringAsSafe(IAppLogger appLogger, String encodedM3u8Url, String fileContent) {
		M3u8Descr m3u8Descr = null;
		try {
			m3u8Descr = new M3u8Descr();
			m3u8Descr.setEncodedM3u8Url(encodedM3u8Url);
			String[] splittedFile = fileContent.split("\n");
			for(int n = 0; n < splittedFile.length; n++) {
				String streamUrl = M3u8Descr.getUrl(splittedFile[n]);
				if(!StringUtils.isEmpty(streamUrl)) {
					// A URL line with no matching #EXTINF line directly above it gets duration 0.
					long oneChuncDurarion = M3u8Descr.parseOneChuncDurarion(appLogger, splittedFile, n, PATTERN_TO_MATCH_CHUNKS);
					OneChunkAtM3u8 oneChunkAtM3u8 = new OneChunkAtM3u8();
					oneChunkAtM3u8.setChunkDuration(oneChuncDurarion);
					oneChunkAtM3u8.setUrl(streamUrl);
					m3u8Descr.getChunks().add(oneChunkAtM3u8);
				}
			}
		} catch (Throwable ex) {
			m3u8Descr = null;
			appLogger.logError(TAG, "", ex);
		}
		return m3u8Descr;
	}
	
	/**
	 * Looks only at line n - 1, so "#EXTINF:4.500," becomes 4.5 * 1000 = 4500 ms. For n = 0 or no
	 * match the result is 0, and a number that fails to parse is logged and also leaves 0.
	 */
	protected static long parseOneChuncDurarion(IAppLogger appLogger, String[] splittedFile, int n, Pattern pattern) throws Throwable {
		long duration = 0;
		if(n > 0) {
			Matcher m = pattern.matcher(splittedFile[n - 1]);
			if (m.find()) {
				try {
					// The cast truncates toward zero, e.g. 0.0005 s gives 0.5 and then 0 ms.
					duration = (long)(Double.parseDouble(m.group(1)) * 1000.0);
				} catch(Throwable e) {
					appLogger.logError(TAG, "", e);
				}
			}
		}
		return duration;
	}
	protected static String getUrl(String line) {
		if(line.contains("http")) {
			return line.trim();
		}
		if(line.contains("file://")) {
			return line.trim();
		}
		return null;
	}
}
