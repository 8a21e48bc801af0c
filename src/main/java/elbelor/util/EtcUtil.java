package elbelor.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EtcUtil {
	protected static Logger log = LoggerFactory.getLogger(EtcUtil.class);

	private EtcUtil() {
	}

	/** Double.parseDouble; throws NumberFormatException on text that is not a number. */
	public static double safeCastDbl(String s) {
		// Trimmed first, so " 1.5 " parses; a null s throws NullPointerException.
		return Double.parseDouble(s.trim());
	}

	public static double safeCastDbl(String s, double defaultValue) {
		try {
			// Any failure, null included, gives defaultValue.
			return safeCastDbl(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Fractions are truncated; null or text that is not a number gives 0. */
	public static int safeCastInt(String s) {
		try {
			// Parsed as a double and then cast, so "3.9" gives 3 and "-3.9" gives -3; values
			// beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
			return (int) Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean doubleEqual(double a, double b, double eps) {
		// Inclusive: a difference of exactly eps counts as equal.
		return Math.abs(a - b) <= eps;
	}

	/** The focused window, else the first one showing, else null. */
	public static Window getOwner() {
		Window first = null;
		for (Window w : Window.getWindows()) {
			if (!w.isShowing()) continue;
			// A focused window wins even when an earlier showing window was already found.
			if (w.isFocused()) return w;
			if (first == null) first = w;
		}
		return first;
	}

	/** Deletes the files in dir last modified more than days ago. */
	public static void removeOldDateFiles(String dir, int days) {
		File[] files = new File(dir).listFiles();
		// listFiles gives null when dir is missing or is not a directory.
		if (files == null) return;
		// e.g. days = 7 deletes files last modified more than 7 × 24 h before now; subdirectories
		// are left alone.
		long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
		for (File f : files) {
			if (f.isFile() && f.lastModified() < limit && !f.delete())
				log.warn("delete failed {}", f);
		}
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("win");
	}

	/** Board serial number, or null where the OS does not give it. */
	public static String getMotherboardSN() {
		if (isWindows()) return runCmd("wmic", "baseboard", "get", "serialnumber");
		try {
			return Files.readString(Path.of("/sys/class/dmi/id/board_serial")).trim();
		} catch (Exception e) {
			return null;
		}
	}

	/** Volume serial number of the drive (Windows), or of the first disk that has one. */
	public static String getSerialNumber(String drive) {
		if (isWindows()) return runCmd("cmd", "/c", "vol", drive + ":");
		return runCmd("lsblk", "-dno", "SERIAL");
	}

	/** The last non-blank line a command prints, or null. */
	private static String runCmd(String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String res = null;
			// stderr is merged into the output; only the last non-blank line is kept, so header
			// lines above the value are dropped.
			for (String line : new String(p.getInputStream().readAllBytes()).split("\\R")) {
				if (!line.isBlank()) res = line.trim();
			}
			// The output is read to the end before waiting, so a full pipe cannot stall the
			// process.
			p.waitFor();
			return res;
		} catch (Exception e) {
			return null;
		}
	}
}
