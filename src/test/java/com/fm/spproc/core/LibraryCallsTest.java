/*
 * Tests two parsing helpers without the running program. One checks that an M3U8 playlist text
 * becomes chunks with their URL and duration in ms. The other checks which exception texts count
 * as the internet being absent.
 */
package com.fm.spproc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.spproc.core.utils.NetUtils;

import java.util.List;

import org.junit.Test;

public class LibraryCallsTest {

	@Test
	public void m3u8GivesChunksWithUrlAndDurationMs() {
		// Lines are joined with CRLF. #EXTINF:4.500 should give 4500 ms and #EXTINF:10 should give
		// 10000 ms, and the other tags give no chunk.
		String content = String.join("\r\n", "#EXTM3U", "#EXT-X-TARGETDURATION:10", "#EXTINF:4.500,",
				"http://host/a.ts", "#EXTINF:10,", "http://host/b.ts", "#EXT-X-ENDLIST");
		M3u8Descr descr = M3u8Descr.createM3u8DescrByStr(new AppLoggerSystemOut(), "http://host/list.m3u8", content);
		List<OneChunkAtM3u8> chunks = descr.getChunks();
		assertEquals(2, chunks.size());
		assertEquals("http://host/a.ts", chunks.get(0).getUrl());
		assertEquals(4500, chunks.get(0).getChunkDuration());
		assertEquals("http://host/b.ts", chunks.get(1).getUrl());
		assertEquals(10000, chunks.get(1).getChunkDuration());

		// Null content gives null, not an empty description.
		assertNull(M3u8Descr.createM3u8DescrByStr(new AppLoggerSystemOut(), "http://host/list.m3u8", null));
	}

	@Test
	public void inetAbsentErrorsDetected() {
		assertTrue(NetUtils.isInetApsentErrOfStr("java.net.UnknownHostException: host"));
		// The match ignores case ("JAVA.NET" still counts). A refused connection is not counted,
		// and null gives false.
		assertTrue(NetUtils.isInetApsentErrOfStr("Caused by: JAVA.NET.SocketTimeoutException: Read timed out"));
		assertFalse(NetUtils.isInetApsentErrOfStr("java.net.ConnectException: Connection refused"));
		assertFalse(NetUtils.isInetApsentErrOfStr(null));
	}
}
