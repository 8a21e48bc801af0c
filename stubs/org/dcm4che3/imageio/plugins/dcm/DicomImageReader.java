// Stand-in replacement of dcm4che's DicomImageReader: only the members this project calls.
package org.dcm4che3.imageio.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.io.DicomInputStream;

/**
 * Decodes the frames of a DICOM file given as ImageInputStream: native MONOCHROME1/2
 * (windowed to 8-bit gray), RGB, YBR_FULL(_422), PALETTE COLOR, and encapsulated JPEG
 * frames through the JDK JPEG reader. The read param is ignored.
 */
public class DicomImageReader extends ImageReader {
	private Attributes ds;

	public DicomImageReader(DicomImageReaderSpi spi) {
		super(spi);
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		ds = null;
	}

	/** frees the parsed data set and the input (the stream itself is not closed) */
	public void close() {
		reset();
		ds = null;
	}

	@Override
	public int getNumImages(boolean allowSearch) throws IOException {
		return Math.max(1, num(ds(), Tag.NumberOfFrames, 1));
	}

	@Override
	public int getWidth(int imageIndex) throws IOException {
		return num(ds(), Tag.Columns, 0);
	}

	@Override
	public int getHeight(int imageIndex) throws IOException {
		return num(ds(), Tag.Rows, 0);
	}

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
		// Decodes the whole frame only to learn its type, whereas dcm4che's reader builds the
		// specifier from the data set's attributes without reading pixel data.
		return Collections.singletonList(new ImageTypeSpecifier(read(imageIndex, null))).iterator();
	}

	@Override
	public IIOMetadata getStreamMetadata() {
		// Always null here, whereas dcm4che's reader returns its parsed DicomMetaData as the
		// stream metadata.
		return null;
	}

	@Override
	public IIOMetadata getImageMetadata(int imageIndex) {
		return null;
	}

	@Override
	public ImageReadParam getDefaultReadParam() {
		return new DicomImageReadParam();
	}

	@Override
	public BufferedImage read(int frame, ImageReadParam param) throws IOException {
		Attributes a = ds();
		int frames = getNumImages(false);
		if (frame < 0 || frame >= frames)
			throw new IndexOutOfBoundsException("frame " + frame);
		String pi = a.getString(Tag.PhotometricInterpretation);
		pi = pi == null ? "MONOCHROME2" : pi.trim().toUpperCase();
		Object px = a.getValue(Tag.PixelData);
		// Every encapsulated frame goes to the JDK JPEG reader, so RLE, JPEG-LS, JPEG 2000 and
		// lossless JPEG frames fail here, unlike in dcm4che, whose reader decodes them through its
		// codec plugins.
		if (px instanceof Fragments)
			return decodeJpeg(a, frameBytes((Fragments) px, frame, frames), pi);
		if (!(px instanceof byte[]))
			throw new IOException("No pixel data");
		int w = getWidth(0), h = getHeight(0), spp = num(a, Tag.SamplesPerPixel, 1), bits = num(a, Tag.BitsAllocated, 8);
		if (bits != 8 && bits != 16 && bits != 32)
			throw new IOException("BitsAllocated " + bits + " not supported");
		long size = pi.equals("YBR_FULL_422") ? 2L * w * h : (long) w * h * spp * bits / 8;
		byte[] d = (byte[]) px;
		if ((frame + 1) * size > d.length)
			throw new IOException("Pixel data too short");
		return decode(a, d, (int) (frame * size), w, h, spp, bits, num(a, Tag.BitsStored, bits), pi,
				num(a, Tag.PlanarConfiguration, 0));
	}

	// parse the whole input once
	private Attributes ds() throws IOException {
		// Parses the whole input, pixel data included, into memory, whereas dcm4che's reader keeps
		// the header attributes and reads each frame from the stream by position when it is asked
		// for.
		if (ds == null) {
			ImageInputStream iis = (ImageInputStream) getInput();
			if (iis == null)
				throw new IllegalStateException("No input");
			ds = new DicomInputStream(new InputStream() {
				@Override
				public int read() throws IOException {
					return iis.read();
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return iis.read(b, off, len);
				}
			}).readDataset();
		}
		return ds;
	}

	// bytes of one frame: by offset table, one fragment per frame, or by JPEG SOI marker
	private static byte[] frameBytes(Fragments f, int frame, int frames) {
		int n = f.size() - 1;
		byte[] bot = f.isEmpty() || !(f.get(0) instanceof byte[]) ? new byte[0] : (byte[]) f.get(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long c = 0; // offset of the fragment item from the first one
		int fi = -1;
		for (int k = 0; k < n; k++) {
			byte[] b = f.get(k + 1) instanceof byte[] ? (byte[]) f.get(k + 1) : new byte[0];
			if (frames == 1)
				fi = 0;
			else if (n == frames)
				fi = k;
			else if (bot.length >= 4 * frames) {
				fi = 0;
				while (fi + 1 < frames && c >= (le32(bot, 4 * (fi + 1)))) fi++;
			} else if (b.length > 1 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8)
				fi++;
			if (fi == frame)
				out.writeBytes(b);
			c += 8 + b.length;
		}
		return out.toByteArray();
	}

	private static long le32(byte[] b, int i) {
		return (b[i] & 255L) | (b[i + 1] & 255L) << 8 | (b[i + 2] & 255L) << 16 | (b[i + 3] & 255L) << 24;
	}

	// JPEG frame: raw components from the JDK reader, then the native color/gray path
	private static BufferedImage decodeJpeg(Attributes a, byte[] jpeg, String pi) throws IOException {
		Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg");
		if (!it.hasNext())
			throw new IOException("No JPEG reader");
		ImageReader r = it.next();
		Raster ras;
		try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))) {
			r.setInput(iis);
			ras = r.readRaster(0, null); // no color conversion
		} finally {
			r.dispose();
		}
		int w = ras.getWidth(), h = ras.getHeight(), nb = ras.getNumBands();
		int[] s = ras.getPixels(ras.getMinX(), ras.getMinY(), w, h, (int[]) null);
		byte[] d = new byte[s.length];
		for (int i = 0; i < s.length; i++)
			d[i] = (byte) s[i];
		return decode(a, d, 0, w, h, nb, 8, 8, pi.startsWith("YBR") ? "YBR_FULL" : pi, 0);
	}

	// native samples at byte offset off -> 8-bit gray or BGR image
	private static BufferedImage decode(Attributes a, byte[] d, int off, int w, int h, int spp, int bits, int stored,
			String pi, int planar) throws IOException {
		int n = w * h;
		if (pi.startsWith("MONOCHROME")) {
			boolean signed = num(a, Tag.PixelRepresentation, 0) == 1;
			double slope = dbl(a, Tag.RescaleSlope, 1), icpt = dbl(a, Tag.RescaleIntercept, 0);
			double[] v = new double[n];
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (int k = 0; k < n; k++) {
				long x = sample(d, off, k, bits);
				if (stored < 32) {
					x &= (1L << stored) - 1;
					if (signed && (x & 1L << stored - 1) != 0)
						x -= 1L << stored;
				} else if (signed)
					x = (int) x;
				v[k] = x * slope + icpt;
				min = Math.min(min, v[k]);
				max = Math.max(max, v[k]);
			}
			double c = dbl(a, Tag.WindowCenter, Double.NaN), ww = dbl(a, Tag.WindowWidth, Double.NaN);
			double lo = min, hi = max; // DICOM linear VOI: [c-0.5-(w-1)/2, c-0.5+(w-1)/2]
			if (!Double.isNaN(c) && ww >= 1) {
				lo = c - 0.5 - (ww - 1) / 2;
				hi = c - 0.5 + (ww - 1) / 2;
			}
			if (hi <= lo)
				hi = lo + 1;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			byte[] o = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
			boolean inv = pi.equals("MONOCHROME1");
			for (int k = 0; k < n; k++) {
				int g = (int) Math.round(Math.min(1, Math.max(0, (v[k] - lo) / (hi - lo))) * 255);
				o[k] = (byte) (inv ? 255 - g : g);
			}
			return img;
		}
		if (pi.equals("PALETTE COLOR")) {
			PaletteColorModel cm = palette(a, bits == 8 ? 8 : 16);
			WritableRaster r = cm.createCompatibleWritableRaster(w, h);
			int mask = bits == 8 ? 0xFF : 0xFFFF;
			for (int k = 0; k < n; k++)
				r.setSample(k % w, k / w, 0, (int) sample(d, off, k, bits) & mask);
			return new BufferedImage(cm, r, false, null);
		}
		if (spp != 3)
			throw new IOException("Photometric " + pi + " with " + spp + " samples not supported");
		boolean ybr = pi.startsWith("YBR"), y422 = pi.equals("YBR_FULL_422") && bits == 8;
		int shift = Math.max(0, Math.min(stored, bits) - 8);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		byte[] o = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		for (int k = 0; k < n; k++) {
			int c0, c1, c2;
			if (y422) { // Y1 Y2 Cb Cr per pixel pair
				int p = off + (k / 2) * 4;
				c0 = d[p + (k & 1)] & 255;
				c1 = d[p + 2] & 255;
				c2 = d[p + 3] & 255;
			} else if (planar == 1) {
				c0 = (int) sample(d, off, k, bits) >> shift;
				c1 = (int) sample(d, off, k + n, bits) >> shift;
				c2 = (int) sample(d, off, k + 2 * n, bits) >> shift;
			} else {
				c0 = (int) sample(d, off, 3 * k, bits) >> shift;
				c1 = (int) sample(d, off, 3 * k + 1, bits) >> shift;
				c2 = (int) sample(d, off, 3 * k + 2, bits) >> shift;
			}
			if (ybr) { // full-range YCbCr -> RGB
				int y = c0, cb = c1 - 128, cr = c2 - 128;
				c0 = clamp(y + 1.402 * cr);
				c1 = clamp(y - 0.344136 * cb - 0.714136 * cr);
				c2 = clamp(y + 1.772 * cb);
			}
			o[3 * k] = (byte) c2;
			o[3 * k + 1] = (byte) c1;
			o[3 * k + 2] = (byte) c0;
		}
		return img;
	}

	// full 2^bits table from the red/green/blue descriptors (entries, first mapped, bits) and data
	private static PaletteColorModel palette(Attributes a, int bits) throws IOException {
		byte[][] lut = new byte[3][1 << bits];
		for (int c = 0; c < 3; c++) {
			byte[] desc = a.getBytes(Tag.RedPaletteColorLookupTableDescriptor + c);
			byte[] data = a.getBytes(Tag.RedPaletteColorLookupTableData + c);
			if (desc == null || desc.length < 6 || data == null)
				throw new IOException("Missing palette lookup table");
			int entries = (int) sample(desc, 0, 0, 16), first = (int) sample(desc, 0, 1, 16);
			if (entries == 0)
				entries = 65536;
			int[] e = new int[entries];
			int maxv = 0;
			for (int j = 0; j < entries; j++) {
				e[j] = data.length >= 2 * entries ? (int) sample(data, 0, j, 16) : (j < data.length ? data[j] & 255 : 0);
				maxv = Math.max(maxv, e[j]);
			}
			for (int i = 0; i < lut[c].length; i++)
				lut[c][i] = (byte) (e[Math.max(0, Math.min(entries - 1, i - first))] >> (maxv > 255 ? 8 : 0));
		}
		return new PaletteColorModel(bits, lut[0], lut[1], lut[2]);
	}

	// unsigned sample k (little endian) of the given bit size
	private static long sample(byte[] d, int off, int k, int bits) {
		if (bits == 8)
			return d[off + k] & 255;
		int p = off + k * (bits / 8);
		long v = (d[p] & 255) | (d[p + 1] & 255) << 8;
		return bits == 16 ? v : v | (d[p + 2] & 255L) << 16 | (d[p + 3] & 255L) << 24;
	}

	private static int clamp(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	private static int num(Attributes a, int tag, int def) {
		return (int) dbl(a, tag, def);
	}

	private static double dbl(Attributes a, int tag, double def) {
		String s = a.getString(tag);
		try {
			return s == null ? def : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
