// Stand-in replacement of dcm4che's DicomOutputStream: only the members this project calls.
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Writes DICOM. Starts in Explicit VR Little Endian without preamble;
 * writeFileMetaInformation adds preamble + DICM + group 0002 and switches to its
 * transfer syntax. Sequences and items are written with undefined length.
 */
public class DicomOutputStream extends FilterOutputStream {
	private boolean explicit = true, be;

	public DicomOutputStream(File file) throws IOException {
		super(new BufferedOutputStream(new FileOutputStream(file)));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/** preamble, "DICM", group 0002 (Explicit VR LE, new group length); null writes nothing */
	public void writeFileMetaInformation(Attributes fmi) throws IOException {
		if (fmi == null)
			return;
		OutputStream o = out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		out = buf;
		explicit = true;
		be = false;
		for (int tag : fmi.tags())
			if (tag >>> 16 == 2 && tag != Tag.FileMetaInformationGroupLength)
				element(tag, fmi.getVR(tag), fmi.getValue(tag));
		out = o;
		out.write(new byte[128]);
		out.write("DICM".getBytes(StandardCharsets.US_ASCII));
		element(Tag.FileMetaInformationGroupLength, VR.UL, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(buf.size()).array());
		buf.writeTo(out);
		String ts = fmi.getString(Tag.TransferSyntaxUID);
		explicit = !UID.ImplicitVRLittleEndian.equals(ts);
		be = UID.ExplicitVRBigEndian.equals(ts);
		if (UID.DeflatedExplicitVRLittleEndian.equals(ts))
			out = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
	}

	/** optional file meta information, then ds in the current transfer syntax */
	public void writeDataset(Attributes fmi, Attributes ds) throws IOException {
		if (fmi != null)
			writeFileMetaInformation(fmi);
		body(ds);
	}

	// all elements except group 0002 and group lengths (they would be stale)
	private void body(Attributes a) throws IOException {
		for (int tag : a.tags())
			if ((tag & 0xFFFF) != 0 && tag >>> 16 != 2)
				element(tag, a.getVR(tag), a.getValue(tag));
	}

	private void element(int tag, VR vr, Object v) throws IOException {
		if (v instanceof Sequence) {
			header(tag, VR.SQ, -1);
			for (Attributes item : (Sequence) v) {
				header(Tag.Item, null, -1);
				body(item);
				header(Tag.ItemDelimitationItem, null, 0);
			}
			header(Tag.SequenceDelimitationItem, null, 0);
		} else if (v instanceof Fragments) {
			header(tag, vr, -1);
			for (Object f : (Fragments) v) {
				byte[] b = f instanceof byte[] ? (byte[]) f : new byte[0];
				header(Tag.Item, null, b.length + 1 & ~1);
				out.write(b);
				if (b.length % 2 != 0)
					out.write(0);
			}
			header(Tag.SequenceDelimitationItem, null, 0);
		} else {
			// Any value that is not a byte array, Sequence or Fragments is written here with zero
			// length, unlike dcm4che, which also encodes string and numeric values held in
			// Attributes.
			byte[] b = v instanceof byte[] ? (byte[]) v : new byte[0];
			if (be)
				b = DicomInputStream.swap(b, vr.unit());
			int len = b.length + 1 & ~1;
			header(tag, !vr.isLong() && len > 0xFFFF ? VR.UN : vr, len);
			out.write(b);
			if (b.length % 2 != 0)
				out.write(vr.isText() && vr != VR.UI ? ' ' : 0);
		}
	}

	// tag, VR (explicit only; none for item tags) and length
	private void header(int tag, VR vr, int len) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(12).order(be ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) (tag >>> 16)).putShort((short) tag);
		if (explicit && vr != null) {
			b.put((byte) vr.name().charAt(0)).put((byte) vr.name().charAt(1));
			if (vr.isLong())
				b.putShort((short) 0).putInt(len);
			else
				b.putShort((short) len);
		} else
			b.putInt(len);
		out.write(b.array(), 0, b.position());
	}
}
