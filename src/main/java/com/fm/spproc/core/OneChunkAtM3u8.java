/*
 * One playlist entry: its URL and its duration, which M3u8Descr fills in milliseconds, or 0 when
 * none was found.
 */
package com.fm.spproc.core;

public class OneChunkAtM3u8 {
	private long chunkDuration = 0L;
	private String url;

	public OneChunkAtM3u8(long chunkDuration, String url) {
		this.chunkDuration = chunkDuration;
		this.url = url;
	}
	public OneChunkAtM3u8() {
	}
	
	public long getChunkDuration() {
		return chunkDuration;
	}
	public void setChunkDuration(long chunkDuration) {
		this.chunkDuration = chunkDuration;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
