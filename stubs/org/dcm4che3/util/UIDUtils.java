// Stand-in replacement of dcm4che's UIDUtils: only the members this project calls.
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class UIDUtils {
	/** new UID "2.25.<random UUID as unsigned integer>" (at most 44 chars) */
	public static String createUID() {
		UUID u = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
		return "2.25." + new BigInteger(1, b);
	}

	private UIDUtils() {}
}
