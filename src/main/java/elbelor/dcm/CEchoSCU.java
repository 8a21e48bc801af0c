/*
 * Checks that a DICOM peer answers, with one C-ECHO over a plain TCP socket, building every PDU
 * and command byte by hand. echo opens an Assoc, which connects and negotiates presentation
 * contexts; it then sends the command set through a PdvOut, reads the response status and
 * releases. command, cmdUS and the byte helpers build and scan implicit VR little endian command
 * sets, while PDU and item headers carry big-endian lengths. Each Assoc keeps its last read PDU
 * body in a field that associate, status and unexpected read, so its calls run one after another.
 */
package elbelor.dcm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verification SCU (C-ECHO) speaking the DICOM upper layer protocol (PS3.8) over a plain socket.
 * Also holds the package-private association code shared with CltFileSender2.
 */
public class CEchoSCU {
	protected static Logger log = LoggerFactory.getLogger(CEchoSCU.class);

	static final String VERIFICATION = "1.2.840.10008.1.1";
	static final String IVR_LE = "1.2.840.10008.1.2";
	static final String EVR_LE = "1.2.840.10008.1.2.1";
	/**
	 * Milliseconds: the connect time-out and the time-out for each socket read.
	 */
	static final int CONNECT_TIMEOUT = 5000, READ_TIMEOUT = 15000;
	private static final String APP_CTX = "1.2.840.10008.3.1.1.1";
	private static final String IMPL_UID = "2.25.238041181155015886340851137783660548715";
	/**
	 * Largest PDU this side offers to receive, sent in the user information item.
	 */
	private static final int MAX_RCV_PDU = 65536;

	/**
	 * Sent as the calling AE title in each association request.
	 */
	private final String callingAET;
	// kept from the dcm4che Device API; the echo runs on the caller's thread
	private ExecutorService executor;
	private ScheduledExecutorService scheduledExecutor;

	public CEchoSCU(String callingAET) {
		this.callingAET = callingAET;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
		this.scheduledExecutor = scheduledExecutor;
	}

	/** One C-ECHO. Returns normally on success; throws on rejection, abort, bad status or time-out. */
	public void echo(String calledAET, String host, int port) throws IOException {
		// Offers one context, Verification with implicit VR little endian; try-with-resources
		// closes the socket on any exit, including an error after connecting.
		try (Assoc a = Assoc.open(new Socket(), callingAET, calledAET, host, port, Collections.singletonList(new String[] { VERIFICATION, IVR_LE }))) {
			// Null when the peer rejected the context or accepted it with another transfer syntax.
			Integer pc = a.pc(VERIFICATION, IVR_LE);
			if (pc == null)
				throw new IOException("Verification presentation context rejected by " + calledAET);
			// Command field 0x0030 is C-ECHO-RQ, with message id 1 and no instance UID, so the set
			// says no data set follows. For Verification that is 56 bytes of elements plus the
			// 12-byte group length, 68 bytes in all.
			a.command(pc, command(0x0030, VERIFICATION, null, 1));
			// Only status 0 counts as success; any other code, warnings included, throws.
			int st = a.status();
			if (st != 0)
				throw new IOException(String.format("C-ECHO failed, status 0x%04X", st));
			// Releases the association before the try block closes the socket again, which
			// Socket.close ignores.
			a.release();
			log.debug("C-ECHO ok: {}@{}:{}", calledAET, host, port);
		}
	}

	// ---- command set (always implicit VR little endian) ----

	/** C-xxx-RQ command set; iuid == null means no dataset follows (C-ECHO). */
	static byte[] command(int field, String cuid, String iuid, int msgId) {
		// Elements go in ascending tag order: affected SOP class, command field, message id,
		// priority (only with an instance), data set type, then the instance UID.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		el(b, 0x0002, uid(cuid));
		el(b, 0x0100, us(field));
		el(b, 0x0110, us(msgId));
		if (iuid != null)
			el(b, 0x0700, us(0)); // priority MEDIUM
		el(b, 0x0800, us(iuid == null ? 0x0101 : 0)); // 0x0101 = no dataset
		if (iuid != null)
			el(b, 0x1000, uid(iuid));
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		// The group length counts only the elements after it, so it is measured on b and then
		// written first into c.
		el(c, 0x0000, le32(b.size())); // CommandGroupLength
		c.writeBytes(b.toByteArray());
		return c.toByteArray();
	}

	/** US value of (0000,elem) in a command set, -1 if absent. */
	static int cmdUS(byte[] c, int elem) {
		ByteBuffer bb = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
		// Each element is an 8-byte header (group, element, 32-bit length) plus its value, so i
		// jumps by 8 + l; a negative length stops the walk and gives -1.
		for (int i = 0; i + 8 <= c.length;) {
			int g = bb.getShort(i) & 0xFFFF, e = bb.getShort(i + 2) & 0xFFFF, l = bb.getInt(i + 4);
			// A match also needs a value of at least 2 bytes that lies inside the array.
			if (g == 0 && e == elem && l >= 2 && i + 10 <= c.length)
				return bb.getShort(i + 8) & 0xFFFF;
			if (l < 0)
				break;
			i += 8 + l;
		}
		return -1;
	}

	private static void el(ByteArrayOutputStream b, int elem, byte[] v) {
		// Group 0000 and the element number in little endian, then a 32-bit length, which is the
		// implicit VR layout.
		b.writeBytes(new byte[] { 0, 0, (byte) elem, (byte) (elem >> 8) });
		b.writeBytes(le32(v.length));
		b.writeBytes(v);
	}

	static byte[] le32(long v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static byte[] us(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	private static byte[] uid(String s) {
		byte[] a = s.getBytes(StandardCharsets.US_ASCII);
		// DICOM values have even lengths, so an odd UID gets one trailing zero byte; e.g. 17 bytes
		// become 18.
		return a.length % 2 == 0 ? a : Arrays.copyOf(a, a.length + 1); // pad with 0
	}

	static String str(byte[] v) {
		// Strips the padding zero bytes and spaces from received values, such as the accepted
		// transfer syntax.
		return new String(v, StandardCharsets.US_ASCII).replace("\0", "").trim();
	}

	// ---- association (PS3.8 PDUs) ----

	/** One association: A-ASSOCIATE, P-DATA-TF, A-RELEASE / A-ABORT. */
	static final class Assoc implements Closeable {
		final Socket s;
		final DataInputStream in;
		final DataOutputStream out;
		/**
		 * Filled from the accept PDU with acceptances only; ts is the syntax the peer chose.
		 */
		final Map<Integer, String> acc = new HashMap<>(); // accepted pcid -> "cuid|ts"
		/**
		 * Default until associate reads the peer's maximum PDU length; 6 bytes of each P-DATA-TF
		 * body go to the PDV length, context id and control byte.
		 */
		int frag = 16384 - 6; // max PDV data per P-DATA-TF (peer's max PDU - 6)
		/**
		 * Body of the last PDU read, replaced by each readPdu.
		 */
		private byte[] body;

		private Assoc(Socket s) throws IOException {
			this.s = s;
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			// A 64 KiB buffer; PDUs leave it on explicit flushes or when it fills.
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
		}

		/** Connects and negotiates; pcs = {abstract syntax, transfer syntax}, ids 1,3,5... (max 128). */
		static Assoc open(Socket s, String calling, String called, String host, int port, List<String[]> pcs) throws IOException {
			try {
				// On any I/O or runtime failure, the socket is closed before the error is
				// rethrown, so a failed open leaves no socket open.
				s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
				s.setSoTimeout(READ_TIMEOUT);
				Assoc a = new Assoc(s);
				a.associate(calling, called, pcs);
				return a;
			} catch (IOException | RuntimeException e) {
				s.close();
				throw e;
			}
		}

		private void associate(String calling, String called, List<String[]> pcs) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Fixed A-ASSOCIATE-RQ header: version, reserved bytes, called and calling AE titles
			// of 16 bytes each, and 32 reserved bytes. That is 68 bytes, which is why the reply is
			// parsed from offset 68.
			b.writeBytes(new byte[] { 0, 1, 0, 0 }); // protocol version 1, reserved
			b.writeBytes(ae(called));
			b.writeBytes(ae(calling));
			b.writeBytes(new byte[32]);
			item(b, 0x10, APP_CTX.getBytes(StandardCharsets.US_ASCII));
			for (int i = 0; i < pcs.size(); i++) {
				ByteArrayOutputStream p = new ByteArrayOutputStream();
				// Context ids are odd: entry 0 gets id 1 and entry 2 gets id 5.
				p.writeBytes(new byte[] { (byte) (2 * i + 1), 0, 0, 0 });
				item(p, 0x30, pcs.get(i)[0].getBytes(StandardCharsets.US_ASCII));
				item(p, 0x40, pcs.get(i)[1].getBytes(StandardCharsets.US_ASCII));
				item(b, 0x20, p.toByteArray());
			}
			ByteArrayOutputStream u = new ByteArrayOutputStream();
			// Max-length sub-item with the 4-byte big-endian value 65536, followed by the
			// implementation class UID and version name.
			item(u, 0x51, new byte[] { 0, (byte) (MAX_RCV_PDU >> 16), (byte) (MAX_RCV_PDU >> 8), (byte) MAX_RCV_PDU });
			item(u, 0x52, IMPL_UID.getBytes(StandardCharsets.US_ASCII));
			item(u, 0x55, "ELBELOR_MVIEW".getBytes(StandardCharsets.US_ASCII));
			item(b, 0x50, u.toByteArray());
			// PDU type 1 is A-ASSOCIATE-RQ.
			pdu(1, b.toByteArray());

			int type = readPdu();
			// Type 3 is a rejection, whose body bytes 1 to 3 hold result, source and reason; type
			// 2 is the accept.
			if (type == 3)
				throw new IOException("A-ASSOCIATE-RJ result=" + body[1] + " source=" + body[2] + " reason=" + body[3]);
			if (type != 2)
				throw unexpected(type);
			ByteBuffer bb = ByteBuffer.wrap(body);
			bb.position(68);
			// Each item is a type, a reserved byte and a 16-bit length; an item running past the
			// body ends parsing, and position(end) skips unknown or unread bytes.
			while (bb.remaining() >= 4) {
				int t = bb.get() & 255;
				bb.get();
				int len = bb.getShort() & 0xFFFF, end = bb.position() + len;
				if (end > body.length)
					break;
				if (t == 0x21) { // presentation context result: id, 0, result, 0, TS sub-item
					// The result is read one byte past the reserved byte without moving; the
					// reserved, result and reserved bytes are then skipped to reach the sub-items.
					int id = bb.get() & 255, res = bb.get(bb.position() + 1) & 255;
					bb.position(bb.position() + 3);
					String ts = null;
					while (bb.position() + 4 <= end) {
						int st = bb.get() & 255;
						bb.get();
						byte[] v = new byte[bb.getShort() & 0xFFFF];
						bb.get(v);
						if (st == 0x40)
							ts = str(v);
					}
					// Maps the odd id back to the offered entry, e.g. id 5 to index 2; only result
					// 0, acceptance, for an offered id is kept.
					int i = (id - 1) / 2;
					if (res == 0 && id % 2 == 1 && i < pcs.size())
						acc.put(id, pcs.get(i)[0] + "|" + ts);
				} else if (t == 0x50) { // user info: max PDU length
					while (bb.position() + 4 <= end) {
						int st = bb.get() & 255, sl;
						bb.get();
						sl = bb.getShort() & 0xFFFF;
						if (st == 0x51 && sl == 4) {
							// Read without advancing, because the position is then moved past the
							// whole sub-item by sl.
							int max = bb.getInt(bb.position());
							// A maximum of 0 or above 1 MiB becomes 1 MiB, and one under 64
							// becomes 64; then 6 is taken off. E.g. 16384 gives 16378, and 0 gives
							// 1048570.
							frag = (max <= 0 || max > (1 << 20) ? 1 << 20 : Math.max(max, 64)) - 6;
						}
						bb.position(bb.position() + sl);
					}
				}
				bb.position(end);
			}
			log.trace("associated {} -> {}, accepted {}, max PDV {}", calling, called, acc, frag);
		}

		/** Id of an accepted context for (cuid, ts), or null. */
		Integer pc(String cuid, String ts) {
			// Matches abstract and transfer syntax exactly; if several ids match, HashMap
			// iteration order decides which one is returned.
			String k = cuid + "|" + ts;
			for (Map.Entry<Integer, String> e : acc.entrySet())
				if (e.getValue().equals(k))
					return e.getKey();
			return null;
		}

		void command(int pc, byte[] cmd) throws IOException {
			// The PdvOut buffer is sized from frag, so it is built only after associate set it;
			// close sends the last fragment and flushes.
			PdvOut o = new PdvOut(this, pc, true);
			o.write(cmd);
			o.close();
		}

		/** Reads the next response command set and returns its Status. */
		int status() throws IOException {
			// A command set may span several P-DATA-TF PDUs, so its fragments gather here until
			// the last one arrives.
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			for (;;) {
				int type = readPdu();
				// Any PDU other than P-DATA-TF, an abort included, ends in the exception built by
				// unexpected.
				if (type != 4)
					throw unexpected(type);
				ByteBuffer bb = ByteBuffer.wrap(body);
				while (bb.remaining() >= 6) {
					// The PDV length includes the context id and control byte, so 2 is taken off
					// to get the data length.
					int l = bb.getInt() - 2;
					bb.get();
					int mch = bb.get();
					if (l < 0 || l > bb.remaining())
						throw new IOException("bad PDV length");
					// Bit 0 marks a command fragment; data set fragments are skipped.
					if ((mch & 1) != 0)
						c.write(body, bb.position(), l);
					bb.position(bb.position() + l);
					// Bits 0 and 1 both set mark the last command fragment, so the set is complete
					// and its Status (0000,0900) is read.
					if ((mch & 3) == 3) {
						int st = cmdUS(c.toByteArray(), 0x0900);
						if (st < 0)
							throw new IOException("response without Status");
						return st;
					}
				}
			}
		}

		/** A-RELEASE-RQ, waits briefly for A-RELEASE-RP, then closes. */
		void release() {
			try {
				// Sends A-RELEASE-RQ (type 5) with 4 reserved bytes; type 6 is the expected reply.
				// Any failure is only logged, and the socket is closed in every case.
				pdu(5, new byte[4]);
				int t = readPdu();
				if (t != 6)
					log.debug("A-RELEASE: got PDU type {}", t);
			} catch (IOException e) {
				log.debug("A-RELEASE: {}", e.toString());
			} finally {
				close();
			}
		}

		void abort() {
			try {
				// A-ABORT is type 7, with source and reason left at 0.
				pdu(7, new byte[4]);
			} catch (IOException e) {
				// socket already gone
			}
			close();
		}

		@Override
		public void close() {
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
		}

		private int readPdu() throws IOException {
			// -1 means the peer closed the stream before a new PDU began.
			int type = in.read();
			if (type < 0)
				throw new EOFException("connection closed by peer");
			in.readUnsignedByte();
			int len = in.readInt();
			// Lengths above 16 MiB are refused before the body is allocated.
			if (len < 0 || len > (1 << 24))
				throw new IOException("bad PDU length " + len);
			body = new byte[len];
			in.readFully(body);
			return type;
		}

		private IOException unexpected(int type) {
			// An A-ABORT body holds source and reason at bytes 2 and 3.
			if (type == 7 && body.length >= 4)
				return new IOException("A-ABORT source=" + body[2] + " reason=" + body[3]);
			return new IOException("unexpected PDU type " + type);
		}

		private void pdu(int type, byte[] b) throws IOException {
			out.writeByte(type);
			out.writeByte(0);
			// DataOutputStream writes the length big-endian, as PDUs need, unlike the
			// little-endian command set.
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}

		private static void item(ByteArrayOutputStream b, int type, byte[] v) {
			// Item header: type, reserved byte, and a 16-bit big-endian length.
			b.writeBytes(new byte[] { (byte) type, 0, (byte) (v.length >> 8), (byte) v.length });
			b.writeBytes(v);
		}

		private static byte[] ae(String s) {
			byte[] a = new byte[16];
			Arrays.fill(a, (byte) ' ');
			// AE titles are trimmed, cut to 16 bytes and padded with spaces; null gives 16 spaces.
			byte[] v = (s == null ? "" : s.trim()).getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(v, 0, a, 0, Math.min(16, v.length));
			return a;
		}
	}

	/** Stream cut into P-DATA-TF PDUs (one PDV each); close() sends the last fragment. */
	static final class PdvOut extends OutputStream {
		private final Assoc a;
		private final int pc, mch;
		private final byte[] buf;
		private int n;
		private boolean closed;

		PdvOut(Assoc a, int pc, boolean cmd) {
			this.a = a;
			this.pc = pc;
			// Bit 0 of the control byte marks a command fragment.
			this.mch = cmd ? 1 : 0;
			// Holds at most one fragment, at the peer's limit as known when the stream is made.
			this.buf = new byte[a.frag];
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				// E.g. with frag 16378, 40000 bytes go out as 16378 and 16378 here, and 7244 in
				// the last PDV that close sends.
				if (n == buf.length)
					emit(false); // only flushed when more data follows, so the last PDV is never empty
				int k = Math.min(len, buf.length - n);
				System.arraycopy(b, off, buf, n, k);
				n += k;
				off += k;
				len -= k;
			}
		}

		@Override
		public void close() throws IOException {
			// A second close does nothing, so the last fragment is sent only once.
			if (!closed) {
				closed = true;
				emit(true);
				a.out.flush();
			}
		}

		private void emit(boolean last) throws IOException {
			DataOutputStream o = a.out;
			o.writeByte(4);
			o.writeByte(0);
			// The PDU length is the 4-byte PDV length field plus n + 2; the PDV length counts the
			// context id and control byte along with the data.
			o.writeInt(n + 6);
			o.writeInt(n + 2);
			o.writeByte(pc);
			// Bit 1 marks the last fragment.
			o.writeByte(mch | (last ? 2 : 0));
			// Not flushed here; the buffered stream sends when it fills or when close flushes.
			o.write(buf, 0, n);
			n = 0;
		}
	}
}
