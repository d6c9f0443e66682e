package app.services.android.base.common.internal.util;

import java.util.List;

public final class Checks {
	/** Throws IndexOutOfBoundsException, naming what was looked up, when index is not in list. */
	public static void checkPosition(String name, int index, List list) {
		if (index < 0 || index >= list.size()) {
			throw new IndexOutOfBoundsException(name + ": position " + index + ", size " + list.size());
		}
	}
}
