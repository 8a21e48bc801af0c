// Stand-in replacement of dcm4che's TagUtils: only the members this project calls.
package org.dcm4che3.util;

public final class TagUtils {
	public static int groupNumber(int tag) {
		return tag >>> 16;
	}

	public static int elementNumber(int tag) {
		return tag & 0xFFFF;
	}

	private TagUtils() {}
}
