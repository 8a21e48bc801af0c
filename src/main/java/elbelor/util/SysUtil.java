package elbelor.util;

import java.nio.file.Paths;

public class SysUtil {
	/**
	 * Backslash, slash, colon, * ? " < > | and control characters.
	 */
	private static final String RESERVED = "[\\\\/:*?\"<>|\\p{Cntrl}]";

	/** One file name component with the characters reserved on Windows replaced by '_'. */
	public static String validFilename(String s) {
		if (s == null) return "";
		// Trimmed after replacing, so "a:b " gives "a_b".
		return s.replaceAll(RESERVED, "_").trim();
	}

	/** Keeps a drive colon and the separators and replaces the other reserved characters. */
	public static String validPathname(String path) {
		if (path == null) return "";
		String drive = path.matches("^[A-Za-z]:.*") ? path.substring(0, 2) : "";
		// Separators stay, so "C:\a:b" gives "C:\a_b".
		return drive + path.substring(drive.length()).replaceAll("[:*?\"<>|\\p{Cntrl}]", "_");
	}

	public static boolean isValidPath(String path) {
		if (path == null) return false;
		String rest = path.matches("^[A-Za-z]:.*") ? path.substring(2) : path;
		// A colon is allowed only as the drive colon; Paths.get then rejects what the platform
		// does not accept.
		if (rest.matches(".*[:*?\"<>|\\p{Cntrl}].*")) return false;
		try {
			Paths.get(path);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
