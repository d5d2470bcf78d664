/*
 * Emptiness tests for collections and arrays that accept null, so callers need no separate null
 * check.
 */
package com.fm.libcore4all.utils;

import java.util.Collection;

/**
 * Emptiness checks where null counts as empty.
 */
public class CollectionUtilsFm {

	private static final String TAG = CollectionUtilsFm.class.getName();

	public static boolean isEmpty(Collection<?> collection) {
		// The null test comes first, so isEmpty is never called on null.
		return (collection == null) || collection.isEmpty();
	}

	public static boolean isEmpty(Object[] array) {
		return (array == null) || (array.length == 0);
	}
}
