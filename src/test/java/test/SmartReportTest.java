package test;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.*;
import javafx.scene.text.Text;
import javafx.stage.*;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.geom.*;
import elbelor.mod.HttpPostMessenger;
import elbelor.util.JsonUtil;
import mview.plugin.ctr.*;
import mview.plugin.mod.Config;
import mview.plugin.mod.Segmentation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

class SmartReportTest {
	static final int PORT = 18195;
	static final String URL = "http://127.0.0.1:" + PORT;
	/**
	 * UID prefix; each test appends its own suffix so its server records stay apart from the
	 * others.
	 */
	static final String SOP = "1.2.826.9.";
	/**
	 * Corner form, left-top (30,30) to right-bottom (370,270); the save test checks that pixels
	 * outside it come out black.
	 */
	static final Rc CROP = new Rc(30, 30, 370, 270);

	@BeforeAll
	static void start() throws Exception {
		Files.writeString(Path.of("target/smartreport.properties"), "ai.server=" + URL + "\nreport.server=" + URL);
		System.setProperty("mview.plugin.config", "target/smartreport.properties");
		new Config();
		System.setProperty("standin.persist", "false");
		standin.StandInServer.main(new String[] { String.valueOf(PORT) });
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {// already running
		}
		// Keeps JavaFX running after a test closes its last window, since later tests open new
		// ones.
		Platform.setImplicitExit(false);
	}

	@AfterAll
	static void stop() {
		// Rebuilds Config without this class's settings file, so later test classes don't start
		// pointed at this server.
		System.clearProperty("mview.plugin.config");
		new Config();
	}

	@Test
	void drawnSegmentIsUploadedAndComesBackOnTheNextSubmit() throws Exception {
		List<BiRadsImageModel> imgs = study(SOP + 1, SOP + 2);
		imgs.get(1).setImg(new BufferedImage(300, 400, 1));
		R ctr = open(imgs);
		// shown at its own aspect; a stroke around the lesion (185, 142)
		Node pane = get(() -> ctr.root().lookup("#fxContApn2"));
		Bounds b = get(() -> pane.localToScene(pane.getBoundsInLocal()));
		assertEquals(960, b.getHeight(), 10);
		// r is scene pixels per image pixel, from the pane width over the 400 px image width.
		double x = b.getMinX(), y = b.getMinY(), r = b.getWidth() / 400;
		mouse(ctr, MouseEvent.MOUSE_PRESSED, x + 225 * r, y + 142 * r);
		// a runs 0, π/12, …, 24π/12 (2π ≈ 6.283 < 6.3): 25 points on an ellipse of radii 40 and 30
		// around (185,142), starting at (225,142), where the press was.
		for (double a = 0; a < 6.3; a += Math.PI / 12)
			mouse(ctr, MouseEvent.MOUSE_DRAGGED, x + (185 + 40 * Math.cos(a)) * r, y + (142 + 30 * Math.sin(a)) * r);
		assertEquals(1, get(() -> shapes(ctr, Polyline.class)));// open while drawn
		mouse(ctr, MouseEvent.MOUSE_RELEASED, x, y);
		assertEquals(List.of("Custom Seg 1"), get(() -> items(ctr)));
		// category colours: C4A orange, C3 green
		String styles = get(() -> ctr.root().lookupAll(".list-cell").stream().map(Node::getStyle).toList()).toString();
		assertTrue(styles.contains("derive(orange") && styles.contains("derive(green"), styles);

		assertEquals("Upload Success", upload(ctr, ButtonType.OK));
		JsonObject rec = record(SOP + 1);
		var xs = rec.getAsJsonArray("custom_seg_list").get(0).getAsJsonObject().getAsJsonArray("x");
		assertEquals(25, xs.size());
		// The first x is the press point 225, within 1 for the scaling between scene and image.
		assertEquals(225, xs.get(0).getAsInt(), 1);
		// The model's eight-digit study date comes back as a full date-time string.
		assertEquals("2026-12-01 00:00:00", rec.get("dicom_time").getAsString());
		close(ctr);

		// Submit again: checkDB loads it, the report lists and draws it
		List<BiRadsImageModel> again = study(SOP + 1, SOP + 2);
		// checkDB is given each model in turn before the window reopens, and the reopened report
		// then lists and draws the stored custom segment.
		for (BiRadsImageModel m : again)
			new SegDrawerController().checkDB(m);
		R ctr2 = open(again);
		assertEquals(List.of("Custom Seg 1"), get(() -> items(ctr2)));
		assertEquals(2, get(() -> shapes(ctr2, Polygon.class)));// AI and custom
		close(ctr2);
		// the image is sent whole, as ImageIO writes it
		var enc = SmartReportController.class.getDeclaredMethod("imgToBase64String", BufferedImage.class, String.class);
		enc.setAccessible(true);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(again.get(0).getImg(), "png", png);
		assertArrayEquals(png.toByteArray(), Base64.getDecoder().decode((String) enc.invoke(null, again.get(0).getImg(), "png")));
	}

	@Test
	void uploadWithNothingDrawnAsksFirst() throws Exception {
		List<BiRadsImageModel> imgs = study(SOP + 3);
		imgs.get(0).getDrawerModel().setDicomTime("");// a local file: no study date
		R ctr = open(imgs);
		// Cancel on the empty-segments prompt uploads nothing, so the server has no record.
		assertTrue(upload(ctr, ButtonType.CANCEL).startsWith("No segments"));
		assertFalse(record(SOP + 3).get("exist").getAsBoolean());
		// OK: the AI segments and a one-point placeholder
		upload(ctr, ButtonType.OK);
		assertEquals("Upload Success", answer(ButtonType.OK));
		JsonObject rec = record(SOP + 3);
		assertEquals("[{\"x\":[0],\"y\":[0]}]", rec.get("custom_seg_list").toString());
		assertEquals("", rec.get("dicom_time").getAsString());
		// a stroke under 10 points is dropped
		mouse(ctr, MouseEvent.MOUSE_PRESSED, 400, 400);
		mouse(ctr, MouseEvent.MOUSE_DRAGGED, 420, 420);
		mouse(ctr, MouseEvent.MOUSE_RELEASED, 420, 420);
		assertEquals(1, imgs.get(0).getListCustomSeg().size());
		close(ctr);
	}

	@Test
	void saveWritesTheCropAndItsSegmentsSideBySide() throws Exception {
		R ctr = open(study(SOP + 4));
		// Queued without waiting, so the test thread can answer the dialog whose text holds the
		// saved path after "Saved ".
		Platform.runLater(ctr.c()::save_file_button_handler);
		File f = new File(answer(ButtonType.OK).substring("Saved ".length()));
		BufferedImage bi = ImageIO.read(f), src = PluginTest.usImage(150, 120);
		f.delete();
		// Removes the folder the file was saved in; this succeeds only once the folder is empty.
		new File("saved images").delete();
		close(ctr);
		// Two 400 px halves side by side, the crop on the left.
		assertEquals(List.of(800, 300), List.of(bi.getWidth(), bi.getHeight()));
		// black outside the crop (30,30)-(370,270)
		assertEquals(0, bi.getRGB(10, 10) & 0xffffff);
		// (300,250) lies inside the crop and keeps the source pixel; (410,10) is in the right half
		// above the crop.
		assertEquals(src.getRGB(300, 250) & 0xffffff, bi.getRGB(300, 250) & 0xffffff);
		assertEquals(0, bi.getRGB(410, 10) & 0xffffff);
		// a study without diagnosis entries: the image uncropped
		R ctr2 = open(study(SOP + 8), 0);
		Platform.runLater(ctr2.c()::save_file_button_handler);
		f = new File(answer(ButtonType.OK).substring("Saved ".length()));
		bi = ImageIO.read(f);
		f.delete();
		new File("saved images").delete();
		close(ctr2);
		assertEquals(List.of(800, 300), List.of(bi.getWidth(), bi.getHeight()));
		assertEquals(src.getRGB(300, 250) & 0xffffff, bi.getRGB(300, 250) & 0xffffff);
	}

	@Test
	void clickOnTheLastDrawnRowShowsItsImage() throws Exception {
		// Forty rows are more than the list shows at once, so only some cells exist; k is the
		// highest index among the visible, non-empty ones after layout.
		String[] sops = new String[40];
		for (int i = 0; i < sops.length; i++)
			sops[i] = SOP + "5." + i;
		R ctr = open(study(sops));
		// the lowest row drawn so far: the one after it has never been drawn
		int k = get(() -> {
			Parent lv = (Parent) ctr.root().lookup("#ImageListView");
			lv.layout();
			return lv.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n).filter(c -> !c.isEmpty() && c.isVisible()).mapToInt(ListCell::getIndex).max().getAsInt();
		});
		click(ctr, k);
		// its number is drawn on the shown image
		assertTrue(get(() -> ctr.root().lookup("#fxContApn2").lookupAll("Text").stream().anyMatch(t -> (k + 1 + "").equals(((Text) t).getText()))), "row " + k);
		// the rows below are drawn when scrolled to
		fx(() -> {
			ListView<?> lv = (ListView<?>) ctr.root().lookup("#ImageListView");
			lv.scrollTo(39);
			lv.layout();
		});
		// Row labels count from 1, so "40" is row 39, drawn only after scrolling there.
		assertTrue(get(() -> ctr.root().lookup("#ImageListView").lookupAll(".label").stream().anyMatch(l -> "40".equals(((Label) l).getText()))));
		close(ctr);
		// two rows; a click below them with none selected, then on the second
		R ctr2 = open(study(SOP + 6, SOP + 7));
		// Nothing is selected on opening, so a click on an empty cell must cope with an index of
		// -1.
		assertEquals(-1, get(() -> ((ListView<?>) ctr2.root().lookup("#ImageListView")).getSelectionModel().getSelectedIndex()));
		click(ctr2, -1);
		click(ctr2, 1);
		assertTrue(get(() -> ctr2.root().lookup("#fxContApn2").lookupAll("Text").stream().anyMatch(t -> "2".equals(((Text) t).getText()))));
		close(ctr2);
	}

	// selects the list row (-1: an empty one) and clicks its cell
	static void click(R r, int row) throws Exception {
		fx(() -> {
			ListView<?> lv = (ListView<?>) r.root().lookup("#ImageListView");
			if (row >= 0)
				lv.getSelectionModel().select(row);
			// findFirst().get() throws when no such cell exists; for row -1 an empty cell exists
			// only while the rows don't fill the list.
			Node cell = lv.lookupAll(".list-cell").stream().filter(c -> row < 0 ? ((ListCell<?>) c).isEmpty() : ((ListCell<?>) c).getIndex() == row).findFirst().get();
			Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
		});
	}

	@Test
	void detailsAddTheAxisAndSizeInMm() {
		// The axis runs from (0,0) to (50,0): 50 px at 0.1 mm is 5.0 mm; the area argument 2000
		// px² at 0.1 × 0.1 mm is 20.0 mm².
		Segmentation s = new Segmentation(List.of(new Pt(0, 0), new Pt(50, 0), new Pt(50, 40)), 2000, new Pt(0, 0), new Pt(50, 0));
		s.setPixelSpacing(0.1, 0.1);
		AnchorPane p = new AnchorPane();
		Viewport vp = new Viewport(null, 100, 100);
		vp.setDcmImg(new DicomImage(new BufferedImage(100, 100, 1), null, null), false);
		s.attachGui2(p, vp, true);
		// Attaching twice still leaves one group on the pane.
		s.attachGui2(p, vp, true);
		// one group: outline, axis, "length, area"
		assertEquals(1, p.getChildren().size());
		assertEquals("5.0 mm, 20.0 mm²", ((Text) ((Group) p.getChildren().get(0)).getChildren().get(2)).getText());
		// Without details only the outline stays in the group.
		s.attachGui2(p, vp, false);
		assertEquals(1, ((Group) p.getChildren().get(0)).getChildren().size());
		s.detachGui();
		assertTrue(p.getChildren().isEmpty());
	}

	// images as the drawer hands them on: corner-form crop, an AI segment
	static List<BiRadsImageModel> study(String... sops) {
		List<BiRadsImageModel> l = new ArrayList<>();
		for (String sop : sops) {
			BiRadsImageModel m = new BiRadsImageModel();
			// usImage puts its 70 x 45 lesion oval at (150,120), and the AI segment is the
			// rectangle around it, (150,120) to (220,165).
			m.setImg(PluginTest.usImage(150, 120));
			m.setStrSopInstUid(sop);
			// The first image is C4A and the rest C3, giving the list its two cell colours.
			m.setCategory(l.isEmpty() ? BiRadsDataModel.Category.C4A : BiRadsDataModel.Category.C3);
			BiRadsDataModel d = new BiRadsDataModel();
			d.setSegmentation(new Segmentation(List.of(new Pt(150, 120), new Pt(220, 120), new Pt(220, 165), new Pt(150, 165)), 0, new Pt(), new Pt()));
			m.getListBiRadsDataModel().add(d);
			m.getDrawerModel().setDicomTime("20261201");
			m.getDrawerModel().getCropRcList().add(CROP);
			l.add(m);
		}
		return l;
	}

	// the steps of SegDrawerController.normal()
	static R open(List<BiRadsImageModel> imgs) throws Exception {
		return open(imgs, imgs.size());
	}

	/**
	 * diags is how many diagnosis entries get a crop; 0 leaves the image uncropped.
	 */
	static R open(List<BiRadsImageModel> imgs, int diags) throws Exception {
		R r = get(() -> {
			FXMLLoader loader = new FXMLLoader(SmartReportTest.class.getResource("/mview/plugin/vw/SmartReport_wide_edit.fxml"));
			Parent root = loader.load();
			SmartReportController c = loader.getController();
			SmartReportDataModel dm = new SmartReportDataModel();
			dm.setListImgModel(imgs);
			for (int i = 0; i < diags; i++) {
				dm.getListDiag().add(new SingleDiagInfoModel());
				dm.getListDiag().get(i).getCropRcList().add(CROP);
			}
			c.setSmtDataModel(dm);
			Stage st = new Stage();
			st.setScene(new Scene(root));
			st.show();
			// Converted only once the stage is showing.
			c.convertDataModel3();
			return new R(c, root);
		});
		// Waits for the FX tasks queued while the window opened.
		fx(() -> {});
		return r;
	}

	static void mouse(R r, javafx.event.EventType<MouseEvent> t, double x, double y) throws Exception {
		// Scene and screen coordinates are both set to (x, y), and the event is fired at the
		// report root.
		fx(() -> Event.fireEvent(r.root(), new MouseEvent(t, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
	}

	// Upload and its dialog; from the drawer there is no list to refresh after
	static String upload(R r, ButtonType bt) throws Exception {
		// Queued without waiting, so this thread stays free to find and answer the dialog the
		// handler opens.
		Platform.runLater(() -> {
			try {
				r.c().upload_custom_seg_handler();
			} catch (NullPointerException e) {
			}
		});
		String s = answer(bt);
		// Lets the FX work that follows the answer finish before the caller reads results.
		fx(() -> {});
		return s;
	}

	static String answer(ButtonType bt) throws Exception {
		// Polls up to 100 times at 100 ms, presses bt on the first showing dialog and returns its
		// content text.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			String s = get(() -> {
				for (Window w : new ArrayList<>(Window.getWindows()))
					if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane dp) {
						((Button) dp.lookupButton(bt)).fire();
						return dp.getContentText();
					}
				return null;
			});
			if (s != null)
				return s;
		}
		throw new AssertionError("no dialog");
	}

	static JsonObject record(String sop) {
		JsonObject q = new JsonObject();
		q.addProperty("SOPId", sop);
		return JsonUtil.jse2json_array_or_object(new HttpPostMessenger(URL, "/segmentResult").requestPost(q));
	}

	// drawn on the image pane
	static int shapes(R r, Class<?> type) {
		// Counts only shapes inside groups on the image pane, not nodes placed directly on it.
		return (int) ((AnchorPane) r.root().lookup("#fxContApn2")).getChildren().stream().filter(n -> n instanceof Group).flatMap(n -> ((Group) n).getChildren().stream()).filter(type::isInstance).count();
	}

	static List<String> items(R r) {
		return new ArrayList<>(((ListView<String>) r.root().lookup("#customSegListView")).getItems());
	}

	static void close(R r) throws Exception {
		// The window is looked up here on the test thread when the method reference is made; only
		// close runs on the FX thread.
		fx(((Stage) r.root().getScene().getWindow())::close);
	}

	// a report window: its controller and root (smartReportPane)
	record R(SmartReportController c, Parent root) {
	}

	// runs on the FX thread and waits
	static <T> T get(Callable<T> f) throws Exception {
		FutureTask<T> t = new FutureTask<>(f);
		Platform.runLater(t);
		// A task still unfinished after 30 seconds fails the test with a TimeoutException.
		return t.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Executors.callable wraps the runnable as a callable returning null, so it shares get's wait
	 * and timeout.
	 */
	static void fx(Runnable f) throws Exception {
		get(Executors.callable(f));
	}
}
