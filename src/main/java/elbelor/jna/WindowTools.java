package elbelor.jna;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import elbelor.etc.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level windows of the X11 display ($DISPLAY): list, capture, position.
 * A window is named by (program, process): program = title (_NET_WM_NAME or WM_NAME), process =
 * /proc/&lt;_NET_WM_PID&gt;/comm, else the WM_CLASS class, else "unknown".
 */
public class WindowTools {
	protected static Logger log = LoggerFactory.getLogger(WindowTools.class);

	/** X11 plus the calls jna-platform lacks. */
	interface XLib extends X11 {
		/**
		 * Loads libX11 when the interface is first used.
		 */
		XLib X = Native.load("X11", XLib.class);

		XImage XGetImage(Display d, Drawable w, int x, int y, int width, int height, NativeLong planes, int format);

		NativeLong XGetPixel(XImage img, int x, int y);

		Pointer XAddExtension(Display d);

		Pointer XESetError(Display d, int extension, ExtError proc);

		/** Per-connection error hook; returning 1 suppresses the error. */
		interface ExtError extends Callback {
			int apply(Pointer d, Pointer xError, Pointer codes, Pointer retCode);
		}
	}

	/** Head of Xlib's XImage. */
	@FieldOrder({ "width", "height", "xoffset", "format", "data", "byte_order", "bitmap_unit", "bitmap_bit_order",
			"bitmap_pad", "depth", "bytes_per_line", "bits_per_pixel", "red_mask", "green_mask", "blue_mask" })
	public static class XImg extends Structure {
		// Field order and types must match the start of Xlib's XImage. Only this head is read from
		// the pointer.
		public int width, height, xoffset, format;
		public Pointer data;
		public int byte_order, bitmap_unit, bitmap_bit_order, bitmap_pad, depth, bytes_per_line, bits_per_pixel;
		public NativeLong red_mask, green_mask, blue_mask;

		public XImg(Pointer p) {
			super(p);
			read();
		}
	}

	private record Win(X11.Window w, String program, String process) {
	}

	private static final XLib X = XLib.X;
	// Errors (window gone, off screen) on our own connection are logged and the call just fails. A
	// per-connection extension hook, so the process-wide handler of JavaFX/AWT is not touched; it sees
	// errors of requests with replies, which are the only ones sent here.
	private static final XLib.ExtError QUIET = (d, err, codes, ret) -> {
		// err points at the wire error, where byte 1 is the error code and byte 10 the major
		// opcode.
		log.debug("X error {} on request {}", err.getByte(1) & 255, err.getByte(10) & 255);
		// The failed request reports 0, so the Xlib call returns its failure value instead of
		// exiting.
		ret.setInt(0, 0);
		return 1;
	};

	/** Open top-level windows as "program/Medical/process" (mutable). */
	public static List<String> getListWindowName() {
		List<String> res = new ArrayList<>();
		for (Win w : withDisplay(WindowTools::windows, List.<Win>of())) {
			res.add(w.program() + "/Medical/" + w.process());
		}
		return res;
	}

	/** Image of the window's on-screen part (off-screen parts stay black); null on failure. */
	public static BufferedImage capture(String program, String process) {
		return withDisplay(d -> {
			Win w = find(d, program, process);
			if (w == null) {
				return null;
			}
			X11.XWindowAttributes a = new X11.XWindowAttributes(), ra = new X11.XWindowAttributes();
			X.XGetWindowAttributes(d, w.w(), a);
			X.XGetWindowAttributes(d, X.XDefaultRootWindow(d), ra);
			int[] p = origin(d, w.w());
			// XGetImage needs the rectangle on the screen
			int x0 = Math.max(0, -p[0]), y0 = Math.max(0, -p[1]);
			int x1 = Math.min(a.width, ra.width - p[0]), y1 = Math.min(a.height, ra.height - p[1]);
			// An unviewable or fully off-screen window gives null without calling XGetImage.
			if (a.map_state != X11.IsViewable || x1 <= x0 || y1 <= y0) {
				return null;
			}
			// A plane mask of -1 asks for all planes.
			X11.XImage xi = X.XGetImage(d, w.w(), x0, y0, x1 - x0, y1 - y0, new NativeLong(-1), X11.ZPixmap);
			if (xi == null) {
				return null;
			}
			try {
				// Full window size; pixels outside the captured part keep their initial black.
				BufferedImage bi = new BufferedImage(a.width, a.height, BufferedImage.TYPE_INT_RGB);
				XImg h = new XImg(xi.getPointer());
				long[] m = { h.red_mask.longValue(), h.green_mask.longValue(), h.blue_mask.longValue() };
				boolean fast = h.bits_per_pixel == 32 && h.byte_order == 0; // LSBFirst 32 bpp: read rows directly
				for (int y = 0; y < h.height; y++) {
					// bytes_per_line can exceed width*4 because of padding, so each row is read at
					// its own offset.
					int[] row = fast ? h.data.getIntArray((long) y * h.bytes_per_line, h.width) : null;
					for (int x = 0; x < h.width; x++) {
						long px = fast ? row[x] & 0xffffffffL : X.XGetPixel(xi, x, y).longValue();
						bi.setRGB(x0 + x, y0 + y, chan(px, m[0]) << 16 | chan(px, m[1]) << 8 | chan(px, m[2]));
					}
				}
				return bi;
			} finally {
				// The pixels were copied into bi, so the XImage can be freed here.
				X.XDestroyImage(xi);
			}
		}, null);
	}

	/** (left, top) of the window in screen coordinates; null when not found. */
	public static Pair<Integer, Integer> topleftWindow(String program, String process) {
		return withDisplay(d -> {
			Win w = find(d, program, process);
			if (w == null) {
				return null;
			}
			int[] p = origin(d, w.w());
			return new Pair<>(p[0], p[1]);
		}, null);
	}

	/** X window id of the first window titled program; 0 when none. */
	public static int findWindow(String program) {
		return withDisplay(d -> {
			Win w = find(d, program, null);
			// XIDs use at most 29 bits, so the int holds them.
			return w == null ? 0 : w.w().intValue();
		}, 0);
	}

	/** Runs f on a fresh connection with errors logged, not fatal. */
	private static <T> T withDisplay(Function<X11.Display, T> f, T dflt) {
		// A null name connects to $DISPLAY.
		X11.Display d = X.XOpenDisplay(null);
		if (d == null) {
			log.warn("cannot open X display {}", System.getenv("DISPLAY"));
			return dflt;
		}
		// XAddExtension returns the XExtCodes for this connection. Its first int is the extension
		// number the hook is registered under.
		Pointer codes = X.XAddExtension(d);
		if (codes != null) {
			X.XESetError(d, codes.getInt(0), QUIET);
		}
		try {
			T r = f.apply(d);
			// A null result from f becomes dflt, so callers never get null where dflt is not null.
			return r == null ? dflt : r;
		} catch (Exception e) {
			log.warn("X11 call failed", e);
			return dflt;
		} finally {
			X.XCloseDisplay(d);
		}
	}

	/** Exact (program, process) first, then the same process under another title; null process = any. */
	private static Win find(X11.Display d, String program, String process) {
		List<Win> ws = windows(d);
		for (Win w : ws) {
			if (w.program().equals(program) && (process == null || w.process().equals(process))) {
				return w;
			}
		}
		for (Win w : ws) {
			if (process != null && w.process().equals(process)) {
				log.debug("window '{}' not found, using '{}' of {}", program, w.program(), process);
				return w;
			}
		}
		log.debug("window '{}' / {} not found", program, process);
		return null;
	}

	/** Viewable, titled client windows: _NET_CLIENT_LIST, else the root's children (or the client in a frame). */
	private static List<Win> windows(X11.Display d) {
		List<X11.Window> cand = new ArrayList<>();
		long[] cl = longs(d, X.XDefaultRootWindow(d), "_NET_CLIENT_LIST");
		if (cl != null && cl.length > 0) {
			for (long id : cl) {
				cand.add(new X11.Window(id));
			}
		} else {
			for (X11.Window c : children(d, X.XDefaultRootWindow(d))) {
				// Reparenting window managers place the client one or two levels below the frame,
				// hence depth 2.
				X11.Window w = client(d, c, 2);
				cand.add(w == null ? c : w);
			}
		}
		List<Win> res = new ArrayList<>();
		for (X11.Window w : cand) {
			X11.XWindowAttributes a = new X11.XWindowAttributes();
			// Status 0 means the window is gone. Override-redirect windows such as menus and
			// tooltips are skipped.
			if (X.XGetWindowAttributes(d, w, a) == 0 || a.map_state != X11.IsViewable || a.override_redirect) {
				continue;
			}
			String t = title(d, w);
			if (!t.isEmpty()) {
				res.add(new Win(w, t, process(d, w)));
			}
		}
		return res;
	}

	private static X11.Window client(X11.Display d, X11.Window w, int depth) {
		// Window managers set WM_STATE on client windows, which marks the client inside a frame.
		if (bytes(d, w, "WM_STATE") != null || !title(d, w).isEmpty()) {
			return w;
		}
		for (X11.Window c : depth > 0 ? children(d, w) : List.<X11.Window>of()) {
			X11.Window r = client(d, c, depth - 1);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	private static List<X11.Window> children(X11.Display d, X11.Window w) {
		List<X11.Window> res = new ArrayList<>();
		PointerByReference kids = new PointerByReference();
		IntByReference n = new IntByReference();
		if (X.XQueryTree(d, w, new X11.WindowByReference(), new X11.WindowByReference(), kids, n) != 0
				&& kids.getValue() != null) {
			for (int i = 0; i < n.getValue(); i++) {
				// XQueryTree returns an array of C unsigned longs, so the stride is
				// NativeLong.SIZE.
				res.add(new X11.Window(kids.getValue().getNativeLong((long) i * NativeLong.SIZE).longValue()));
			}
			X.XFree(kids.getValue());
		}
		return res;
	}

	private static int[] origin(X11.Display d, X11.Window w) {
		IntByReference x = new IntByReference(), y = new IntByReference();
		X.XTranslateCoordinates(d, w, X.XDefaultRootWindow(d), 0, 0, x, y, new X11.WindowByReference());
		return new int[] { x.getValue(), y.getValue() };
	}

	private static String title(X11.Display d, X11.Window w) {
		byte[] b = bytes(d, w, "_NET_WM_NAME");
		if (b != null && b.length > 0) {
			// _NET_WM_NAME is UTF-8 and WM_NAME is read as Latin-1. NULs are dropped and the
			// result is trimmed.
			return new String(b, StandardCharsets.UTF_8).replace("\0", "").trim();
		}
		b = bytes(d, w, "WM_NAME");
		return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
	}

	private static String process(X11.Display d, X11.Window w) {
		long[] pid = longs(d, w, "_NET_WM_PID");
		if (pid != null && pid.length > 0) {
			try {
				// Works only for a process on this host in the same PID namespace.
				return Files.readString(Path.of("/proc/" + pid[0] + "/comm")).trim();
			} catch (Exception e) {
				// another host or gone: fall back to WM_CLASS
			}
		}
		byte[] c = bytes(d, w, "WM_CLASS");
		String[] s = c == null ? new String[0] : new String(c, StandardCharsets.ISO_8859_1).split("\0");
		// WM_CLASS is "instance\0class\0", and the class is preferred: "xterm\0XTerm\0" gives
		// "XTerm".
		return s.length > 1 && !s[1].isBlank() ? s[1] : s.length > 0 && !s[0].isBlank() ? s[0] : "unknown";
	}

	private static byte[] bytes(X11.Display d, X11.Window w, String name) {
		return (byte[]) prop(d, w, name, 8);
	}

	private static long[] longs(X11.Display d, X11.Window w, String name) {
		return (long[]) prop(d, w, name, 32);
	}

	/** Property as byte[] (format 8) or long[] (format 32, C longs); null if absent or of another format. */
	private static Object prop(X11.Display d, X11.Window w, String name, int format) {
		X11.AtomByReference type = new X11.AtomByReference();
		IntByReference fmt = new IntByReference();
		NativeLongByReference n = new NativeLongByReference(), after = new NativeLongByReference();
		PointerByReference data = new PointerByReference();
		// Offset 0 and a length of 65536 32-bit units, so at most 256 KiB of a property of any
		// type, not deleted.
		if (X.XGetWindowProperty(d, w, X.XInternAtom(d, name, false), new NativeLong(0), new NativeLong(1 << 16),
				false, new X11.Atom(X11.AnyPropertyType), type, fmt, n, after, data) != X11.Success
				|| data.getValue() == null) {
			return null;
		}
		Pointer p = data.getValue();
		try {
			int cnt = n.getValue().intValue();
			// A format mismatch still frees the data in finally.
			if (fmt.getValue() != format) {
				return null;
			}
			if (format == 8) {
				return p.getByteArray(0, cnt);
			}
			long[] r = new long[cnt];
			for (int i = 0; i < cnt; i++) {
				// Xlib returns format-32 items as C longs, not 4-byte values.
				r[i] = p.getNativeLong((long) i * NativeLong.SIZE).longValue();
			}
			return r;
		} finally {
			X.XFree(p);
		}
	}

	/** One channel of a pixel scaled to 0..255. */
	private static int chan(long px, long mask) {
		if (mask == 0) {
			return 0;
		}
		int sh = Long.numberOfTrailingZeros(mask);
		long max = mask >>> sh;
		// For example, mask 0xF800 gives sh 11 and max 31, so a field of 31 maps to 255 and a
		// field of 16 maps to 131.
		return (int) (((px & mask) >>> sh) * 255 / max);
	}
}
