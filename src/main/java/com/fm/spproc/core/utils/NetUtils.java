/*
 * Finds the machine's first non-loopback IPv4 address with a 60-second cache. It also classifies
 * error text as a missing-network failure by looking for unknown-host or socket-timeout exception
 * names. getCachedIPAddress reads the static timestamp and address that getIPAddress writes, so
 * the two methods share that state.
 */
package com.fm.spproc.core.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.spproc.desktop.provider.Provider;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetUtils {

	private final static String TAG = NetUtils.class.getName();

	/**
	 * Lowercased once here so the case-insensitive check in isInetApsentErrOfStr only has to
	 * lowercase its input.
	 */
	private static final String UNKNOWN_HOST_EXCEPTION = "java.net.UnknownHostException".toLowerCase();
	private static final String SOCKET_TIMEOUT_EXCEPTION = "java.net.SocketTimeoutException".toLowerCase();

	private static long lastUpdateIpAddress = 0L;
	private static String lastIpAddress = "";

	public static String getCachedIPAddress() {
		// Math.abs keeps a clock moved back by under 60 s counting as fresh, while a larger jump
		// either way forces a new lookup.
		if (Math.abs(System.currentTimeMillis() - lastUpdateIpAddress) < 60 * 1000L) {
			return lastIpAddress;
		} else {
			return getIPAddress();
		}
	}
	
	/**
	 * Get IPv4 address from first non-loopback interface
	 * 
	 * @return address or empty string
	 */
	public static String getIPAddress() {
		// Stamped before the lookup, so an empty result from a failed lookup is also served from
		// the cache for the next 60 s.
		lastUpdateIpAddress = System.currentTimeMillis();
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			// Returns the first match in the order interfaces and addresses are enumerated, so
			// with several adapters the pick follows that order.
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						// IPv6 host strings always contain ':', so its absence marks IPv4.
						boolean isIPv4 = sAddr.indexOf(':') < 0;
						if (isIPv4) {
							lastIpAddress = sAddr;
							return lastIpAddress;
						}
					}
				}
			}
		} catch (Exception ex) {
			getAppLogger().logError(TAG, "", ex);			
		}
		lastIpAddress = "";
		return lastIpAddress;
	}
	
	protected static IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}	

	public static boolean isInetApsentErr(StringBuilder sb) {
		boolean inetApsent = false;
		if (null != sb) {
			inetApsent = isInetApsentErrOfStr(sb.toString());
		}
		return inetApsent;
	}

	public static boolean isInetApsentErrOfStr(String err) {
		boolean inetApsent = false;
		if (!StringUtils.isEmpty(err)) {
			err = err.toLowerCase();
			// Matches anywhere in the text, e.g. a trace containing
			// "java.net.UnknownHostException: host" gives true, whatever its case; a null builder
			// in isInetApsentErr gives false.
			if (err.contains(UNKNOWN_HOST_EXCEPTION) || err.contains(SOCKET_TIMEOUT_EXCEPTION)) {
				inetApsent = true;
			}
		}
		return inetApsent;
	}
}
