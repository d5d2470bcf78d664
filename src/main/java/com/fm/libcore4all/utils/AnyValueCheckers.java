/*
 * Static guards that throw IllegalStateException or IllegalArgumentException when a condition
 * fails.
 */
package com.fm.libcore4all.utils;

/**
 * Checks that throw when a value breaks what the caller expects.
 */
public class AnyValueCheckers {

	private static final String TAG = AnyValueCheckers.class.getName();

	public static void throwIfFalse(boolean value) {
		if (!value) {
			throw new IllegalStateException("The checked condition is false");
		}
	}

	/**
	 * Used after removing from a list: equal sizes mean nothing was removed.
	 */
	public static void throwIfSizesIsEquals(int size1, int size2) {
		if (size1 == size2) {
			throw new IllegalStateException("The sizes are equal: " + size1);
		}
	}

	public static void throwIfValueNotIn0to1(float value) {
		// Written as a negated range test, so NaN is rejected too, since it fails every
		// comparison. The bounds 0 and 1 themselves pass.
		if (!(value >= 0f && value <= 1f)) {
			throw new IllegalArgumentException("The value is not in 0..1: " + value);
		}
	}
}
