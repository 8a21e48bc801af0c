/*
 * Reads the hardware address of the first non-loopback interface that has one, and formats it as
 * uppercase hex byte pairs joined by hyphens.
 */
package elbelor.net;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtil {

	/** MAC address of the first non-loopback interface, as "AA-BB-..", or null. */
	public static String getLocalMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (ni.isLoopback() || mac == null || mac.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
					sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
				return sb.toString();
			}
		} catch (Exception e) {
		}
		// Reached when no interface qualifies or any step throws; the exception is swallowed.
		return null;
	}
}
