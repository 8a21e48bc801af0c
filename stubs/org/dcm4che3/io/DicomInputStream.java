// Stand-in replacement of dcm4che's DicomInputStream: only the members this project calls.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Reads a DICOM Part-10 file (preamble + DICM + group 0002) or a bare data set.
 * Implicit/Explicit VR Little Endian, Explicit VR Big Endian and Deflate.
 */
public class DicomInputStream extends FilterInputStream {
	private static final int ALL = 0, FMI = 1, UNTIL_PIXEL = 2;
	private String ts;
	private boolean explicit, be, fmiRead, inflated, stop;
	private Attributes fmi;
	private long pos;
	// last element header
	private int tag, len;
	private VR vr;

	public DicomInputStream(File file) throws IOException {
		this(new FileInputStream(file));
	}

	public DicomInputStream(InputStream is) throws IOException {
		super(new BufferedInputStream(is));
		try {
			in.mark(132);
			byte[] b = in.readNBytes(132);
			if (b.length < 132 || !"DICM".equals(new String(b, 128, 4, StandardCharsets.ISO_8859_1)))
				in.reset();
			guess();
		} catch (IOException | RuntimeException e) {
			in.close();
			throw e;
		}
	}

	/** transfer syntax from the file meta information, or the guessed one */
	public String getTransferSyntax() {
		return ts;
	}

	/** group 0002 elements, or null when the stream has none */
	public Attributes readFileMetaInformation() throws IOException {
		if (fmiRead)
			return fmi;
		fmiRead = true;
		if (!groupTwoNext())
			return null;
		fmi = new Attributes();
		be = false;
		readAttrs(fmi, Long.MAX_VALUE, true, FMI);
		String t = fmi.getString(Tag.TransferSyntaxUID);
		if (t == null)
			guess();
		else {
			ts = t;
			explicit = !UID.ImplicitVRLittleEndian.equals(t);
			be = UID.ExplicitVRBigEndian.equals(t);
		}
		return fmi;
	}

	/** the whole data set to the end of the stream */
	public Attributes readDataset() throws IOException {
		return read(ALL);
	}

	/** the data set up to, not including, (7FE0,0010) */
	public Attributes readDatasetUntilPixelData() throws IOException {
		return read(UNTIL_PIXEL);
	}

	private Attributes read(int mode) throws IOException {
		readFileMetaInformation();
		if (UID.DeflatedExplicitVRLittleEndian.equals(ts) && !inflated) {
			in = new InflaterInputStream(in, new Inflater(true));
			inflated = true;
		}
		Attributes a = new Attributes();
		if (!stop)
			readAttrs(a, Long.MAX_VALUE, explicit, mode);
		stop = true;
		return a;
	}

	// next element is in group 0002 (little endian)
	private boolean groupTwoNext() throws IOException {
		in.mark(2);
		byte[] b = in.readNBytes(2);
		in.reset();
		return b.length == 2 && b[0] == 2 && b[1] == 0;
	}

	// guess the encoding from the next 8 bytes (tag + VR/length)
	private void guess() throws IOException {
		in.mark(8);
		byte[] b = in.readNBytes(8);
		in.reset();
		if (b.length < 8)
			throw new EOFException("Not a DICOM stream");
		int gl = (b[0] & 255) | (b[1] & 255) << 8, gb = (b[0] & 255) << 8 | (b[1] & 255);
		boolean vrOk = isVR(b[4], b[5]);
		if (gl <= 8) {
			explicit = vrOk;
			be = false;
			ts = vrOk ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian;
		} else if (gb <= 8 && vrOk) {
			explicit = be = true;
			ts = UID.ExplicitVRBigEndian;
		} else
			throw new IOException("Not a DICOM stream");
	}

	private static boolean isVR(byte c1, byte c2) {
		try {
			return c1 >= 'A' && c1 <= 'Z' && VR.valueOf(new String(new byte[] { c1, c2 }, StandardCharsets.US_ASCII)) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	// reads elements until end position, item delimiter or EOF
	private void readAttrs(Attributes a, long end, boolean expl, int mode) throws IOException {
		while (pos < end) {
			if (mode == FMI && !groupTwoNext() || !header(expl))
				return;
			if (tag == Tag.ItemDelimitationItem)
				return;
			if (tag == Tag.PixelData && mode == UNTIL_PIXEL) {
				stop = true;
				return;
			}
			if (vr == null) // stray item tag
				vr = VR.UN;
			if (len == -1) {
				if (tag == Tag.PixelData)
					readFragments(a.newFragments(tag, vr == VR.UN || !expl ? VR.OB : vr, 8));
				else // undefined length: a sequence (UN ones are Implicit VR LE inside)
					readSeq(a.newSequence(tag, 4), Long.MAX_VALUE, expl && vr != VR.UN);
			} else if (vr == VR.SQ)
				readSeq(a.newSequence(tag, 4), pos + (len & 0xFFFFFFFFL), expl);
			else {
				byte[] v = value();
				// Big endian values are swapped to little endian here, because this stub's
				// Attributes holds only little endian; the library keeps the data set's byte order
				// instead.
				if (be)
					v = swap(v, vr.unit());
				// drop the one padding byte of text values
				if (vr.isText() && v.length > 0 && v.length % 2 == 0 && (v[v.length - 1] == ' ' || v[v.length - 1] == 0))
					v = Arrays.copyOf(v, v.length - 1);
				a.setBytes(tag, vr, v);
			}
		}
	}

	private void readSeq(Sequence s, long end, boolean expl) throws IOException {
		while (pos < end && header(expl) && tag != Tag.SequenceDelimitationItem) {
			if (tag != Tag.Item)
				throw new IOException(String.format("Expected item tag, got %08X", tag));
			Attributes item = new Attributes();
			s.add(item);
			readAttrs(item, len == -1 ? Long.MAX_VALUE : pos + (len & 0xFFFFFFFFL), expl, ALL);
		}
	}

	private void readFragments(Fragments f) throws IOException {
		while (header(false) && tag != Tag.SequenceDelimitationItem) {
			if (tag != Tag.Item)
				throw new IOException(String.format("Expected fragment item, got %08X", tag));
			f.add(value());
		}
	}

	private byte[] value() throws IOException {
		if (len < 0)
			throw new IOException("Value too long: " + (len & 0xFFFFFFFFL));
		byte[] v = in.readNBytes(len);
		pos += v.length;
		if (v.length < len)
			throw new EOFException();
		return v;
	}

	// reads tag, VR and length; false at a clean end of stream
	private boolean header(boolean expl) throws IOException {
		byte[] b = in.readNBytes(8);
		pos += b.length;
		if (b.length == 0)
			return false;
		if (b.length < 8)
			throw new EOFException();
		ByteBuffer bb = ByteBuffer.wrap(b).order(be ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		tag = (bb.getShort(0) & 0xFFFF) << 16 | bb.getShort(2) & 0xFFFF;
		if (tag >>> 16 == 0xFFFE) {
			vr = null;
			len = bb.getInt(4);
		} else if (!expl) {
			// Implicit VR lookups see only the stub's short table, so most tags read as UN, where
			// the library's full dictionary gives their real VR.
			vr = ElementDictionary.vrOf(tag, null);
			len = bb.getInt(4);
		} else {
			if (!isVR(b[4], b[5]))
				throw new IOException(String.format("Bad VR in (%04X,%04X)", tag >>> 16, tag & 0xFFFF));
			vr = VR.valueOf(new String(b, 4, 2, StandardCharsets.US_ASCII));
			if (vr.isLong()) {
				byte[] l = in.readNBytes(4);
				pos += l.length;
				if (l.length < 4)
					throw new EOFException();
				len = ByteBuffer.wrap(l).order(bb.order()).getInt();
			} else
				len = bb.getShort(6) & 0xFFFF;
		}
		return true;
	}

	/** copy of b with each unit-byte value reversed (big <-> little endian) */
	static byte[] swap(byte[] b, int unit) {
		if (unit == 1)
			return b;
		byte[] r = b.clone();
		for (int i = 0; i + unit <= b.length; i += unit)
			for (int j = 0; j < unit; j++)
				r[i + j] = b[i + unit - 1 - j];
		return r;
	}
}
