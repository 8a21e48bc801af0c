/*
 * Builds small DICOM files in a temporary folder and checks how DcmVtkLib, Dcm4che3ImgReader,
 * PreviewPDFModel and VideoUtil read, decode, convert and rewrite them. Each test composes a
 * dataset from header and pixelModule, writes it through write under a chosen transfer syntax,
 * then loads it back and compares pixels, sizes or header values. rgbFrames supplies colour frames
 * whose red/blue edge position is known for each frame, so decoded pixels can be checked at fixed
 * coordinates. One test points a shared Config key at a local HTTP server and restores it in a
 * finally block, so the settings are left as found.
 */
package test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.Pair;
import elbelor.rpt.PreviewPDFModel;
import elbelor.util.VideoUtil;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;
import mview.plugin.bus.Dcm4che3ImgReader;

class DcmVtkLibTest {
	/**
	 * The two uncompressed transfer syntaxes used by most tests; write records the chosen one in
	 * the file meta header.
	 */
	static final String EXPLICIT = "1.2.840.10008.1.2.1", IMPLICIT = "1.2.840.10008.1.2";

	/**
	 * JUnit gives each test a fresh folder and removes it afterwards, so files from write and the
	 * dump folder of multiFrameAndVideo do not carry over between tests.
	 */
	@TempDir
	File dir;

	/**
	 * Every test file shares the same SOP class, study UID and patient name, and only the SOP
	 * instance UID varies, which lets loadAndResave nest a second header and check which UID a
	 * lookup returns.
	 */
	static Attributes header(String sop) {
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.6.1");
		a.setString(Tag.SOPInstanceUID, VR.UI, sop);
		a.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		a.setString(Tag.PatientName, VR.PN, "Doe^Jane");
		return a;
	}

	/**
	 * Describes uncompressed unsigned samples: bits stored equals bits allocated, and the high bit
	 * is one below. Three samples get the interleaved layout (R, G, B per pixel) that rgbFrames
	 * produces. Rows take h and Columns take w.
	 */
	static void pixelModule(Attributes a, int w, int h, int spp, String pi, int bits) {
		a.setInt(Tag.Rows, VR.US, h);
		a.setInt(Tag.Columns, VR.US, w);
		a.setInt(Tag.SamplesPerPixel, VR.US, spp);
		a.setString(Tag.PhotometricInterpretation, VR.CS, pi);
		a.setInt(Tag.BitsAllocated, VR.US, bits);
		a.setInt(Tag.BitsStored, VR.US, bits);
		a.setInt(0x00280102, VR.US, bits - 1); // HighBit
		a.setInt(Tag.PixelRepresentation, VR.US, 0);
		if (spp == 3) a.setInt(Tag.PlanarConfiguration, VR.US, 0);
	}

	/**
	 * The meta header is derived from the dataset's own UIDs plus the given transfer syntax; the
	 * try block closes the stream before any test reads the file back.
	 */
	File write(Attributes a, String ts, String name) throws Exception {
		File f = new File(dir, name);
		try (DicomOutputStream dos = new DicomOutputStream(f)) {
			dos.writeDataset(a.createFileMetaInformation(ts), a);
		}
		return f;
	}

	/** RGB frames, red on the left and blue on the right, the edge moving 4 px a frame from w / 4. */
	static byte[] rgbFrames(int w, int h, int n) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Pixel i lies in column i % w. With w = 32, frame 0 turns from red to blue at x = 8 and
		// frame 2 at x = 16, which multiFrameAndVideo relies on; the value 200 appears as 0xC8 in
		// getRGB.
		for (int f = 0; f < n; f++)
			for (int i = 0; i < w * h; i++)
				bos.writeBytes(i % w < w / 4 + 4 * f ? new byte[] { (byte) 200, 0, 0 } : new byte[] { 0, 0, (byte) 200 });
		return bos.toByteArray();
	}

	@Test
	void loadAndResave() throws Exception {
		Attributes a = header("1.2.3.1");
		// The nested item carries its own SOP instance UID, so findValue must return the top-level
		// one.
		a.newSequence(Tag.ReferencedImageSequence, 1).add(header("9.9.9"));
		pixelModule(a, 32, 16, 3, "RGB", 8);
		a.setBytes(Tag.PixelData, VR.OB, rgbFrames(32, 16, 1));
		File f = write(a, EXPLICIT, "rgb.dcm");
		File png = new File(dir, "x.png");
		// A valid PNG that isDcmFile must reject.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);

		DcmVtkLib lib = new DcmVtkLib(f);
		Assertions.assertTrue(lib.isDcmFile());
		Assertions.assertFalse(lib.isDcmFile(png));
		DcmDataSet ds = lib.loadDataSet();
		// each header load closes its file again
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			lib.loadDataSet();
		Assertions.assertTrue(new File("/proc/self/fd").list().length < open + 10);
		// flattened in tag order: the nested item's UID comes after the top-level one
		Assertions.assertEquals("1.2.3.1", ds.findValue("SOPInstanceUID", ""));
		// The caret between name components is dropped in the flattened value.
		Assertions.assertEquals("DoeJane", ds.findValue("PatientName", ""));

		List<DicomImage> imgs = lib.loadImgs(ds);
		Assertions.assertEquals(1, imgs.size());
		BufferedImage bi = imgs.get(0).getBi();
		Assertions.assertEquals(32, bi.getWidth());
		// In frame 0 the edge is at x = 8, so column 0 is red (200 = 0xC8) and column 31 is blue;
		// the alpha byte is masked off.
		Assertions.assertEquals(0xC80000, bi.getRGB(0, 0) & 0xFFFFFF);
		Assertions.assertEquals(0x0000C8, bi.getRGB(31, 0) & 0xFFFFFF);

		// the header of a gray image takes the new pixels, reduced to gray
		Attributes m = header("1.2.3.8");
		pixelModule(m, 2, 2, 1, "MONOCHROME2", 8);
		m.setBytes(Tag.PixelData, VR.OB, new byte[4]);
		File gray = new File(dir, "gray.dcm");
		DcmVtkLib.saveDcmWithBi(bi, write(m, EXPLICIT, "m.dcm"), gray);
		BufferedImage g = Dcm4che3ImgReader.loadImgs(gray).get(0).getBi();
		// The gray header describes a 2 x 2 image, so a width of 32 shows the pixel description
		// was replaced by that of the RGB image.
		Assertions.assertEquals(32, g.getWidth());
		// Pixel (0,0) was red 200, so a nonzero gray sample shows the colour was converted rather
		// than zeroed.
		Assertions.assertTrue(g.getRaster().getSample(0, 0, 0) > 0);

		// saveDcmWithDataSet takes its pixels from the model's image and its header from f; the
		// output must hold 32 x 16 x 3 = 1536 bytes, one byte per sample.
		SeriesImageModel sim = new SeriesImageModel();
		sim.setDcmImg(imgs.get(0));
		File rgb = new File(dir, "rgb2.dcm");
		DcmVtkLib.saveDcmWithDataSet(sim, f, rgb);
		try (DicomInputStream dis = new DicomInputStream(rgb)) {
			dis.readFileMetaInformation();
			Assertions.assertEquals(32 * 16 * 3, dis.readDataset().getBytes(Tag.PixelData).length);
		}
	}

	/** A PACS web server that refuses with a bare {"result":false}: the whole reply is the reason. */
	@Test
	void pacsRefusalWithoutDetail() throws Exception {
		// Port 0 lets the system choose a free port. Every path gets status 200 with the same
		// body, so the refusal lies only in the JSON.
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", x -> {
			byte[] b = "{\"result\":false}".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		srv.start();
		Config cfg = Config.getInstance();
		// The old value is kept so finally can restore the shared singleton setting even when an
		// assertion fails.
		String key = "common/server/Login_Report/connect", old = cfg.getString(key);
		cfg.setString(key, "http://127.0.0.1:" + srv.getAddress().getPort());
		try {
			Attributes attr = new Attributes();
			attr.setString(Tag.PatientName, VR.PN, "Doe^John");
			// Both calls must report false and return the whole reply body as the message.
			for (Pair<Boolean, String> p : List.of(DcmVtkLib.deleteImage("s1", "1.2.3.1"), DcmVtkLib.modifyStudy("s1", "1.2.3", attr))) {
				Assertions.assertFalse(p.getK());
				Assertions.assertEquals("{\"result\":false}", p.getV());
			}
		} finally {
			cfg.setString(key, old);
			srv.stop(0);
		}
	}

	@Test
	void pixelDecoding() throws Exception {
		// 16-bit MONOCHROME2 in Implicit VR, windowed 1000..3000 to 8 bit
		Attributes m = header("1.2.3.2");
		pixelModule(m, 3, 1, 1, "MONOCHROME2", 16);
		m.setString(Tag.WindowCenter, VR.DS, "2000");
		m.setString(Tag.WindowWidth, VR.DS, "2000");
		// Little-endian 16-bit samples 1000, 2000 and 3000.
		m.setBytes(Tag.PixelData, VR.OW, new byte[] { (byte) 0xE8, 0x03, (byte) 0xD0, 0x07, (byte) 0xB8, 0x0B });
		BufferedImage bi = Dcm4che3ImgReader.loadImgs(write(m, IMPLICIT, "m2.dcm")).get(0).getBi();
		// Centre 2000 and width 2000 span 1000..3000, so the lowest sample maps to 0, the middle
		// to 128 and the highest to 255.
		Assertions.assertArrayEquals(new int[] { 0, 128, 255 }, bi.getRaster().getSamples(0, 0, 3, 1, 0, (int[]) null));

		// MONOCHROME1 shows 0 as white
		Attributes m1 = header("1.2.3.3");
		pixelModule(m1, 2, 1, 1, "MONOCHROME1", 8);
		m1.setBytes(Tag.PixelData, VR.OB, new byte[] { 0, (byte) 255 });
		bi = Dcm4che3ImgReader.loadImgs(write(m1, EXPLICIT, "m1.dcm")).get(0).getBi();
		// The two 8-bit values come out inverted: 0 becomes 255 and 255 becomes 0.
		Assertions.assertArrayEquals(new int[] { 255, 0 }, bi.getRaster().getSamples(0, 0, 2, 1, 0, (int[]) null));

		// PALETTE COLOR: index 1 maps to green
		Attributes p = header("1.2.3.4");
		pixelModule(p, 2, 1, 1, "PALETTE COLOR", 8);
		for (int i = 0; i < 3; i++) {
			// Adding i to the red tags reaches the green (i = 1) and blue (i = 2) tags. Each
			// descriptor declares 2 entries of 16 bits, starting at pixel value 0.
			p.setInt(Tag.RedPaletteColorLookupTableDescriptor + i, VR.US, 2, 0, 16);
			// Only the green table holds 0xFFFF, at entry 1; all other entries are zero, so index
			// 0 gives black and index 1 pure green.
			p.setBytes(Tag.RedPaletteColorLookupTableData + i, VR.OW, i == 1 ? new byte[] { 0, 0, (byte) 0xFF, (byte) 0xFF } : new byte[4]);
		}
		p.setBytes(Tag.PixelData, VR.OB, new byte[] { 0, 1 });
		bi = Dcm4che3ImgReader.loadImgs(write(p, EXPLICIT, "pal.dcm")).get(0).getBi();
		Assertions.assertEquals(0x00FF00, bi.getRGB(1, 0) & 0xFFFFFF);
		Assertions.assertEquals(0, bi.getRGB(0, 0) & 0xFFFFFF);
	}

	@Test
	void multiFrameAndVideo() throws Exception {
		Attributes m = header("1.2.3.5");
		pixelModule(m, 32, 32, 3, "RGB", 8);
		m.setString(Tag.NumberOfFrames, VR.IS, "5");
		// The five frames of 32 x 32 x 3 bytes follow each other in one pixel data element.
		m.setBytes(Tag.PixelData, VR.OB, rgbFrames(32, 32, 5));
		File f = write(m, EXPLICIT, "multi.dcm");
		DcmVtkLib lib = new DcmVtkLib(f);
		Assertions.assertEquals(5, lib.loadImgs(null).size());
		// loadMultiFrame returns a single image and writes the frames as a video under the given
		// folder; getExternalPath then reports that file.
		List<DicomImage> center = lib.loadMultiFrame(null, dir.getPath(), null);
		Assertions.assertEquals(1, center.size());
		Assertions.assertTrue(new File(lib.getExternalPath()).length() > 0);
		Assertions.assertEquals(new File(dir, "dump/video").getAbsoluteFile(), new File(lib.getExternalPath()).getAbsoluteFile().getParentFile());
		// the middle frame (2 of 0-4) has its edge at x = 16: red at 13, blue at 19
		BufferedImage mid = center.get(0).getBi();
		// The checks use > 150 instead of exactly 200, so small colour changes still pass; x = 13
		// and 19 lie three pixels either side of the edge at 16.
		Assertions.assertTrue((mid.getRGB(13, 16) >> 16 & 0xFF) > 150 && (mid.getRGB(19, 16) & 0xFF) > 150);
		// a single frame is its own centre
		Attributes one = header("1.2.3.10");
		pixelModule(one, 32, 32, 3, "RGB", 8);
		one.setBytes(Tag.PixelData, VR.OB, rgbFrames(32, 32, 1));
		// Without NumberOfFrames the file has one frame, and loadMultiFrame still returns exactly
		// one image.
		Assertions.assertEquals(1, new DcmVtkLib(write(one, EXPLICIT, "one.dcm")).loadMultiFrame(null, dir.getPath(), null).size());

		// the MPEG that loadMultiFrame wrote, as encapsulated pixel data
		List<DicomImage> frames = new ArrayList<>();
		for (DicomImage di : lib.loadImgs(null))
			frames.add(di);
		File mpg = new File(dir, "v.mpg");
		// The five decoded frames are encoded into a new file, and the encoder must report success
		// before the file is wrapped.
		Assertions.assertTrue(new VideoUtil().getCVVideoFromFrames(frames, 15, mpg.getPath()));
		Attributes v = header("1.2.3.6");
		Fragments frags = v.newFragments(Tag.PixelData, VR.OB, 2);
		// The empty first fragment is the basic offset table that encapsulated pixel data begins
		// with; the whole video follows as the second fragment.
		frags.add(new byte[0]);
		frags.add(Files.readAllBytes(mpg.toPath()));
		File vf = write(v, "1.2.840.10008.1.2.4.100", "video.dcm");
		// With true, loadVideo yields all five frames; with false, it yields a single image.
		Assertions.assertEquals(5, new DcmVtkLib(vf).loadVideo(null, dir.getPath(), true, null).size());
		Assertions.assertEquals(1, new DcmVtkLib(vf).loadVideo(null, dir.getPath(), false, null).size());
	}

	@Test
	void jpegBaselineFrame() throws Exception {
		BufferedImage src = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				src.setRGB(x, y, x < 32 ? 0xC80000 : 0x0000C8);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(src, "jpg", jpg);
		Attributes a = header("1.2.3.11");
		pixelModule(a, 64, 48, 3, "YBR_FULL_422", 8);
		Fragments frags = a.newFragments(Tag.PixelData, VR.OB, 2);
		frags.add(new byte[0]);
		frags.add(jpg.toByteArray());
		List<DicomImage> imgs = new DcmVtkLib(write(a, "1.2.840.10008.1.2.4.50", "jpeg.dcm")).loadImgs(null);
		Assertions.assertEquals(1, imgs.size());
		BufferedImage bi = imgs.get(0).getBi();
		// The sample points at x = 8 and 56 lie 24 pixels from the edge, away from the colour blur
		// that JPEG coding causes near it.
		Assertions.assertTrue((bi.getRGB(8, 24) >> 16 & 0xFF) > 150 && (bi.getRGB(56, 24) & 0xFF) > 150);
	}

	@Test
	void pdfPreviewAndEncapsulation() throws Exception {
		File pdf = new File(dir, "r.pdf");
		try (PDDocument doc = new PDDocument()) {
			// Two pages, so numPages and loadPdf both expect 2.
			doc.addPage(new PDPage(PDRectangle.A6));
			doc.addPage(new PDPage(PDRectangle.A6));
			doc.save(pdf);
		}
		PreviewPDFModel m = new PreviewPDFModel(pdf.getPath());
		Assertions.assertEquals(2, m.numPages());
		BufferedImage first = m.getFirstpageBufferedImage();
		// The first-page shortcut must give the same width as rendering page 0.
		Assertions.assertEquals(m.getBufferedImage(0).getWidth(), first.getWidth());
		m.close();

		Attributes a = header("1.2.3.7");
		pixelModule(a, 2, 2, 3, "RGB", 8);
		a.setBytes(Tag.PixelData, VR.OB, new byte[12]);
		StudyModel smo = new StudyModel();
		SeriesImageModel sim = new SeriesImageModel();
		// Pdf2dcm receives a study model holding one series image read from a written file.
		sim.setDcmImg(Dcm4che3ImgReader.loadImgs(write(a, EXPLICIT, "img.dcm")).get(0));
		smo.getSis().getSims().add(sim);
		File out = new File(dir, "pdf.dcm");
		Assertions.assertTrue(PreviewPDFModel.Pdf2dcm(smo, "1.2.3.9", 1, pdf.getPath(), out.getPath()));
		// a Part-10 file: preamble, "DICM" and the file meta header naming the SOP class
		try (DicomInputStream dis = new DicomInputStream(out)) {
			Assertions.assertEquals("DICM", new String(Files.readAllBytes(out.toPath()), 128, 4, "US-ASCII"));
			Assertions.assertEquals("1.2.840.10008.5.1.4.1.1.104.1", dis.readFileMetaInformation().getString(Tag.MediaStorageSOPClassUID));
		}
		// The encapsulated PDF reads back as one image per page.
		Assertions.assertEquals(2, new DcmVtkLib(out).loadPdf(null, dir.getPath(), null).size());
		// An empty SOP instance UID makes the conversion report failure.
		Assertions.assertFalse(PreviewPDFModel.Pdf2dcm(smo, "", 1, pdf.getPath(), out.getPath()));
	}
}
