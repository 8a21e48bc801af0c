package elbelor.dcm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static elbelor.dcm.CEchoSCU.EVR_LE;
import static elbelor.dcm.CEchoSCU.IVR_LE;

/**
 * C-STORE SCU: sends Part-10 files to one DICOM node on its own thread (PS3.8 over a plain socket).
 */
public class CltFileSender2 {
	protected static Logger log = LoggerFactory.getLogger(CltFileSender2.class);

	/** Called on the sender's thread: beg() once at start, end(err) exactly once per send. */
	public interface ICltFileSenderListener {
		void beg();

		void end(int err); // err = files not stored, 0 = all stored
	}

	static final String CALLING_AET = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
	private static final int MAX_PC = 128;
	private static final long UNDEF = 0xFFFFFFFFL;
	private static final Set<String> LONG_VR = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

	private final String aet, ip;
	private final int port;
	private volatile Socket sock;
	private volatile boolean aborted;

	public CltFileSender2(String aet, String ip, int port) {
		this.aet = aet;
		this.ip = ip;
		this.port = port;
	}

	/** Starts sending in the background; flag is unused (callers always pass false). */
	public void send(List<String> files, boolean flag, ICltFileSenderListener l) {
		// Cleared before the thread starts, so a reset() of an earlier transfer does not stop this
		// one.
		aborted = false;
		// Copied so that later changes to the caller's list do not reach the running thread. A
		// null list sends nothing and ends with end(0).
		List<String> fl = files == null ? List.of() : new ArrayList<>(files);
		Thread t = new Thread(() -> run(fl, l), "CltFileSender2-" + aet);
		t.setDaemon(true);
		t.start();
	}

	/** Aborts a running transfer by closing its socket. Idempotent, never waits. */
	public void reset() {
		aborted = true;
		Socket s = sock;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private void run(List<String> files, ICltFileSenderListener l) {
		// Default if sendAll throws: every file counts as failed, and at least 1 for an empty
		// list, so the listener never sees 0 after a crash.
		int err = Math.max(1, files.size());
		try {
			if (l != null)
				l.beg();
		} catch (RuntimeException e) {
			log.warn("beg() failed", e);
		}
		try {
			err = sendAll(files);
		} catch (RuntimeException e) {
			log.error("send failed", e);
		} finally {
			log.info("C-STORE to {}@{}:{}: {} of {} files failed", aet, ip, port, err, files.size());
			if (l != null) {
				try {
					l.end(err);
				} catch (RuntimeException e) {
					log.warn("end() failed", e);
				}
			}
		}
	}

	/** Returns the number of files not stored. */
	private int sendAll(List<String> files) {
		// Message ids run on across associations; the first C-STORE gets 1.
		int fail = 0, msgId = 0;
		List<Meta> metas = new ArrayList<>();
		List<String[]> pcs = new ArrayList<>();
		Map<String, Integer> idx = new HashMap<>();
		for (String f : files) {
			try {
				Meta m = readMeta(new File(f));
				// pcIdx is the index of the file's own class/transfer-syntax context, and it
				// decides which association the file goes on.
				m.pcIdx = addPc(pcs, idx, m.cuid, m.ts);
				if (EVR_LE.equals(m.ts))
					addPc(pcs, idx, m.cuid, IVR_LE); // explicit LE can be re-encoded as implicit
				metas.add(m);
			} catch (IOException e) {
				fail++;
				log.warn("{}: {}", f, e.toString());
			}
		}
		// one association per block of 128 presentation contexts
		for (int from = 0; from < pcs.size(); from += MAX_PC) {
			int to = Math.min(pcs.size(), from + MAX_PC);
			List<Meta> todo = new ArrayList<>();
			for (Meta m : metas)
				if (m.pcIdx >= from && m.pcIdx < to)
					todo.add(m);
			if (todo.isEmpty())
				continue;
			int done = 0;
			CEchoSCU.Assoc a = null;
			try {
				Socket s = new Socket();
				// Published before the abort check, so a concurrent reset() is seen either through
				// aborted or by closing this socket.
				sock = s;
				if (aborted)
					throw new IOException("aborted");
				a = CEchoSCU.Assoc.open(s, CALLING_AET, aet, ip, port, pcs.subList(from, to));
				for (Meta m : todo) {
					if (aborted)
						throw new IOException("aborted");
					if (!store(a, m, ++msgId))
						fail++;
					done++;
				}
				a.release();
			} catch (IOException e) {
				// The file in progress and every file after it in this block count as failed.
				// Files already attempted were counted in done.
				fail += todo.size() - done;
				log.error("C-STORE to {}@{}:{} failed: {}", aet, ip, port, e.toString());
				if (a != null)
					a.abort();
			} finally {
				// Once the block is over, reset() has no socket left to close.
				sock = null;
			}
		}
		return fail;
	}

	private static int addPc(List<String[]> pcs, Map<String, Integer> idx, String cuid, String ts) {
		// The same class UID and transfer syntax always map to the same index, which is the pair's
		// position in pcs.
		return idx.computeIfAbsent(cuid + "|" + ts, k -> {
			pcs.add(new String[] { cuid, ts });
			return pcs.size() - 1;
		});
	}

	/** One C-STORE; false if the file was refused, IOException if the association broke. */
	private boolean store(CEchoSCU.Assoc a, Meta m, int msgId) throws IOException {
		Integer pc = a.pc(m.cuid, m.ts);
		boolean toIvr = false;
		// Falls back to the implicit context only when the file's own explicit LE context was not
		// accepted.
		if (pc == null && EVR_LE.equals(m.ts) && (pc = a.pc(m.cuid, IVR_LE)) != null)
			toIvr = true;
		if (pc == null) {
			log.warn("{}: no accepted presentation context for {} / {}", m.path, m.cuid, m.ts);
			return false;
		}
		// Command field 0x0001 is C-STORE-RQ.
		a.command(pc, CEchoSCU.command(0x0001, m.cuid, m.iuid, msgId));
		try (InputStream in = new BufferedInputStream(new FileInputStream(m.path), 65536)) {
			// Skips the preamble and group 0002, so only the dataset is sent.
			in.skipNBytes(m.off);
			CEchoSCU.PdvOut o = new CEchoSCU.PdvOut(a, pc, false);
			if (toIvr)
				toImplicit(in, o);
			else
				in.transferTo(o);
			o.close(); // not on error: the association is aborted instead
		}
		int st = a.status();
		// Success and the warning statuses B000, B006 and B007 all count as stored.
		boolean ok = st == 0 || st == 0xB000 || st == 0xB006 || st == 0xB007;
		if (ok)
			log.debug("stored {} ({})", m.path, m.iuid);
		else
			log.warn(String.format("%s: C-STORE status 0x%04X", m.path, st));
		return ok;
	}

	// ---- file meta information (group 0002, explicit VR LE after preamble + "DICM") ----

	private static final class Meta {
		String path, cuid, iuid, ts;
		long off; // start of the dataset
		int pcIdx;
	}

	private static Meta readMeta(File f) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			// 128-byte preamble followed by the 4-byte "DICM" magic.
			byte[] pre = new byte[132];
			in.readFully(pre);
			if (!"DICM".equals(new String(pre, 128, 4, StandardCharsets.US_ASCII)))
				throw new IOException("not a DICOM Part-10 file");
			Meta m = new Meta();
			m.path = f.getPath();
			// The end is unknown until the group length (0002,0000) is read. Until then the loop
			// runs on while the group is 0002.
			long pos = 132, end = Long.MAX_VALUE;
			while (pos < end) {
				if (le16(in) != 2)
					break; // group 0002 over; pos is still the tag's offset
				int e = le16(in);
				String vr = new String(new byte[] { in.readByte(), in.readByte() }, StandardCharsets.US_ASCII);
				long len = valueLength(in, vr);
				// Header size is 8 for short VRs (tag 4, VR 2, length 2) and 12 for long VRs (tag
				// 4, VR 2, reserved 2, length 4).
				pos += LONG_VR.contains(vr) ? 12 : 8;
				// Bounds the allocation. This also rejects undefined length 0xFFFFFFFF.
				if (len > 65536)
					throw new IOException("bad file meta element length");
				byte[] v = new byte[(int) len];
				in.readFully(v);
				pos += len;
				if (e == 0x0000 && len == 4)
					end = pos + ((v[0] & 255) | (v[1] & 255) << 8 | (v[2] & 255) << 16 | (long) (v[3] & 255) << 24);
				else if (e == 0x0002)
					m.cuid = CEchoSCU.str(v);
				else if (e == 0x0003)
					m.iuid = CEchoSCU.str(v);
				else if (e == 0x0010)
					m.ts = CEchoSCU.str(v);
			}
			if (m.cuid == null || m.iuid == null || m.ts == null)
				throw new IOException("incomplete file meta information");
			m.off = pos;
			return m;
		}
	}

	/** Value length of an explicit VR LE element whose tag and VR have been read. */
	private static long valueLength(DataInputStream in, String vr) throws IOException {
		if (!LONG_VR.contains(vr))
			return le16(in);
		// Skips the two reserved bytes that follow a long VR.
		in.readShort();
		return le32(in);
	}

	private static int le16(DataInputStream in) throws IOException {
		// Masked to unsigned, so the bytes FF FF give 65535, not -1.
		return Short.reverseBytes(in.readShort()) & 0xFFFF;
	}

	private static long le32(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
	}

	/**
	 * Re-encodes an explicit VR LE dataset as implicit VR LE. Defined-length sequences and items
	 * become undefined length with delimiters, since dropping VRs changes their sizes.
	 */
	private static void toImplicit(InputStream is, OutputStream out) throws IOException {
		DataInputStream in = new DataInputStream(is);
		// The innermost open sequence or item is on top. Its end is a byte offset in the input.
		Deque<long[]> ends = new ArrayDeque<>(); // {end offset, delimiter element}
		byte[] h = new byte[4], buf = new byte[65536];
		long pos = 0;
		for (;;) {
			// Closes every defined-length sequence or item whose end has been reached before the
			// next tag is read.
			while (!ends.isEmpty() && ends.peek()[0] <= pos)
				out.write(delim(ends.pop()[1]));
			// Zero bytes here means the input ended cleanly at an element boundary.
			int n = in.readNBytes(h, 0, 4);
			if (n == 0)
				break;
			if (n < 4)
				throw new EOFException("truncated dataset");
			int g = (h[0] & 255) | (h[1] & 255) << 8, e = (h[2] & 255) | (h[3] & 255) << 8;
			long len;
			boolean value = true;
			if (g == 0xFFFE) { // item or delimiter: no VR
				len = le32(in);
				pos += 8;
				value = false;
				// A defined-length item becomes undefined length closed by (FFFE,E00D). Undefined
				// items and delimiters pass through as they are.
				if (e == 0xE000 && len != UNDEF) {
					ends.push(new long[] { pos + len, 0xE00D });
					len = UNDEF;
				}
			} else {
				String vr = new String(new byte[] { in.readByte(), in.readByte() }, StandardCharsets.US_ASCII);
				len = valueLength(in, vr);
				pos += LONG_VR.contains(vr) ? 12 : 8;
				// SQ contents are not copied as a value; their items are parsed as elements so
				// they can be re-encoded.
				if (vr.equals("SQ")) {
					value = false;
					if (len != UNDEF)
						ends.push(new long[] { pos + len, 0xE0DD });
					len = UNDEF;
				} else if (len == UNDEF)
					throw new IOException("cannot re-encode undefined length " + vr);
			}
			// The implicit VR header is the tag followed by a 4-byte length.
			out.write(h);
			out.write(CEchoSCU.le32(len));
			if (value) {
				for (long r = len; r > 0;) {
					int k = in.read(buf, 0, (int) Math.min(r, buf.length));
					if (k < 0)
						throw new EOFException("truncated dataset");
					out.write(buf, 0, k);
					r -= k;
				}
				pos += len;
			}
		}
		// Closes whatever sequences and items are still open when the input ends.
		while (!ends.isEmpty())
			out.write(delim(ends.pop()[1]));
	}

	private static byte[] delim(long e) {
		// For example, 0xE0DD gives FE FF DD E0 00 00 00 00, which is (FFFE,E0DD) with length 0.
		return new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) e, (byte) (e >> 8), 0, 0, 0, 0 };
	}
}
