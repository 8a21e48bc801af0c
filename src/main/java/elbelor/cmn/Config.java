package elbelor.cmn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javafx.geometry.Rectangle2D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keyed settings of the library. Defaults ship as /elbelor.properties; changes are kept in
 * elbelor.properties of the working folder (or the file named by -Delbelor.config) by Save(null).
 */
public class Config {
	protected static Logger log = LoggerFactory.getLogger(Config.class);

	private static final String KEY_CAPTURE_RC = "mView/ocr/capture/pid/rc";

	private static Config instance = null;

	private final Properties props = new Properties();
	/**
	 * Read once, when the single instance is built, so a later -Delbelor.config has no effect.
	 */
	private final String path = System.getProperty("elbelor.config", "elbelor.properties");

	public static synchronized Config getInstance() {
		if (instance == null) instance = new Config();
		return instance;
	}

	private Config() {
		try (InputStream is = Config.class.getResourceAsStream("/elbelor.properties")) {
			// The file is loaded after the shipped defaults, so its values replace them key by
			// key.
			if (is != null) props.load(is);
		} catch (Exception e) {
			log.error("default config load failed", e);
		}
		File f = new File(path);
		if (f.exists()) {
			try (InputStream is = new FileInputStream(f)) {
				props.load(is);
			} catch (Exception e) {
				log.error("config load failed {}", path, e);
			}
		}
	}

	public synchronized String getString(String key) {
		return props.getProperty(key);
	}

	public synchronized String getString(String key, String def) {
		return props.getProperty(key, def);
	}

	public boolean getBoolean(String key, boolean def) {
		String s = getString(key);
		// Any value other than "true", in any case, gives false.
		return s == null ? def : Boolean.parseBoolean(s.trim());
	}

	public synchronized void setString(String key, String value) {
		// Defaults and file values share one Properties, so removing a key also drops its shipped
		// default.
		if (value == null) props.remove(key);
		else props.setProperty(key, value);
	}

	/** Saves to the given file, or to the default one when null. */
	public synchronized boolean Save(String filePath) {
		// Writes every key, including the shipped defaults.
		try (OutputStream os = new FileOutputStream(filePath != null ? filePath : path)) {
			props.store(os, "elbelor config");
			return true;
		} catch (Exception e) {
			log.error("config save failed", e);
			return false;
		}
	}

	/** The OCR capture area in window image pixels, or null when none is set. */
	public Rectangle2D getCapturePidRc() {
		String s = getString(KEY_CAPTURE_RC);
		if (s == null || s.isBlank()) return null;
		try {
			// Format "x,y,w,h" as written by setCapturePidRc, for example "10.0,20.0,300.0,40.0".
			// Fewer than four parts or a non-number gives null.
			String[] v = s.split(",");
			return new Rectangle2D(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
		} catch (Exception e) {
			log.warn("bad capture area {}", s);
			return null;
		}
	}

	public void setCapturePidRc(Rectangle2D rc) {
		setString(KEY_CAPTURE_RC, rc == null ? null : rc.getMinX() + "," + rc.getMinY() + "," + rc.getWidth() + "," + rc.getHeight());
	}

	public String getVersion() {
		return getString("common/version", "1.0.0");
	}

	/** A bare host[:port] becomes an http URL; full URLs and null are returned as they are. */
	public String convertUrl(String url) {
		if (url == null) return null;
		url = url.trim();
		if (url.startsWith("http:") || url.startsWith("https")) return url;
		return "http://" + url;
	}
}
