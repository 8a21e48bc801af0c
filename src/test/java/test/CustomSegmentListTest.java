/*
 * Drives the Custom Segment List window end to end against a local server. start() picks a free
 * port, writes a properties file that points the AI, report and OCR servers at it, starts
 * StandInServer there, starts JavaFX, writes three synthetic ultrasound DICOM files and opens the
 * window from its FXML. It then uploads each file in turn, so the server holds serials 1 to 3
 * before any test runs. Tests act through the controller and the scene's nodes, and fx() runs
 * every UI step on the FX thread and waits for its result. failing() and set() swap the
 * controller's private fields by reflection so chosen requests get no answer, and each test puts
 * the old value back in a finally block. Server data is not reset between tests, so rows one test
 * adds stay visible to the others.
 */
package test;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.layout.AnchorPane;
import javafx.stage.*;

import elbelor.geom.Rc;
import elbelor.mod.HttpPostMessenger;
import mview.plugin.ctr.*;
import mview.plugin.mod.*;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The Custom Segment List window on the stand-in; 3 DICOM files uploaded as serials 1-3. */
class CustomSegmentListTest {
	protected static Logger log = LoggerFactory.getLogger(CustomSegmentListTest.class);

	/**
	 * Filled by start() in serial order: index i is us(i+1).dcm, whose SOP instance UID ends in
	 * i+1 and whose patient id is PIDT(i+1).
	 */
	static List<File> files = new ArrayList<>();
	static CustomSegmentListController ctr;
	static Parent root;

	@BeforeAll
	static void start() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
		// can bind that port next.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String url = "http://127.0.0.1:" + port;
		// %1$s reuses the first argument, so one URL fills all four server keys.
		Files.writeString(Path.of("target/csl.properties"), String.format("ai.server=%s\nai.test=%1$s\nreport.server=%1$s\nocr.server=%1$s\n", url));
		// stop() clears this property and constructs Config again, the reverse of this pair.
		System.setProperty("mview.plugin.config", "target/csl.properties");
		new Config();
		System.setProperty("standin.persist", "false");
		standin.StandInServer.main(new String[] { String.valueOf(port) });
		// Platform.startup throws IllegalStateException when the toolkit already runs, for example
		// after another test class started it, so the class works in any order.
		try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
		// Keeps the FX runtime alive when windows are hidden, as stop() and several tests do.
		Platform.setImplicitExit(false);
		File dir = Files.createTempDirectory("csl").toFile();
		for (int i = 0; i < 3; i++) files.add(dicom(dir, i));
		// as SegDrawerController.customSegListDisplay opens it
		FXMLLoader l = fx(() -> {
			// Loading and showing the stage happen inside fx() because scene nodes and Stages must
			// be built on the FX thread.
			FXMLLoader f = new FXMLLoader(CustomSegmentListController.class.getResource("/mview/plugin/vw/CustomSegmentList.fxml"));
			Stage st = new Stage();
			st.setScene(new Scene(f.load()));
			st.show();
			return f;
		});
		ctr = l.getController();
		root = l.getRoot();
		// uploaded with the AI, one file after another as loadAllDataThread does
		fx(() -> { node("#checkBox2", CheckBox.class).setSelected(true); return null; });
		for (File f : files) {
			// Runs on the test thread, not the FX thread; with index 0 it returns the JSON body to
			// post, and the added "dcm" tag is what the Tag searches and the export's Tag column
			// later see.
			JsonObject j = ctr.loadAllData2(f.getPath(), 0);
			j.addProperty("tag", "dcm");
			// A non-null answer is taken as the server having stored the record.
			assertNotNull(ctr.requestPostWrap3(j));
		}
	}

	@AfterAll
	static void stop() throws Exception {
		fx(() -> { root.getScene().getWindow().hide(); return null; });
		System.clearProperty("mview.plugin.config");
		new Config();
	}

	@Test
	void diceExportOfASerialRange() throws Exception {
		// the user outlined serial 1 as the AI did
		JsonObject r1 = ctr.load_one_seg_server("1.2.826.0.7.1", false), seg = new JsonObject();
		seg.addProperty("SOPId", "1.2.826.0.7.1");
		seg.add("custom_seg_list", r1.get("auto_seg_list"));
		ctr.requestPostWrap3(seg);
		// The serial range 1 to 3 is what saveDiceData exports.
		search("Serial number", "", "1", "3");
		fx(() -> { node("#textField4", TextField.class).setText("x"); return null; });// not a number: 0.5
		// One second is taken off so that a file-system timestamp with coarse resolution still
		// counts the new CSV as written by this run.
		long t0 = System.currentTimeMillis() - 1000;
		// runLater, not fx(): saveDiceData waits on a confirmation dialog, and fx() would block
		// this thread until it closed, so pressOk() could never answer it.
		Platform.runLater(ctr::saveDiceData);
		pressOk();
		List<String> lines = List.of();
		File csv = null;
		// Polls up to 100 times at 100 ms, about 10 s, until the header and three rows are there;
		// the sleep sits in the loop's update clause.
		for (int i = 0; i < 100 && lines.size() < 4; i++, Thread.sleep(100)) {
			// Export CSVs land in the working directory as dice_export_*; the t0 filter skips
			// files left there by earlier runs.
			csv = Arrays.stream(new File(".").listFiles((d, n) -> n.startsWith("dice_export_"))).filter(x -> x.lastModified() >= t0).findFirst().orElse(null);
			if (csv != null) lines = Files.readAllLines(csv.toPath());
		}
		// Waits before deleting the file that the export may still be writing.
		Thread.sleep(300);
		csv.delete();
		assertEquals("0.5", fx(() -> node("#textField4", TextField.class).getText()));
		// Column order fixes the indexes used below: 1 is Dice, 5 is Tag and 6 is Filename.
		assertEquals("Serial number,Dice,Dice2,Disease,Malignant,Tag,Filename", lines.get(0));
		Map<String, String[]> rows = new HashMap<>();
		// Rows are keyed by serial number; split(",") drops trailing empty fields, so only the
		// leading columns are read.
		lines.stream().skip(1).forEach(s -> rows.put(s.split(",")[0], s.split(",")));
		assertEquals(Set.of("1", "2", "3"), rows.keySet());
		assertEquals("1.0000", rows.get("1")[1]);
		// Serial 2 has only the AI outline and no custom one, so its Dice is 0.0000.
		assertEquals("0.0000", rows.get("2")[1]);// AI only
		assertEquals("dcm", rows.get("3")[5]);
		assertEquals("us3.dcm", rows.get("3")[6]);
	}

	@Test
	void searchBySerialRangeAndFieldsThenPageByScrolling() throws Exception {
		// Results come newest serial first, so the range 2 to 3 lists "3" before "2".
		assertEquals(List.of("3", "2"), search("Serial number", "", "2", "3"));
		// The lower-case "pidt2" still finds patient PIDT2.
		assertEquals(List.of("2"), search("ID", "pidt2", "", ""));
		assertEquals(3, search("Tag", "dcm", "", "").size());
		// 101 records, SOP ids page.0 to page.100, one more than the first search shows.
		for (int i = 0; i < 101; i++) {
			JsonObject j = new JsonObject();
			j.addProperty("SOPId", "page." + i);
			j.addProperty("tag", "page");
			ctr.requestPostWrap3(j);
		}
		// The first search returns 100 rows, the page size.
		assertEquals(100, search("Tag", "page", "", "").size());
		// the scroll bar at its end loads the next page
		fx(() -> {
			// The table holds a horizontal and a vertical scroll bar; only the vertical one is
			// moved to its maximum, as a user scrolling to the end would.
			for (Node n : root.lookup("#table").lookupAll(".scroll-bar"))
				if (n instanceof ScrollBar b && b.getOrientation() == javafx.geometry.Orientation.VERTICAL) b.setValue(b.getMax());
			return null;
		});
		// The next page adds the 101st row.
		assertEquals(101, fx(() -> table().getItems().size()));
	}

	@Test
	void serialRangeThatIsNoNumberSavesNothing() throws Exception {
		fx(() -> {
			// "abc" is not a number, so saveAllData resets both range fields to "0", as asserted
			// below, and shows no dialog.
			node("#textField2", TextField.class).setText("abc");
			node("#textField3", TextField.class).setText("3");
			ctr.saveAllData();// returns without asking
			return null;
		});
		assertEquals("0", fx(() -> node("#textField2", TextField.class).getText()));
		assertEquals("0", fx(() -> node("#textField3", TextField.class).getText()));
		// No open window may have a DialogPane as its root, which means no confirmation was
		// raised.
		assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane)));
	}

	@Test
	void exportRowReadsTheLengthInTheOcrRangeAndTheAiScores() throws Exception {
		String path = files.get(0).getPath();
		// Rc(x, y, w, h) maps to the same box as getSubimage(2, 268, 110, 28) below: x 2 to 111, y
		// 268 to 295, around the label drawn at baseline 290.
		assertEquals("1.23", ctr.loadAllData2_ExportOCR(path, new Rc(2, 268, 110, 28)));// around the "1.23 cm" label
		assertEquals("", ctr.loadAllData2_ExportOCR(path, new Rc(0, 0, 0, 0)));// no range set
		// 268 + 40 = 308 runs past the 300-row image, yet the label is still read.
		Rc shared = new Rc(2, 268, 110, 40);// past the bottom: read within the image
		assertEquals("1.23", ctr.loadAllData2_ExportOCR(path, shared));
		// The call must not clip the caller's Rc, because every file of an export shares it.
		assertEquals(40, shared.h);// the range the other files share stays as set
		List<String> ai = ctr.loadAllData2_Export(path, 0);// disease, malignant, category
		double m = Double.parseDouble(ai.get(1));
		assertTrue(Double.parseDouble(ai.get(0)) > 0.5, ai.toString());
		// The category follows from the malignant score: for example m = 0.3 is not above 0.5 but
		// is above 0.1, so it must be C4B.
		assertEquals(m > 0.95 ? "C5" : m > 0.5 ? "C4C" : m > 0.1 ? "C4B" : m > 0.02 ? "C4A" : "C3", ai.get(2));
		// OCRBot reads the same label through the OCR server
		BufferedImage us = ctr.readDicom(path, new elbelor.dcm.DcmDataSet());
		String s = new OCRBot(false).getStrFromTextLabelOverDirt(us.getSubimage(2, 268, 110, 28));
		assertTrue(s.contains("1.23"), s);
		// with the fan's speckle above the label; a box from one row above the text to its last row
		s = new OCRBot(false).getStrFromTextLabelOverDirt(us.getSubimage(2, 250, 110, 46));
		assertTrue(s.contains("1.23"), s);
		// Rows 276 to 289 hold only the glyph rows down to the baseline.
		s = new OCRBot(false).getStrFromTextLabelOverDirt(us.getSubimage(2, 276, 110, 14));
		assertTrue(s.contains("1.23"), s);
	}

	@Test
	void uploadedImageIsWholePng() throws Exception {
		// Lengths of 3n, 3n+1 and 3n+2 give Base64 text with no padding, "==" and "=", so each
		// padding case is decoded once.
		for (File f : files) {// their PNGs are 3n, 3n+1 and 3n+2 bytes long
			byte[] png = Base64.getDecoder().decode(ctr.loadAllData2(f.getPath(), 0).get("image").getAsString());
			// ends with the IEND chunk's CRC
			assertArrayEquals(new byte[] { (byte) 0xAE, 0x42, 0x60, (byte) 0x82 }, Arrays.copyOfRange(png, png.length - 4, png.length));
			// Width 400 is the Columns value dicom() writes, so the whole image survived encoding.
			assertEquals(400, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
		}
	}

	@Test
	void checkedRowsAllOpenInTheEditor() throws Exception {
		search("Serial number", "", "1", "3");
		// Every row except serial 2 is ticked, two rows in all.
		fx(() -> { table().getItems().stream().filter(m -> !m.getSerialNumber_S().equals("2")).forEach(m -> m.getChecked().set(true)); return null; });
		Window list = root.getScene().getWindow();
		fx(() -> { ctr.load_seg_button_clicked(); return null; });
		// The editor is found as the one window whose scene has an #ImageListView.
		Window editor = fx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot().lookup("#ImageListView") != null).findFirst().orElseThrow());
		@SuppressWarnings("unchecked")
		int shown = fx(() -> ((ListView<String>) editor.getScene().getRoot().lookup("#ImageListView")).getItems().size());
		// Hides the editor, shows the list again and unticks every row, so later tests start with
		// no row checked.
		fx(() -> { editor.hide(); ((Stage) list).show(); table().getItems().forEach(m -> m.getChecked().set(false)); return null; });
		assertEquals(2, shown);
	}

	@Test
	void saveAllAndDiceGoOnPastARequestTheServerDoesNotAnswer() throws Exception {
		File dir = new File("saved images");
		// Only the request for serial 2 goes unanswered; serials 1 and 3 still reach the server.
		Object seg2 = failing("_iPostCustomSeg2", j -> j.get("SOPId").getAsString().equals("1.2.826.0.7.2"));
		try {
			// Old PNGs are removed first, so their presence afterwards proves this run wrote them.
			for (String n : new String[] { "1", "3" }) new File(dir, n + ".png").delete();
			search("Serial number", "", "1", "3");
			Platform.runLater(ctr::saveAllData);
			pressOk();
			// Polls about 10 s for both PNGs.
			for (int i = 0; i < 100 && !(new File(dir, "1.png").exists() && new File(dir, "3.png").exists()); i++) Thread.sleep(100);
			assertTrue(new File(dir, "1.png").exists() && new File(dir, "3.png").exists());
		} finally {
			set("_iPostCustomSeg2", seg2);
			for (String n : new String[] { "1", "3" }) new File(dir, n + ".png").delete();
			// File.delete removes a directory only when it is empty.
			dir.delete();
		}
		// the dice of the range: no answer
		Object dice = failing("_iPostDice", j -> true);
		long t0 = System.currentTimeMillis() - 1000;
		// saveDiceData puts in its own progress pane, so the wait below needs a pane that differs
		// from this one.
		PrgsIndStkPn saving = ctr.getPrgsIndStkPn();
		try {
			Platform.runLater(ctr::saveDiceData);
			pressOk();
			// Waits about 10 s for the new pane to count all three serials.
			for (int i = 0; i < 100 && (ctr.getPrgsIndStkPn() == saving || ctr.getPrgsIndStkPn().getCur() < 3); i++) Thread.sleep(100);
			// 3 means every serial was processed even though each dice post got null.
			assertEquals(3, ctr.getPrgsIndStkPn().getCur());// ended, its CSV closed
		} finally {
			set("_iPostDice", dice);
			// Deletes only the dice CSVs written since t0.
			for (File f : new File(".").listFiles((d, n) -> n.startsWith("dice_export_"))) if (f.lastModified() >= t0) f.delete();
		}
	}

	@Test
	void folderUploadAndExportSkipAnUnreadableFile() throws Exception {
		// us4.dcm is the fourth synthetic file, SOP UID ending .4; bad.dcm holds plain text.
		File dir = files.get(0).getParentFile(), bad = new File(dir, "bad.dcm"), us4 = dicom(dir, 3);
		Files.writeString(bad.toPath(), "not a DICOM file");
		// loadAllDataThread and loadAllDataThreadForExport use the pane the caller prepared, with
		// a total of two files here.
		progress(2);
		// Uploads bad.dcm and then us4.dcm on a worker thread, with tag t36.
		ctr.loadAllDataThread(List.of(bad.getPath(), us4.getPath()), "t36", 0);
		String tag = "";
		// Polls up to about 20 s until serial 4's record has a tag, which shows us4.dcm was stored
		// after the unreadable file was skipped.
		for (int i = 0; i < 200 && tag.isEmpty(); i++, Thread.sleep(100)) tag = ctr.load_one_seg_server("1.2.826.0.7.4", false).get("tag").getAsString();
		pressOk();// Upload Error: one file is not uploaded
		assertEquals("t36", tag);
		// AI export: no answer on the upload of serial 2
		set("excelExportPath", dir.getPath());
		Object seg3 = failing("_iPostCustomSeg3", j -> j.get("SOPId").getAsString().equals("1.2.826.0.7.2"));
		try {
			progress(4);
			Rc none = new Rc(0, 0, 0, 0);
			// The zero Rc makes the OCR column empty, as shown in the OCR test; bad.dcm is third
			// of four files.
			ctr.loadAllDataThreadForExport(List.of(files.get(0).getPath(), files.get(1).getPath(), bad.getPath(), files.get(2).getPath()), List.of(none, none, none, none), "", 0);
			List<String> serials = List.of();
			// Polls up to about 30 s for five lines.
			for (int i = 0; i < 300 && serials.size() < 5; i++, Thread.sleep(100)) {
				File[] csv = dir.listFiles((d, n) -> n.startsWith("ai_export_"));
				// split with limit -1 keeps empty fields, so an empty serial still gives an
				// element.
				if (csv.length > 0) serials = Files.readAllLines(csv[0].toPath()).stream().map(l -> l.split(",", -1)[0]).toList();
			}
			// Serial 2's row has an empty serial because its store got no answer, and bad.dcm adds
			// no row, so serial 3 comes straight after.
			assertEquals(List.of("Serial number", "1", "", "3"), serials.stream().limit(4).toList());
			assertEquals(5, serials.size());// and the model's row
			pressOk();// Excel Export Error: serial 2 is not stored
		} finally {
			set("_iPostCustomSeg3", seg3);
		}
	}

	/** Mode, text and serial range, then Search; the serial numbers shown. */
	@SuppressWarnings("unchecked")
	static List<String> search(String mode, String text, String from, String to) throws Exception {
		// All steps and the read of the results run in one FX call, so the list is the table as
		// the search left it.
		return fx(() -> {
			((ComboBox<String>) root.lookup("#comboBox1")).setValue(mode);
			node("#textField1", TextField.class).setText(text);
			node("#textField2", TextField.class).setText(from);
			node("#textField3", TextField.class).setText(to);
			ctr.search_button_clicked();
			return table().getItems().stream().map(CustomSegModel::getSerialNumber_S).toList();
		});
	}

	/** OK on the handler's confirmation. */
	static void pressOk() throws Exception {
		// Polls about 10 s for a window whose root is a DialogPane and fires its OK button on the
		// FX thread.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			if (fx(() -> {
				for (Window w : Window.getWindows())
					if (w.getScene().getRoot() instanceof DialogPane d) {
						((Button) d.lookupButton(ButtonType.OK)).fire();
						return true;
					}
				return false;
			})) return;
		}
		// Reached only when no dialog appeared in time.
		fail("no confirmation");
	}

	/** A shown progress pane of tot files, as the folder handlers make before their worker. */
	static void progress(int tot) throws Exception {
		fx(() -> {
			// Builds a 300 by 300 progress pane on #fxContApn, shows and begins it, sets its
			// total, and stores it in the controller's prgsiStkpn field.
			PrgsIndStkPn p = new PrgsIndStkPn(node("#fxContApn", AnchorPane.class), 300, 300);
			p.show();
			p.beg();
			p.setTot(tot);
			set("prgsiStkpn", p);
			return null;
		});
	}

	/** Puts in the controller's messenger field one that gets no answer for the requests noAnswer picks; the old one. */
	static Object failing(String field, Predicate<JsonObject> noAnswer) throws Exception {
		// getDeclaredField plus setAccessible reaches the controller's private messenger fields.
		Field f = CustomSegmentListController.class.getDeclaredField(field);
		f.setAccessible(true);
		HttpPostMessenger m = (HttpPostMessenger) f.get(ctr);
		// The subclass keeps the old URLs, so requests that noAnswer does not pick still go to the
		// server.
		f.set(ctr, new HttpPostMessenger(m.getUrlMain(), m.getUrlSub()) {
			@Override
			public JsonElement requestPost(JsonObject j) { return noAnswer.test(j) ? null : super.requestPost(j); }
		});
		// The old messenger is returned for set() to restore.
		return m;
	}

	static void set(String field, Object v) throws Exception {
		Field f = CustomSegmentListController.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(ctr, v);
	}

	@SuppressWarnings("unchecked")
	static TableView<CustomSegModel> table() { return (TableView<CustomSegModel>) root.lookup("#table"); }

	static <T> T node(String id, Class<T> c) { return c.cast(root.lookup(id)); }

	static <T> T fx(Callable<T> c) throws Exception {
		// The FutureTask runs on the FX thread; get waits at most 30 s and throws
		// ExecutionException if the task failed, or TimeoutException if the FX thread is blocked.
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(30, TimeUnit.SECONDS);
	}

	/** A speckled fan on black, a dark oval lesion, the length label. */
	static File dicom(File dir, int i) throws Exception {
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bi.createGraphics();
		// A trapezoid 160 to 240 wide at row 20 and 40 to 360 wide at row 260.
		Polygon fan = new Polygon(new int[] { 160, 240, 360, 40 }, new int[] { 20, 20, 260, 260 }, 4);
		// Seeded by i, so each file's speckle repeats from run to run but differs between files.
		Random r = new Random(i);
		// Fan pixels get grey levels from 90 to 169.
		for (int y = 20; y < 260; y++) for (int x = 0; x < 400; x++) if (fan.contains(x, y)) { int v = 90 + r.nextInt(80); bi.setRGB(x, y, new Color(v, v, v).getRGB()); }
		g.setColor(new Color(25, 25, 25));
		// The oval moves 20 px per file: x = 150, 170 or 190.
		g.fillOval(150 + 20 * i, 110, 60, 36);
		g.setColor(Color.WHITE);
		g.setFont(new Font("SansSerif", Font.BOLD, 18));
		// The length label at x 8, baseline 290, which the OCR ranges above enclose.
		g.drawString("1.23 cm", 8, 290);
		g.dispose();
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.6.1");
		// The UID's last part, i + 1, is the serial number the tests search for.
		a.setString(Tag.SOPInstanceUID, VR.UI, "1.2.826.0.7." + (i + 1));
		a.setString(Tag.PatientID, VR.LO, "PIDT" + (i + 1));
		a.setString(Tag.StudyDate, VR.DA, "20261201");
		for (int[] t : new int[][] { { Tag.Rows, 300 }, { Tag.Columns, 400 }, { Tag.SamplesPerPixel, 3 }, { Tag.BitsAllocated, 8 }, { Tag.BitsStored, 8 }, { 0x00280102, 7 }, { Tag.PixelRepresentation, 0 }, { Tag.PlanarConfiguration, 0 } })
			a.setInt(t[0], VR.US, t[1]);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
		ByteArrayOutputStream px = new ByteArrayOutputStream();
		// Writes R, G, B for each pixel row by row; write(int) keeps the low 8 bits, so c >> 16
		// gives red, for 400 × 300 × 3 = 360000 bytes.
		for (int y = 0; y < 300; y++) for (int x = 0; x < 400; x++) { int c = bi.getRGB(x, y); px.write(c >> 16); px.write(c >> 8); px.write(c); }
		a.setBytes(Tag.PixelData, VR.OB, px.toByteArray());
		File f = new File(dir, "us" + (i + 1) + ".dcm");
		try (DicomOutputStream o = new DicomOutputStream(f)) { o.writeDataset(a.createFileMetaInformation("1.2.840.10008.1.2.1"), a); }
		return f;
	}
}
