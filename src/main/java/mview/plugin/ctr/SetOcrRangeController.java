package mview.plugin.ctr;

/*
 * View /mview/plugin/vw/SetOcrRange.fxml (scene 500x400),
 * fx:controller="mview.plugin.ctr.SetOcrRangeController":
 *   fx:id fxLvRoi : ListView<String> (the ROIs "x,y,w,h", one per sample image)
 *   fx:id fxApnImg : AnchorPane (the sample image is shown in it; drag on it to draw the range)
 *   fx:id fxTfX, fxTfY, fxTfW, fxTfH : TextField (the range in image pixels; Enter applies)
 *   onAction #onApply : Button "Apply" (takes the four fields)
 *   onAction #onClear : Button "Clear" (no range for the selected ROI)
 *   onAction #onOk : Button "OK" (closes the dialog)
 */

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import elbelor.geom.Rc;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that sets, for each auto-crop ROI, the area (x, y, w, h in image pixels) where the
 * size text is read by OCR. An all-zero range means none. Ranges are kept per ROI string in
 * ocr_range.json of the working folder.
 */
public class SetOcrRangeController implements Initializable {
	protected static Logger log = LoggerFactory.getLogger(SetOcrRangeController.class);

	/**
	 * A relative path: the file sits in the working folder and is shared by all instances.
	 */
	private static final File FILE = new File("ocr_range.json");

	@FXML ListView<String> fxLvRoi;
	@FXML AnchorPane fxApnImg;
	@FXML TextField fxTfX;
	@FXML TextField fxTfY;
	@FXML TextField fxTfW;
	@FXML TextField fxTfH;

	/**
	 * Parallel lists: index i of each, and row i of fxLvRoi, is the same ROI.
	 */
	private final List<String> roiList = new ArrayList<String>();
	private final List<BufferedImage> imgList = new ArrayList<BufferedImage>();
	private final List<Rc> ocrRangeList = new ArrayList<Rc>();
	private final ImageView iv = new ImageView();
	private final Rectangle rect = new Rectangle();
	/**
	 * -1 until a row is selected; the handlers return early while it is.
	 */
	private int cur = -1;
	/**
	 * Pane pixels per image pixel, set by fit().
	 */
	private double scale = 1;
	private double ax = 0, ay = 0;// drag anchor, image pixels

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		rect.setFill(Color.TRANSPARENT);
		rect.setStroke(Color.LIME);
		rect.setStrokeWidth(2);
		rect.setMouseTransparent(true);
		fxApnImg.getChildren().addAll(iv, rect);
		fxApnImg.setStyle("-fx-background-color: black;");
		fxLvRoi.getSelectionModel().selectedIndexProperty().addListener((o, oldVal, newVal) -> select(newVal.intValue()));
		fxApnImg.widthProperty().addListener(o -> fit());
		fxApnImg.heightProperty().addListener(o -> fit());
		fxApnImg.setOnMousePressed(e -> {
			if (cur < 0) return;
			ax = toImgX(e.getX());
			ay = toImgY(e.getY());
			// A press alone gives a zero-size range, which setRange stores as all-zero, i.e. none.
			setRange(new Rc(ax, ay, 0, 0));
		});
		fxApnImg.setOnMouseDragged(e -> {
			if (cur < 0) return;
			double x = toImgX(e.getX()), y = toImgY(e.getY());
			// A drag may go in any direction; e.g. anchor (50, 40) dragged to (20, 60) gives 20,
			// 40, 30, 20.
			setRange(new Rc(Math.min(ax, x), Math.min(ay, y), Math.abs(x - ax), Math.abs(y - ay)));
		});
		for (TextField tf : new TextField[] { fxTfX, fxTfY, fxTfW, fxTfH }) tf.setOnAction(e -> onApply(null));
	}

	/** One ROI and a sample image of it; its range starts empty. */
	public void addData(String roi, BufferedImage img) {
		roiList.add(roi);
		imgList.add(img);
		ocrRangeList.add(new Rc(0, 0, 0, 0));
		fxLvRoi.getItems().add(roi);
		// Only the first row is selected here; the selection listener sets cur.
		if (cur < 0) fxLvRoi.getSelectionModel().select(0);
	}

	/** One range per addData, in the same order. */
	public List<Rc> getOcrRangeList() {
		return ocrRangeList;
	}

	/** Fills the empty ranges from the local file. */
	public void read_json() {
		JsonObject jo = load();
		for (int i = 0; i < roiList.size(); i++) {
			Rc rc = ocrRangeList.get(i);
			// Only all-zero ranges are filled, so ranges set in the dialog win over the file. Each
			// entry needs four numbers.
			if (isZero(rc) && jo.has(roiList.get(i))) {
				JsonArray a = jo.getAsJsonArray(roiList.get(i));
				rc.resize(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble());
			}
		}
		if (cur >= 0) show();
	}

	/** Saves the set ranges to the local file, keeping those of other ROIs. */
	public void write_json() {
		// Starting from the file keeps the entries of other ROIs. A cleared range is skipped, so
		// its old entry stays.
		JsonObject jo = load();
		for (int i = 0; i < roiList.size(); i++) {
			Rc rc = ocrRangeList.get(i);
			if (isZero(rc)) continue;
			JsonArray a = new JsonArray();
			a.add(rc.x);
			a.add(rc.y);
			a.add(rc.w);
			a.add(rc.h);
			jo.add(roiList.get(i), a);
		}
		try (Writer w = Files.newBufferedWriter(FILE.toPath(), StandardCharsets.UTF_8)) {
			w.write(jo.toString());
		} catch (Exception e) {
			log.warn("ocr range save failed", e);
		}
	}

	@FXML void onApply(ActionEvent e) {
		if (cur < 0) return;
		try {
			setRange(new Rc(EtcUtil.safeCastDbl(fxTfX.getText()), EtcUtil.safeCastDbl(fxTfY.getText()), EtcUtil.safeCastDbl(fxTfW.getText()), EtcUtil.safeCastDbl(fxTfH.getText())));
		} catch (NumberFormatException ex) {
			show();
		}
	}

	@FXML void onClear(ActionEvent e) {
		if (cur >= 0) setRange(new Rc(0, 0, 0, 0));
	}

	@FXML void onOk(ActionEvent e) {
		((Stage) fxApnImg.getScene().getWindow()).close();
	}

	private static boolean isZero(Rc rc) {
		return rc.x == 0 && rc.y == 0 && rc.w == 0 && rc.h == 0;
	}

	/**
	 * A missing or unreadable file, or one not holding an object, gives an empty object.
	 */
	private JsonObject load() {
		if (FILE.exists()) {
			try (Reader r = Files.newBufferedReader(FILE.toPath(), StandardCharsets.UTF_8)) {
				return JsonParser.parseReader(r).getAsJsonObject();
			} catch (Exception e) {
				log.warn("ocr range load failed", e);
			}
		}
		return new JsonObject();
	}

	private void select(int i) {
		if (i < 0 || i >= imgList.size()) return;
		cur = i;
		iv.setImage(SwingFXUtils.toFXImage(imgList.get(i), null));
		fit();
	}

	/** Fits the image into the pane, top-left, and shows the range. */
	private void fit() {
		if (cur < 0) return;
		BufferedImage bi = imgList.get(cur);
		double pw = fxApnImg.getWidth() > 0 ? fxApnImg.getWidth() : fxApnImg.getPrefWidth();
		double ph = fxApnImg.getHeight() > 0 ? fxApnImg.getHeight() : fxApnImg.getPrefHeight();
		if (pw <= 0 || ph <= 0) return;// not laid out yet; the size listeners fit it later
		// Keeps the aspect ratio; e.g. a 1000x400 image in a 500x400 pane gives min(0.5, 1.0) =
		// 0.5.
		scale = Math.min(pw / bi.getWidth(), ph / bi.getHeight());
		iv.setFitWidth(bi.getWidth() * scale);
		iv.setFitHeight(bi.getHeight() * scale);
		show();
	}

	private double toImgX(double x) {
		// Clamped to the image and rounded, so a drag past the edge stops there.
		return Math.round(Math.max(0, Math.min(imgList.get(cur).getWidth(), x / scale)));
	}

	private double toImgY(double y) {
		return Math.round(Math.max(0, Math.min(imgList.get(cur).getHeight(), y / scale)));
	}

	/** Sets the range of the selected ROI, clipped to its image; an empty one becomes all-zero. */
	private void setRange(Rc r) {
		BufferedImage bi = imgList.get(cur);
		double x = Math.max(0, Math.min(bi.getWidth(), Math.round(r.x)));
		double y = Math.max(0, Math.min(bi.getHeight(), Math.round(r.y)));
		// Capped so the range ends inside the image; e.g. width 640, x 600, w 100 gives w 40.
		double w = Math.max(0, Math.min(bi.getWidth() - x, Math.round(r.w)));
		double h = Math.max(0, Math.min(bi.getHeight() - y, Math.round(r.h)));
		if (w <= 0 || h <= 0) x = y = w = h = 0;// an empty range is no range
		ocrRangeList.get(cur).resize(x, y, w, h);
		show();
	}

	private void show() {
		Rc r = ocrRangeList.get(cur);
		rect.setX(r.x * scale);
		rect.setY(r.y * scale);
		rect.setWidth(r.w * scale);
		rect.setHeight(r.h * scale);
		fxTfX.setText(String.valueOf((int) r.x));
		fxTfY.setText(String.valueOf((int) r.y));
		fxTfW.setText(String.valueOf((int) r.w));
		fxTfH.setText(String.valueOf((int) r.h));
	}
}
