// Stand-in replacement of dcm4che's Attributes: only the members this project calls.
package org.dcm4che3.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.dcm4che3.io.DicomOutputStream;

/**
 * A data set: tag -> (VR, value). Values are byte[] (little endian, string padding
 * removed), String (set by setString), Sequence or Fragments. Tags are kept in ascending (unsigned) order.
 */
public class Attributes {
	private static final class El {
		final VR vr;
		final Object val;

		El(VR vr, Object val) {
			this.vr = vr;
			this.val = val;
		}
	}

	private final TreeMap<Integer, El> els = new TreeMap<>(Integer::compareUnsigned);
	Attributes parent; // set by Sequence.add

	public Attributes() {}

	public int[] tags() {
		return els.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public VR getVR(int tag) {
		El e = els.get(tag);
		return e == null ? null : e.vr;
	}

	/** byte[], Sequence, Fragments or null; a String is encoded here, with this data set's character set */
	public Object getValue(int tag) {
		// A String from setString comes back encoded as bytes; the library returns the stored
		// String itself.
		El e = els.get(tag);
		if (e != null && e.val instanceof String)
			return ((String) e.val).getBytes(tag == Tag.SpecificCharacterSet ? StandardCharsets.US_ASCII : charset());
		return e == null ? null : e.val;
	}

	/** raw value bytes (little endian), null for absent, SQ or fragments */
	public byte[] getBytes(int tag) throws IOException {
		Object v = getValue(tag);
		return v instanceof byte[] ? (byte[]) v : null;
	}

	/** first item of an SQ element, else null */
	public Attributes getNestedDataset(int tag) {
		Object v = getValue(tag);
		return v instanceof Sequence && !((Sequence) v).isEmpty() ? ((Sequence) v).get(0) : null;
	}

	/** first value as text; null when absent, empty, SQ or fragments */
	public String getString(int tag) {
		El e = els.get(tag);
		if (e != null && e.val instanceof String) // as set
			return ((String) e.val).isEmpty() ? null : (String) e.val;
		if (e == null || !(e.val instanceof byte[]) || ((byte[]) e.val).length == 0)
			return null;
		byte[] b = (byte[]) e.val;
		VR vr = e.vr;
		if (vr.isText() || vr == VR.UN && isText(b)) {
			String s = new String(b, tag == Tag.SpecificCharacterSet ? StandardCharsets.US_ASCII : charset());
			boolean multi = vr != VR.LT && vr != VR.ST && vr != VR.UT && vr != VR.UR;
			int i = multi ? s.indexOf('\\') : -1;
			if (i >= 0)
				s = s.substring(0, i);
			s = multi ? s.replaceAll("^ +|[ \0]+$", "") : s.replaceAll("[ \0]+$", "");
			return s.isEmpty() ? null : s;
		}
		if (b.length < vr.unit())
			return null;
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		switch (vr) {
			case US: case OW: return String.valueOf(bb.getShort() & 0xFFFF);
			case SS: return String.valueOf(bb.getShort());
			case UL: case OL: return Integer.toUnsignedString(bb.getInt());
			case SL: return String.valueOf(bb.getInt());
			case FL: case OF: return String.valueOf(bb.getFloat());
			case FD: case OD: return String.valueOf(bb.getDouble());
			case SV: return String.valueOf(bb.getLong());
			case UV: case OV: return Long.toUnsignedString(bb.getLong());
			case AT: return String.format("%04X%04X", bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF);
			default: return String.valueOf(b[0] & 0xFF); // OB, UN
		}
	}

	/** null value means empty; kept as a String until the data set is written */
	public void setString(int tag, VR vr, String value) {
		els.put(tag, new El(vr, value == null ? "" : value));
	}

	public void setInt(int tag, VR vr, int... values) {
		if (vr.isText()) {
			StringBuilder sb = new StringBuilder();
			for (int v : values)
				sb.append(sb.length() > 0 ? "\\" : "").append(v);
			setBytes(tag, vr, sb.toString().getBytes(StandardCharsets.US_ASCII));
			return;
		}
		ByteBuffer bb = ByteBuffer.allocate(values.length * (vr == VR.AT ? 4 : vr.unit())).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			switch (vr) {
				case AT: bb.putShort((short) (v >>> 16)).putShort((short) v); break;
				case FL: case OF: bb.putFloat(v); break;
				case FD: case OD: bb.putDouble(v); break;
				default:
					if (vr.unit() == 2) bb.putShort((short) v);
					else if (vr.unit() == 4) bb.putInt(v);
					else if (vr.unit() == 8) bb.putLong(v);
					else bb.put((byte) v);
			}
		}
		setBytes(tag, vr, bb.array());
	}

	public void setBytes(int tag, VR vr, byte[] b) {
		els.put(tag, new El(vr, b));
	}

	/** new empty SQ element, replacing any element with that tag */
	public Sequence newSequence(int tag, int initialCapacity) {
		Sequence s = new Sequence(this, initialCapacity);
		els.put(tag, new El(VR.SQ, s));
		return s;
	}

	/** new empty encapsulated element (used by DicomInputStream) */
	public Fragments newFragments(int tag, VR vr, int initialCapacity) {
		Fragments f = new Fragments(initialCapacity);
		els.put(tag, new El(vr, f));
		return f;
	}

	/** file meta information for this data set in the given transfer syntax */
	public Attributes createFileMetaInformation(String tsuid) {
		Attributes f = new Attributes();
		f.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		f.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
		f.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
		f.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		// Fixed implementation UID and version name; the library fills in its own implementation
		// values.
		f.setString(Tag.ImplementationClassUID, VR.UI, "2.25.220744598393419151745151298736580395402");
		f.setString(Tag.ImplementationVersionName, VR.SH, "ELBELOR_STUB_1");
		return f;
	}

	/** writes this data set in the stream's current transfer syntax */
	public void writeTo(DicomOutputStream dos) throws IOException {
		dos.writeDataset(null, this);
	}

	// character set from (0008,0005) here or in an enclosing data set
	private Charset charset() {
		for (Attributes a = this; a != null; a = a.parent) {
			El e = a.els.get(Tag.SpecificCharacterSet);
			if (e != null && (e.val instanceof byte[] || e.val instanceof String)) {
				String s = e.val instanceof String ? (String) e.val : new String((byte[]) e.val, StandardCharsets.US_ASCII);
				// Only these three sets are told apart, by substring; any other value, ISO 2022
				// code extensions included, decodes as ISO-8859-1, while the library handles each
				// defined term.
				if (s.contains("192")) return StandardCharsets.UTF_8;
				if (s.contains("149")) return Charset.forName("EUC-KR");
				if (s.contains("GB")) return Charset.forName("GB18030");
				return StandardCharsets.ISO_8859_1;
			}
		}
		return StandardCharsets.ISO_8859_1;
	}

	// heuristic for UN values from Implicit VR files with tags not in the dictionary
	private static boolean isText(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			int c = b[i];
			if (c >= 0 && c < 0x20 && c != 0x1B && c != '\t' && c != '\n' && c != '\r' && !(c == 0 && i == b.length - 1))
				return false;
		}
		return true;
	}
}
