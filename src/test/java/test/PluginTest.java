package test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.google.gson.JsonParser;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.mod.HttpPostMessenger;
import elbelor.mview.plugin.PluginStubClt;
import mview.plugin.ctr.BiRadsDataModel;
import mview.plugin.ctr.SegDrawerController;
import mview.plugin.mod.AiDataReceiver;
import mview.plugin.mod.Config;
import mview.plugin.mod.CropTool;
import mview.plugin.mod.Segmentation;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PluginTest {
	/**
	 * AI_PORT serves both ai.server and report.server. Nothing listens on AI_DOWN_PORT until late
	 * in the first test, so a run pointed there fails. RMI_PORT must match host.rmi.port in
	 * plugin.properties.
	 */
	static final int AI_PORT = 18180, RMI_PORT = 1299, AI_DOWN_PORT = 18181;
	static File dir;

	/** A fan-shaped speckled scan area on black with a dark oval lesion at (lx, ly), 70 x 45. */
	static BufferedImage usImage(int lx, int ly) {
		BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_3BYTE_BGR);
		// Seeded with lx, so the same lesion position always gives the same speckle.
		Random r = new Random(lx);
		Polygon fan = new Polygon(new int[] { 160, 240, 370, 30 }, new int[] { 30, 30, 270, 270 }, 4);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				if (fan.contains(x, y)) {
					// Speckle stays in 90..169, well above the lesion's 25 and the black outside
					// the fan.
					int v = 90 + r.nextInt(80);
					bi.setRGB(x, y, new Color(v, v, v).getRGB());
				}
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(25, 25, 25));
		// For usImage(150, 120) the oval covers x 150..220 and y 120..165, centre (185, 142.5).
		g.fillOval(lx, ly, 70, 45);
		g.dispose();
		return bi;
	}

	@BeforeAll
	static void start() throws Exception {
		dir = new File("target/plugintest");
		dir.mkdirs();
		// two DICOM images, SOPs 1.2.826.0.7.1 and .2
		CustomSegmentListTest.dicom(dir, 0);
		CustomSegmentListTest.dicom(dir, 1);
		// and two speckled views side by side, a dark line between them, listed last
		BufferedImage two = new BufferedImage(800, 300, BufferedImage.TYPE_3BYTE_BGR);
		Random r = new Random(2);
		for (int y = 20; y < 280; y++)
			for (int x = 20; x < 780; x++) {
				// Column 400 is set to 16 to split the views: 20..399 on the left, 401..779 on the
				// right.
				int v = x == 400 ? 16 : 90 + r.nextInt(80);
				two.setRGB(x, y, new Color(v, v, v).getRGB());
			}
		Graphics2D g = two.createGraphics();
		g.setColor(new Color(25, 25, 25));
		g.fillOval(150, 120, 70, 45);
		g.fillOval(550, 150, 70, 45);
		g.dispose();
		// "#listView" index 2 in the first test relies on this file coming after the two DICOM
		// images.
		ImageIO.write(two, "png", new File(dir, "z.png"));
		File props = new File(dir, "plugin.properties");
		try (FileWriter w = new FileWriter(props)) {
			w.write("ai.server=http://127.0.0.1:" + AI_PORT + "\nreport.server=http://127.0.0.1:" + AI_PORT + "\nhost.rmi.port=" + RMI_PORT + "\n");
		}
		System.setProperty("mview.plugin.config", props.getPath());
		// Built only after the property points at the file written above.
		new Config();
		System.setProperty("standin.persist", "false");
		standin.StandInServer.main(new String[] { String.valueOf(AI_PORT) });
		try {
			// Must run before any Stage or Platform.runLater in this class; a second startup
			// throws IllegalStateException.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// already running
		}
	}

	@Test
	void hostImagesAreDiagnosedReportedAndBackShowsTheDrawer() throws Exception {
		// No host is started until mview.rmi.port is set below, so nothing is connected yet.
		Assertions.assertFalse(PluginStubClt.getInstance().isConnected());
		// with no host and no image, Reload completes and leaves the controls usable
		Stage empty = drawer();
		fire(empty, "Reload");
		Label reloaded = (Label) empty.getScene().lookup("#fxSttLbl1");
		// Polls up to 20 times 250 ms, i.e. 5 s.
		for (int i = 0; i < 20 && !"Reload complete.".equals(reloaded.getText()); i++)
			Thread.sleep(250);
		Assertions.assertEquals("Reload complete.", reloaded.getText());
		Assertions.assertFalse(empty.getScene().lookup("#fxApplyAllBtn").isDisabled());

		// Set before the host is started, on the same port the plugin config names.
		System.setProperty("mview.rmi.port", String.valueOf(RMI_PORT));
		hostviewer.HostViewerStandIn.main(new String[] { dir.getPath(), "doctor1" });
		Assertions.assertTrue(PluginStubClt.getInstance().isConnected());
		// one stored custom segment for each image
		for (int i = 1; i <= 2; i++)
			new HttpPostMessenger("http://127.0.0.1:" + AI_PORT, "/segmentAdd").requestPost(JsonParser.parseString(
					"{SOPId:'1.2.826.0.7." + i + "',custom_seg_list:[{x:[160,220,190],y:[110,110,150]}]}").getAsJsonObject());

		// the start class's steps: load the main view, show it, then afterInit
		Stage[] drawer = { drawer() };

		// the diagnosis runs by itself and opens the report with all three images
		ListView<?> list = shownReport(3);
		Assertions.assertEquals(3, list.getItems().size());
		// the details of the first image's lesion, an oval 60 x 36 px at 0.08 mm a pixel: about 10.9 mm²
		Parent rroot = list.getScene().getRoot();
		String size = "";
		for (int i = 0; i < 40 && size.isEmpty(); i++) {
			Thread.sleep(250);
			size = fx(() -> {
				for (Node n : rroot.lookupAll("Text"))
					if (n instanceof Text t && t.getText() != null && t.getText().endsWith(" mm²"))
						return t.getText();
				return "";
			});
		}
		// The regex keeps the number after the last ", " before " mm²"; with delta 1.5 anything
		// from 9.4 to 12.4 passes.
		Assertions.assertEquals(10.9, Double.parseDouble(size.replaceAll(".*, ([0-9.]+) mm²", "$1")), 1.5, size);
		ListView<?> segs = (ListView<?>) list.getScene().lookup("#customSegListView");
		for (int i = 0; i < 40 && segs.getItems().isEmpty(); i++)
			Thread.sleep(250);
		int listed = segs.getItems().size();
		// Kept so the later Report can be checked for the same count, with no segment listed
		// twice.
		Assertions.assertTrue(listed > 0);

		// Back hides the report and shows the drawer again
		Window report = list.getScene().getWindow();
		fire(report, "Back to list");
		Assertions.assertFalse(report.isShowing());
		Assertions.assertTrue(drawer[0].isShowing());

		// Run diagnosis on the diagnosed images opens the report again with all three
		fire(drawer[0], "Run diagnosis");
		fire(shownReport(3).getScene().getWindow(), "Back to list");
		Assertions.assertTrue(drawer[0].isShowing());

		// on the two-view image with weights shown, ROI count 1 leaves one heat map on the pane
		Parent root = drawer[0].getScene().getRoot();
		// Runs on the FX thread, since controls may only be changed there.
		long maps = fx(() -> {
			((ListView<?>) root.lookup("#listView")).getSelectionModel().select(2);
			((CheckBox) root.lookup("#fxChkShowWeights")).fire();
			((ComboBox<Integer>) root.lookup("#fxCBoxRoiCount")).setValue(1);
			return ((Pane) root.lookup("#fxContApn")).getChildren().stream().filter(n -> n instanceof ImageView).count();
		});
		// the image and one map
		Assertions.assertEquals(2, maps);

		// the drawer's Report opens it again with the stored segments listed once
		fire(drawer[0], "Report");
		Assertions.assertFalse(drawer[0].isShowing());
		ListView<?> again = null;
		// Copied so windows opening or closing meanwhile do not disturb the loop.
		for (Window w : new ArrayList<>(Window.getWindows()))
			if (w.isShowing() && w.getScene().lookup("#customSegListView") instanceof ListView<?> lv)
				again = lv;
		for (int i = 0; i < 40 && again.getItems().size() < listed; i++)
			Thread.sleep(250);
		Assertions.assertEquals(listed, again.getItems().size());
		fire(again.getScene().getWindow(), "Back to list");

		// with the AI server down the run fails and leaves the controls usable
		File down = new File(dir, "plugin-down.properties");
		try (FileWriter w = new FileWriter(down)) {
			w.write("ai.server=http://127.0.0.1:" + AI_DOWN_PORT + "\nreport.server=http://127.0.0.1:" + AI_PORT + "\nhost.rmi.port=" + RMI_PORT + "\n");
		}
		System.setProperty("mview.plugin.config", down.getPath());
		// Only this drawer is built while the property names the down config. It is put back right
		// after and Config rebuilt, so later code reads plugin.properties.
		Stage failed = drawer();
		System.setProperty("mview.plugin.config", new File(dir, "plugin.properties").getPath());
		new Config();
		Parent froot = failed.getScene().getRoot();
		Label status = (Label) froot.lookup("#fxSttLbl1");
		// Up to 80 times 250 ms, i.e. 20 s, to leave room for the failed connection.
		for (int i = 0; i < 80 && !"Diagnosis failed.".equals(status.getText()); i++)
			Thread.sleep(250);
		Assertions.assertEquals("Diagnosis failed.", status.getText());
		Assertions.assertFalse(fx(() -> froot.lookup("#fxApplyAllBtn").isDisabled()));
		// once it is up, ROI count 2 on the first image, which has one crop, is diagnosed with that crop
		standin.StandInServer.main(new String[] { String.valueOf(AI_DOWN_PORT) });
		fx(() -> {
			ListView<?> lv = (ListView<?>) froot.lookup("#listView");
			// Selecting 1 first makes selecting 0 a change even if 0 was already selected.
			lv.getSelectionModel().select(1);
			lv.getSelectionModel().select(0);
			((ComboBox<Integer>) froot.lookup("#fxCBoxRoiCount")).setValue(2);
			return null;
		});
		fire(failed, "Run diagnosis");
		shownReport(3);
	}

	/** The drawer as the start class shows it. */
	static Stage drawer() throws Exception {
		Stage stage = fx(() -> {
			FXMLLoader loader = new FXMLLoader(PluginTest.class.getResource("/mview/plugin/vw/SegDrawer.fxml"));
			Stage st = new Stage();
			st.setScene(new Scene(loader.load()));
			st.show();
			Platform.runLater(((SegDrawerController) loader.getController())::afterInit);
			return st;
		});
		fx(() -> null);
		return stage;
	}

	/** The list of the report that is shown, once it holds n images. */
	static ListView<?> shownReport(int n) throws Exception {
		for (int i = 0; i < 120; i++) {
			Thread.sleep(500);
			for (Window w : new ArrayList<>(Window.getWindows()))
				if (w.isShowing() && w.getScene().getRoot().lookup("#ImageListView") instanceof ListView<?> lv && lv.getItems().size() >= n)
					return lv;
		}
		return Assertions.fail("no report with " + n + " images");
	}

	/**
	 * Runs c on the FX thread and waits at most 20 s; a timeout throws TimeoutException, and an
	 * exception from c comes back wrapped in ExecutionException.
	 */
	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Fires every button with exactly this text. If none matches, nothing happens and no error is
	 * raised. It waits only for the click handlers to return, not for work they start.
	 */
	static void fire(Window w, String text) throws Exception {
		FutureTask<?> t = new FutureTask<>(() -> {
			for (Node n : w.getScene().getRoot().lookupAll(".button"))
				if (n instanceof Button b && b.getText().equals(text))
					b.fire();
		}, null);
		Platform.runLater(t);
		t.get(20, TimeUnit.SECONDS);
	}

	@Test
	void cropFindsTheScanArea() {
		Rc rc = new CropTool().autoCrop_v2(usImage(150, 120), true).get(0);
		// from the top of the fan, holding the lesion, and no taller than wide
		Assertions.assertEquals(30, rc.y, 3);
		Assertions.assertTrue(rc.x <= 150 && rc.x + rc.w >= 220 && rc.y + rc.h >= 165 && rc.h <= rc.w, rc.x + "," + rc.y + " " + rc.w + "x" + rc.h);
		// Without the flag the crop keeps the full 400 px image width.
		Assertions.assertEquals(400, new CropTool().autoCrop_v2(usImage(150, 120), false).get(0).w);
	}

	@Test
	void viewportMapsImageToPane() {
		Viewport vp = new Viewport(null, 800, 300);
		vp.setDcmImg(new DicomImage(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), null, null), false);
		// A 400 x 300 image in an 800 x 300 pane scales by 1, which leaves (800 - 400) / 2 = 200
		// px on each side.
		vp.resize(800, 300, true, false);
		// fit keeps the aspect: 300 high, centred horizontally
		Pt lt = vp.src2dst(0, 0, 0), rb = vp.src2dst(400, 300, 0);
		Assertions.assertEquals(400, rb.x - lt.x, 1e-6);
		Assertions.assertEquals(200, lt.x, 1e-6);
		vp.click(10, 10);
		vp.pan(30, 5);
		vp.zoom(120);
		// After click, pan and zoom, src2dst followed by dst2src must still return the source
		// point.
		Pt p = vp.src2dst(100, 50, 0), back = vp.dst2src(p.x, p.y);
		Assertions.assertEquals(100, back.x, 1e-6);
		Assertions.assertEquals(50, back.y, 1e-6);
		Assertions.assertEquals(vp.getDstW() / vp.getOrgW(), (vp.src2dst(200, 0, 0).x - vp.src2dst(100, 0, 0).x) / 100, 1e-6);
	}

	@Test
	void aiReplyMapsBackToTheImage() {
		BufferedImage bi = usImage(150, 120);
		AiDataReceiver adr = new AiDataReceiver("http://127.0.0.1:" + AI_PORT, "http://127.0.0.1:" + AI_PORT);
		// corner form: the crop (40, 30) - (360, 270)
		List<Segmentation> segs = new ArrayList<>();
		List<BiRadsDataModel> data = new ArrayList<>();
		// Corner form: the crop is 320 x 240 px, from (40, 30) to (360, 270).
		adr.findSegFromJson(adr.runDiag(bi, new Rc(40, 30, 360, 270), 0), segs, data);
		Assertions.assertEquals(1, segs.size());
		double cx = 0, cy = 0;
		for (Pt p : segs.get(0).getVtx()) {
			cx += p.x / segs.get(0).getVtx().size();
			cy += p.y / segs.get(0).getVtx().size();
		}
		// the lesion's centre is (185, 142)
		Assertions.assertEquals(185, cx, 6);
		Assertions.assertEquals(142, cy, 6);
		// the other worker threads' messengers post the same
		Assertions.assertNotNull(adr.runDiag(bi, new Rc(40, 30, 360, 270), 1));
		// Nothing listens on port 1, so runDiag returns null.
		Assertions.assertNull(new AiDataReceiver("http://127.0.0.1:1", "http://127.0.0.1:1").runDiag(bi, new Rc(40, 30, 360, 270), 0));
	}
}
