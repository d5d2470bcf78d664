/*
 * Lazily made singleton that compares two lists as multisets, ignoring order.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.Model;

import java.util.ArrayList;
import java.util.List;

public class CompareUtils {

	private static final String TAG = CompareUtils.class.getName();

	private static volatile Model<CompareUtils> compareUtilsModel = new Model<>(null);

	public static CompareUtils getInstance() {
		CompareUtils result = null;
		// Creation happens under the Model's lock, so concurrent first calls share one instance.
		synchronized (compareUtilsModel) {
			result = compareUtilsModel.getObject();
			if (result == null) {
				result = new CompareUtils();
				compareUtilsModel.setObject(result);
			}
		}
		return result;
	}

	protected CompareUtils() {
	}

	/**
	 * True when both lists hold the same records (by equals) the same number of times, in any
	 * order. Two nulls are equal; null and a list are not.
	 */
	public boolean isContainsExactlyRecsInTwoList(List<?> list1, List<?> list2) {
		boolean result = false;
		if ((list1 == null) || (list2 == null)) {
			result = (list1 == list2);
		} else if (list1.size() == list2.size()) {
			// Works on a copy of list2, so the removals leave the caller's list unchanged.
			List<Object> rest = new ArrayList<>(list2);
			result = true;
			// Equal sizes plus one match per list1 record means nothing is left over. For example,
			// [a, a, b] against [a, b, b] fails at the second a.
			for (Object rec : list1) {
				// remove drops one equal record, so duplicates are counted.
				if (!rest.remove(rec)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
}
