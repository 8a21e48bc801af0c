package mview.plugin.mod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OCR text area (such as the length or the position label) remembered per image type, the
 * image size "WxH", as (x, y, w, h) in image pixels. The areas persist in ocr_area.properties of
 * the working folder under "name/WxH".
 */
public class OCRAreaType {
	protected static Logger log = LoggerFactory.getLogger(OCRAreaType.class);

	/**
	 * A relative path, resolved against the working folder each time the file is read or written.
	 */
	private static final File FILE = new File("ocr_area.properties");

	private final String name;
	private final Map<String, Rc> areas = new HashMap<String, Rc>();

	public OCRAreaType(String name) {
		this.name = name;
		Properties p = load();
		for (String k : p.stringPropertyNames()) {
			// Matching "name/" rather than just "name" keeps keys of other names that share the
			// same start out of this type.
			if (!k.startsWith(name + "/")) continue;
			try {
				// Values are "x,y,w,h" as save writes them. A value with fewer than four numbers
				// throws, and that entry is skipped.
				String[] v = p.getProperty(k).split(",");
				areas.put(k.substring(name.length() + 1), new Rc(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3])));
			} catch (Exception e) {
				log.warn("bad OCR area {}", k);
			}
		}
	}

	private static String type(Viewport vp) {
		// Sizes are truncated to int. Example: an 800 by 600 image gives the key "800x600".
		return (int) vp.getOrgW() + "x" + (int) vp.getOrgH();
	}

	/** Stores an area drawn on the pane (x, y, w, h, positive) for the image type of vp. */
	public synchronized void addOcrType(Viewport vp, Rc rcOnPane) {
		Pt p1 = vp.dst2src(rcOnPane.x, rcOnPane.y);
		Pt p2 = vp.dst2src(rcOnPane.x + rcOnPane.w, rcOnPane.y + rcOnPane.h);
		// Corners are clamped into the image and rounded, so a rectangle drawn past the image edge
		// is cut to it.
		double x1 = Math.round(Math.max(0, Math.min(vp.getOrgW(), p1.x)));
		double y1 = Math.round(Math.max(0, Math.min(vp.getOrgH(), p1.y)));
		double x2 = Math.round(Math.max(0, Math.min(vp.getOrgW(), p2.x)));
		double y2 = Math.round(Math.max(0, Math.min(vp.getOrgH(), p2.y)));
		// Replaces any earlier area for the same image type.
		areas.put(type(vp), new Rc(x1, y1, x2 - x1, y2 - y1));
		save();
	}

	/** The stored area on the pane of vp, or null. */
	public synchronized Rc getOcrArea(Viewport vp) {
		Rc r = areas.get(type(vp));
		if (r == null) return null;
		Pt d1 = vp.src2dst(r.x, r.y, 0);
		Pt d2 = vp.src2dst(r.x + r.w, r.y + r.h, 0);
		// Both corners are mapped separately, so the width and height follow the current zoom.
		return new Rc(d1.x, d1.y, d2.x - d1.x, d2.y - d1.y);
	}

	/** The stored area in image pixels, or null when none is set for this image type. */
	public synchronized Rc getOcrAreaOnImageScale(Viewport vp) {
		Rc r = areas.get(type(vp));
		// A copy, so callers cannot change the stored area.
		return r == null ? null : new Rc(r.x, r.y, r.w, r.h);
	}

	private static synchronized Properties load() {
		Properties p = new Properties();
		if (FILE.exists()) {
			try (InputStream is = new FileInputStream(FILE)) {
				p.load(is);
			} catch (Exception e) {
				log.warn("OCR area load failed", e);
			}
		}
		return p;
	}

	private void save() {
		// Both load and save lock the class, so reads and writes from every instance are
		// serialized.
		synchronized (OCRAreaType.class) {
			// The file is reloaded first, so areas of other names written by other instances are
			// kept; only this name's keys are overwritten.
			Properties p = load();
			for (Map.Entry<String, Rc> e : areas.entrySet()) {
				Rc r = e.getValue();
				p.setProperty(name + "/" + e.getKey(), r.x + "," + r.y + "," + r.w + "," + r.h);
			}
			try (OutputStream os = new FileOutputStream(FILE)) {
				p.store(os, "OCR areas per image type");
			} catch (Exception e) {
				log.warn("OCR area save failed", e);
			}
		}
	}
}
