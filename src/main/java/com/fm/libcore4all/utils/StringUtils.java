/*
 * Static string helpers: an emptiness test that counts null as empty, and a list join that uses it
 * to skip blank items.
 */
package com.fm.libcore4all.utils;

import java.util.List;

public class StringUtils {

	private static final String TAG = StringUtils.class.getName();

	/**
	 * Null counts as empty.
	 */
	public static boolean isEmpty(String value) {
		return (value == null) || value.isEmpty();
	}

	/**
	 * Joins the items with the separator; null items are written as "null" unless skipEmpty is
	 * true, which leaves out null and empty items. A null list gives "".
	 */
	public static String join(List<String> items, String separator, boolean skipEmpty) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			// The separator goes before every written item except the first, so skipped items
			// leave no doubled separators: ["a", "", "b"] with "," gives "a,b" with skipEmpty and
			// "a,,b" without it.
			boolean first = true;
			for (String item : items) {
				if (skipEmpty && isEmpty(item)) {
					continue;
				}
				if (!first) {
					sb.append(separator);
				}
				sb.append(item);
				first = false;
			}
		}
		return sb.toString();
	}
}
