/*
 * Drives the OCR set-up, capture, search and engine checks of OCREngine against a JavaFX window
 * opened by the test, which shows a known patient ID. start launches the FX platform once, opens
 * that window and waits until WindowTools can capture it; stop hides every window and restores the
 * settings file. All FX work goes through fx, which runs a task on the FX thread and waits for it,
 * and await repeats fx until a non-null answer appears. The tests share the Config singleton:
 * target stores which window and area to capture, and each test sets what it needs first.
 */
package test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventType;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.Config;
import elbelor.ctr.PopCaptureArea;
import elbelor.etc.Pair;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.mod.OCREngine;
import elbelor.mod.OCR_Easy;
import elbelor.mod.OCR_SelvasLegacy;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OCR set-up, search and batch (jobs B1-B3) on a JavaFX window of this test; needs a display (xvfb-run). */
class OCRCaptureTest {
	/**
	 * KEY prefixes the saved capture settings; PID is the text the OCR engines must read back from
	 * the window.
	 */
	static final String TARGET = "OCR target", PID = "20231105", KEY = "mView/ocr/capture/pid/";
	static final Config cfg = Config.getInstance();
	/**
	 * The path can be overridden by a system property; its bytes are saved before the tests so
	 * stop can restore or delete the file.
	 */
	static final File cfgFile = new File(System.getProperty("elbelor.config", "elbelor.properties"));
	static byte[] cfgBefore;
	static Stage target;

	@BeforeAll
	static void start() throws Exception {
		StandIn.ensure();
		// the set-up and the search save the settings: put the file back afterwards
		cfgBefore = cfgFile.exists() ? Files.readAllBytes(cfgFile.toPath()) : null;
		try {
			// startup throws IllegalStateException when the FX platform already runs in this JVM;
			// that case is ignored, so the class can run after other FX tests.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException started) {
		}
		// Keeps the FX thread alive after the last window closes, because the tests open and hide
		// windows repeatedly.
		Platform.setImplicitExit(false);
		// the window the user reads the patient ID from
		fx(() -> {
			// A large monospaced label at (40, 30) holds the ID; the 400 x 120 scene sets the
			// image size checked in captureCropsTheSavedArea.
			Label lb = new Label(PID);
			lb.setFont(Font.font("DejaVu Sans Mono", 28));
			lb.relocate(40, 30);
			target = new Stage();
			target.setTitle(TARGET);
			target.setScene(new Scene(new Pane(lb), 400, 120));
			target.setX(60);
			target.setY(60);
			target.show();
			return null;
		});
		// Polls up to 50 times at 100 ms, about 5 s, until the shown window can be captured by its
		// title and process name.
		for (int i = 0; i < 50 && WindowTools.capture(TARGET, "java") == null; i++)
			Thread.sleep(100);
	}

	@AfterAll
	static void stop() throws Exception {
		fx(() -> {
			// Hides from a copy, because hiding a window removes it from the live list.
			new java.util.ArrayList<>(Window.getWindows()).forEach(Window::hide);
			return null;
		});
		// Puts the saved bytes back, or deletes the file when none existed before the tests.
		if (cfgBefore != null)
			Files.write(cfgFile.toPath(), cfgBefore);
		else
			cfgFile.delete();
	}

	/**
	 * Blocks the caller up to 20 s; an exception from c reaches the caller wrapped by get, and a
	 * timeout throws. Calling it on the FX thread itself would wait on its own queue.
	 */
	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(20, TimeUnit.SECONDS);
	}

	/** c's first non-null answer on the FX thread, within 10 s. */
	static <T> T await(String what, Callable<T> c) throws Exception {
		// 100 rounds with 100 ms pauses; each round also waits for its FX task, so the total can
		// run a little past 10 s.
		for (int i = 0; i < 100; i++) {
			T t = fx(c);
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		return Assertions.fail("no " + what);
	}

	static Parent window(String title) throws Exception {
		// Matches only Stage windows by exact title and returns the scene root for lookups.
		return await(title, () -> Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle()))
				.map(w -> w.getScene().getRoot()).findFirst().orElse(null));
	}

	/** Closes the message boxes (OK). */
	static void closeAlerts() throws Exception {
		fx(() -> {
			// Iterates a copy because firing OK closes the dialog and changes the window list.
			for (Window w : List.copyOf(Window.getWindows()))
				if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane dp)
					((Button) dp.lookupButton(ButtonType.OK)).fire();
			return null;
		});
	}

	static void drag(Canvas cv, double x0, double y0, double x1, double y1) {
		// Calls the canvas handlers directly instead of dispatching events, so all three must be
		// set; the drag jumps straight to the end point.
		cv.getOnMousePressed().handle(mouse(MouseEvent.MOUSE_PRESSED, x0, y0));
		cv.getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, x1, y1));
		cv.getOnMouseReleased().handle(mouse(MouseEvent.MOUSE_RELEASED, x1, y1));
	}

	static MouseEvent mouse(EventType<MouseEvent> t, double x, double y) {
		// Scene and screen coordinates are equal; only the primary button is down, with click
		// count 1 and no pick result.
		return new MouseEvent(t, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
	}

	/** Targets this test's window; the outline a capture shows on the screen is gone after 1.5 s. */
	static void target(Rectangle2D rc, boolean wait) throws Exception {
		// 1600 ms outlasts the 1.5 s outline, so the next capture starts from an unmarked window.
		target(rc);
		Thread.sleep(wait ? 1600 : 0);
	}

	static void target(Rectangle2D rc) {
		cfg.setString(KEY + "targetprogram", TARGET);
		cfg.setString(KEY + "targetprocess", "java");
		// A null rc clears the saved area, after which OCREngine.capture returns null.
		cfg.setCapturePidRc(rc);
	}

	static void assertArea(double x, double y, double w, double h, Rectangle2D rc) {
		// The tolerance of 1 absorbs rounding from zoomed drags.
		Assertions.assertArrayEquals(new double[] { x, y, w, h }, new double[] { rc.getMinX(), rc.getMinY(), rc.getWidth(), rc.getHeight() }, 1, rc.toString());
	}

	// B1: window list -> Select -> first area drawn on the capture -> OK saves program, process, area
	@Test
	void setUpSavesTheChosenWindowAndArea() throws Exception {
		// the first set-up: nothing saved yet
		cfg.setString(KEY + "targetprogram", null);
		cfg.setString(KEY + "targetprocess", null);
		cfg.setCapturePidRc(null);
		// setOCRWindow opens the window list, which the test then finds by its title.
		fx(() -> {
			OCREngine.setOCRWindow(target);
			return null;
		});
		Parent list = window("Select open your application");
		// The Select button is the one whose row also holds the label naming this test's window
		// and process.
		Button select = await("Select of " + TARGET, () -> list.lookupAll(".button").stream().map(n -> (Button) n)
				.filter(b -> b.getParent().getChildrenUnmodifiable().stream().anyMatch(l -> l instanceof Label lb && lb.getText().equals(TARGET + " ~ java")))
				.findFirst().orElse(null));
		Platform.runLater(select::fire); // waits in the area dialog
		Parent area = window("Set OCR capture area");
		fx(() -> {
			// Dragging from (30, 25) to (200, 75) on the unzoomed capture selects 170 x 50.
			drag((Canvas) area.lookup("#canvas"), 30, 25, 200, 75);
			return null;
		});
		Platform.runLater(((Button) area.lookup("#btnConfirm"))::fire); // waits in "setup complete"
		// Waits for the completion message and closes it, so the settings are checked only after
		// set-up has finished.
		window("Message");
		closeAlerts();
		Assertions.assertEquals(TARGET, cfg.getString(KEY + "targetprogram"));
		Assertions.assertEquals("java", cfg.getString(KEY + "targetprocess"));
		assertArea(30, 25, 170, 50, cfg.getCapturePidRc());
		// The settings must also reach the file, not only the in-memory Config.
		Assertions.assertTrue(Files.readString(cfgFile.toPath()).contains("targetprogram=" + TARGET));
	}

	// the area is kept in image pixels whatever the zoom; areas under 10 x 10 are refused
	@Test
	void areaSelectionZoomsAndRefusesSmallAreas() throws Exception {
		// A known value that must survive, proving the refused confirm saved nothing.
		cfg.setString(KEY + "targetprogram", "before");
		BufferedImage bi = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		fx(() -> {
			PopCaptureArea pop = (PopCaptureArea) MyFxSceneController.create(
					getClass().getResource("/elbelor/vw/PopCaptureArea.fxml"), new Stage(), 300, 260, null, false);
			Parent root = pop.getRoot();
			root.applyCss();
			Canvas cv = (Canvas) root.lookup("#canvas");
			pop.setOCRdata("p", "q", SwingFXUtils.toFXImage(bi, null), new Rectangle2D(0, 0, 0, 0));
			// A drag from bottom right to top left is normalised: 120,70 to 20,30 gives x 20, y
			// 30, 100 x 40.
			drag(cv, 120, 70, 20, 30);
			assertArea(20, 30, 100, 40, pop.getSelectedArea());
			((Button) root.lookup("#btnZoomin")).fire();
			((Button) root.lookup("#btnZoomin")).fire();
			// Two zoom-ins leave the area unchanged, because it is kept in image pixels.
			assertArea(20, 30, 100, 40, pop.getSelectedArea());
			drag(cv, 12, 24, 132, 72); // at zoom 1.2
			// At zoom 1.2 the screen points divide to 10,20 and 132 / 1.2 = 110, giving 10,20 with
			// size 100 x 40.
			assertArea(10, 20, 100, 40, pop.getSelectedArea());
			drag(cv, 50, 50, 60, 150); // 8.3 wide: refused, the last area stays
			assertArea(10, 20, 100, 40, pop.getSelectedArea());
			((Button) root.lookup("#btnZoomout")).fire();
			assertArea(10, 20, 100, 40, pop.getSelectedArea());
			// A preset area only 9 pixels wide, under the 10-pixel minimum.
			pop.setOCRdata("p", "q", SwingFXUtils.toFXImage(bi, null), new Rectangle2D(5, 5, 9, 40));
			((Button) root.lookup("#btnConfirm")).fire(); // refused, nothing saved
			return null;
		});
		// targetprogram is untouched by the refusal; closeAlerts then dismisses the message the
		// refused confirm left open.
		Assertions.assertEquals("before", cfg.getString(KEY + "targetprogram"));
		closeAlerts();
	}

	// the crop is the saved area of the window image, whole pixels; none without a window or area
	@Test
	void captureCropsTheSavedArea() throws Exception {
		// Fractions are dropped: 10.7, 20.2, 100.9 and 30.5 give a 100 x 30 crop at (10, 20).
		target(new Rectangle2D(10.7, 20.2, 100.9, 30.5), true);
		Pair<BufferedImage, BufferedImage> bis = OCREngine.capture();
		// The full image matches the 400 x 120 scene.
		Assertions.assertEquals(400, bis.getK().getWidth());
		Assertions.assertEquals(120, bis.getK().getHeight());
		BufferedImage crop = bis.getV();
		Assertions.assertEquals(100, crop.getWidth());
		Assertions.assertEquals(30, crop.getHeight());
		// Every crop pixel must equal the window pixel offset by (10, 20).
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 100; x++)
				Assertions.assertEquals(bis.getK().getRGB(x + 10, y + 20), crop.getRGB(x, y));
		// the outline shown on the screen after a capture stays out of the next one
		BufferedImage again = OCREngine.capture().getV();
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 100; x++)
				Assertions.assertEquals(crop.getRGB(x, y), again.getRGB(x, y), "outline in the crop at " + x + "," + y);

		target(new Rectangle2D(350, 100, 100, 50)); // past the window's edge
		// An area reaching past the 400-pixel width returns the full image but no crop, whereas a
		// missing area, an unknown window or an empty program name returns nothing at all.
		Assertions.assertNull(OCREngine.capture().getV());
		target(null);
		Assertions.assertNull(OCREngine.capture());
		target(new Rectangle2D(0, 0, 50, 50));
		cfg.setString(KEY + "targetprogram", "no such window");
		cfg.setString(KEY + "targetprocess", "nosuchprocess");
		Assertions.assertNull(OCREngine.capture());
		cfg.setString(KEY + "targetprogram", "");
		Assertions.assertNull(OCREngine.capture());
	}

	// B2: each engine reads the patient ID in the area; the context menu previews the crop
	@Test
	void searchReadsTheAreaWithEachEngine() throws Exception {
		// The 170 x 50 area covers the label drawn at (40, 30).
		target(new Rectangle2D(30, 25, 170, 50), true);
		for (String type : new String[] { "tesseract", "easy", "selvas", "selvasLegacy" }) {
			cfg.setString("mView/ocr/type", type);
			// Each engine type must read the ID and also store it as the search patient ID; the
			// type name labels any failure.
			Assertions.assertEquals(PID, OCREngine.doOCR4Search("test"), type);
			Assertions.assertEquals(PID, cfg.getString("mView/search/patientid"));
		}
		Button btn = fx(() -> {
			Button b = new Button("OCR");
			b.relocate(300, 80);
			((Pane) target.getScene().getRoot()).getChildren().add(b);
			OCREngine.setOCRContextMenu(b);
			// Requesting the menu builds it; its first item shows the crop as graphic, 170 wide
			// like the area.
			b.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 100, 100, false, null));
			return b;
		});
		ImageView iv = fx(() -> (ImageView) btn.getContextMenu().getItems().get(0).getGraphic());
		Assertions.assertEquals(170, iv.getImage().getWidth());
		fx(() -> {
			// Hiding the menu leaves no popup open for later tests.
			btn.getContextMenu().hide();
			return null;
		});
	}

	// B3: every engine is reached at its address; selvasLegacy in both API versions
	@Test
	void batchEnginesAnswerAtTheirAddresses() throws Exception {
		String srv = "http://127.0.0.1:18080";
		String[][] urls = { { "tesseract", "local" }, { "easy", srv + "/ocr/common/batched-easyocr-en" },
				{ "selvas", srv + "/ocr/mvcad/batched-selvasocr-file" }, { "selvasLegacy", srv + "/v1/common/ocr/ocr-batch" },
				{ "other", srv + "/v1/common/ocr/ocr-batch" } };
		// Each type, including the unknown "other", must map to its expected address and pass both
		// connection checks, so the OCR services have to be reachable.
		for (String[] u : urls) {
			cfg.setString("bus/ocr/type", u[0]);
			cfg.setString("mView/ocr/type", u[0]);
			Assertions.assertEquals(u[1], OCREngine.getURL4bus());
			Assertions.assertTrue(OCREngine.checkConnection4bus(), u[0]);
			Assertions.assertTrue(OCREngine.checkConnection4search(), u[0]);
		}
		List<BufferedImage> imgs = List.of(ImageIO.read(new File("src/test/resources/ocr/logo_s.png")));
		// With apiversion 0 the text comes back as read; with apiversion 1 it comes back enclosed
		// in brackets.
		cfg.setString("bus/ocr/apiversion", "0");
		Assertions.assertEquals(List.of("ACME CLINIC"), new OCR_SelvasLegacy().doOCRBatched("test", imgs));
		cfg.setString("bus/ocr/apiversion", "1");
		Assertions.assertEquals(List.of("[ACME CLINIC]"), new OCR_SelvasLegacy().doOCRBatched("test", imgs));
		// nothing answers
		String easy = cfg.getString("common/server/OCR/easy/connect");
		// The easy engine is pointed at port 9, where the test expects no answer, and the saved
		// address is put back afterwards.
		cfg.setString("common/server/OCR/easy/connect", "http://127.0.0.1:9");
		Assertions.assertFalse(new OCR_Easy().checkConnection());
		cfg.setString("common/server/OCR/easy/connect", easy);
		// Resets both engine types to tesseract for later runs.
		cfg.setString("bus/ocr/type", "tesseract");
		cfg.setString("mView/ocr/type", "tesseract");
	}
}
