/*
 * Shows a captured image on a canvas and lets the user drag a red box over it to choose a capture
 * area. Zoom buttons rescale the drawn image, and the box is kept on the same image region. The
 * box corners are stored in canvas coordinates, which are image coordinates times zoomFactor.
 * getSelectedArea converts them back to image coordinates for the size check, the info label and
 * the saved result. setOCRdata must be called before any drawing. Confirm writes the program,
 * process and area to Config and then closes the window.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopCaptureArea extends MyFxSceneController {
	protected static Logger log = LoggerFactory.getLogger(PopCaptureArea.class);

	@FXML private Canvas canvas;
	@FXML private Button btnZoomout;
	@FXML private Button btnZoomin;
	@FXML private Button btnZoomreset;
	@FXML private Label lbInfo;
	@FXML private Button btnConfirm;
	@FXML private Button btnCancel;
	
	/**
	 * Minimum width and height in image pixels, because getSelectedArea divides by zoomFactor; at
	 * zoom 2.0 a drag must span at least 20 canvas pixels.
	 */
	final int MINIMUM_OCR_AREA = 10;
	private Image image;  // Store the loaded image
	private double zoomFactor = 1.0;  // To control zooming
	/**
	 * Canvas coordinates of the press point and the current drag point, in either order;
	 * getSelectedArea and drawRedBox sort them with min and abs.
	 */
	private double startX, startY, endX, endY;
	/**
	 * Last accepted selection in image coordinates; a drag that is too small is reverted to it.
	 */
	private Rectangle2D initRect = new Rectangle2D(0, 0, 0, 0);
	private GraphicsContext gc;
	private String strProgram = "";
	private String strProcess = "";

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		gc = canvas.getGraphicsContext2D();
		
		btnZoomin.setOnAction(e -> {
			// Read before zoomFactor changes, so the area is still divided by the old factor; the
			// corners are then rescaled with the new factor. Example: at zoom 1.0 a corner at 100
			// is image 100, which becomes canvas 110 at zoom 1.1.
			Rectangle2D selectedArea = getSelectedArea();
			zoomFactor += 0.1;
			startX = selectedArea.getMinX() * zoomFactor;
			endX = selectedArea.getMaxX() * zoomFactor;
			startY = selectedArea.getMinY() * zoomFactor;
			endY = selectedArea.getMaxY() * zoomFactor;
			Platform.runLater(() -> { redrawCanvas(image);});
		});
		
		btnZoomout.setOnAction(e -> {
			Rectangle2D selectedArea = getSelectedArea();
			zoomFactor -= 0.1;
			// The clamp keeps the factor at least 0.1, so getSelectedArea never divides by zero or
			// by a negative value.
			zoomFactor = Math.max(zoomFactor, 0.1);
			startX = selectedArea.getMinX() * zoomFactor;
			endX = selectedArea.getMaxX() * zoomFactor;
			startY = selectedArea.getMinY() * zoomFactor;
			endY = selectedArea.getMaxY() * zoomFactor;
			Platform.runLater(() -> { redrawCanvas(image);});
		});
		
		btnZoomreset.setOnAction(e -> {
			Rectangle2D selectedArea = getSelectedArea();
			zoomFactor = 1;
			startX = selectedArea.getMinX() * zoomFactor;
			endX = selectedArea.getMaxX() * zoomFactor;
			startY = selectedArea.getMinY() * zoomFactor;
			endY = selectedArea.getMaxY() * zoomFactor;
			Platform.runLater(() -> { redrawCanvas(image);});
		});
		
		btnConfirm.setOnAction(e -> {
			// A selection too small to save keeps the window open so it can be corrected.
			if (confirm() && getStage() != null)
				getStage().close();
		});
		
		btnCancel.setOnAction(e -> {
			if (getStage() != null)
				getStage().close();
		});

		// A press starts a new zero-size box, which drawRedBox skips until the mouse moves.
		canvas.setOnMousePressed(e -> {
			startX = e.getX();
			startY = e.getY();
			endX = startX;
			endY = startY;
			redrawCanvas(image);
		});
		
		canvas.setOnMouseDragged(e -> {
			endX = e.getX();
			endY = e.getY();
			redrawCanvas(image);  // Redraw the image with the red box
		});
		
		canvas.setOnMouseReleased(e -> {
			Rectangle2D selectedArea = getSelectedArea();
			// A plain click leaves a 0 x 0 area, so it also triggers the error and the revert.
			if (selectedArea.getWidth() < MINIMUM_OCR_AREA || selectedArea.getHeight() < MINIMUM_OCR_AREA) {
				MyFxAlert.showErrBox("Capture area is too small.");
				// initRect is in image coordinates; convert back to canvas coordinates
				startX = (int)(initRect.getMinX() * zoomFactor);
				startY = (int)(initRect.getMinY() * zoomFactor);
				endX = (int)(initRect.getMaxX() * zoomFactor);
				endY = (int)(initRect.getMaxY() * zoomFactor);
				redrawCanvas(image);
			} else {
				initRect = selectedArea;
			}
		});
		
	}

	@Override
	public void afterInit() {
		if (getRoot() != null) {
			Scene scn = getRoot().getScene();
			if (scn != null) {
				// Escape and Enter reuse the button handlers, so keys and clicks follow the same
				// close rules; this is only installed when the root is already in a scene.
				scn.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
					if (e.getCode() == KeyCode.ESCAPE)
						btnCancel.fire();
					if (e.getCode() == KeyCode.ENTER)
						btnConfirm.fire();
				});
			}
		}
	}
	
	/**
	 * Also sizes the canvas to the image at zoom 1.0; the corners are copied from initRect
	 * unscaled, which matches canvas coordinates only while zoomFactor is 1.0.
	 */
	public void setOCRdata(String programStr, String processStr, Image capturedimage, Rectangle2D initRect) {
		strProgram = programStr;
		strProcess = processStr;
		image = capturedimage;
		this.initRect = initRect;
		canvas.setWidth(image.getWidth());
		canvas.setHeight(image.getHeight());
		startX = (int)initRect.getMinX();
		startY = (int)initRect.getMinY();
		endX = (int)initRect.getMaxX();
		endY = (int)initRect.getMaxY();
		redrawCanvas(image);  // Redraw the image with the red box
	}
	
	/**
	 * Repeats the release-time size check on the current box; on success it stores the area in
	 * image coordinates and returns true, so the caller closes the window.
	 */
	private boolean confirm() {
		Rectangle2D selectedArea = getSelectedArea();
		if (selectedArea.getWidth() < MINIMUM_OCR_AREA || selectedArea.getHeight() < MINIMUM_OCR_AREA) {
			MyFxAlert.showErrBox("Capture area is too small.");
			return false;
		} else {
			Config cfg = Config.getInstance();
			cfg.setString("mView/ocr/capture/pid/targetprogram", strProgram);
			cfg.setString("mView/ocr/capture/pid/targetprocess", strProcess);
			cfg.setCapturePidRc(selectedArea);
			cfg.Save(null);
			MyFxAlert.showMsgBoxUntilChecked("Capture area setup complete");
			return true;
		}
	}
	
	private void redrawCanvas(Image image) {
		double w = image.getWidth() * zoomFactor;
		double h = image.getHeight() * zoomFactor;
		
		// The whole canvas is cleared first, so the previous image scale and box do not remain
		// under the new ones.
		gc.clearRect(0.0, 0.0, canvas.getWidth(), canvas.getHeight());
		gc.drawImage(image, 0.0, 0.0, w, h);
		drawRedBox();
		updateImageInfo();
	}

	private void drawRedBox() {
		if (startX == endX && startY == endY)
			return;
		gc.setStroke(Color.RED);
		gc.setLineWidth(2);
		double x = Math.min(startX, endX);
		double y = Math.min(startY, endY);
		double width = Math.abs(startX - endX);
		double height = Math.abs(startY - endY);
		gc.strokeRect(x, y, width, height);
	}
	
	private void updateImageInfo() {
		StringJoiner sj = new StringJoiner("\n");
		sj.add(String.format("Captured image size = %d x %d", (int)image.getWidth(), (int)image.getHeight()));
		sj.add(String.format("Zoom ratio = %.1f", zoomFactor));
		Rectangle2D rect = getSelectedArea();
		sj.add(String.format("Selected area = %d x %d, width = %d, height = %d", 
			(int)rect.getMinX(), (int)rect.getMinY(), 
			(int)rect.getWidth(), (int)rect.getHeight()
		));
		lbInfo.setText(sj.toString());
	}
	
	/**
	 * Example: start (50,40), end (10,20) at zoom 2.0 give x 5, y 10, width 20, height 10.
	 */
	public Rectangle2D getSelectedArea() {
		double x = Math.min(startX, endX) / zoomFactor;
		double y = Math.min(startY, endY) / zoomFactor;
		double width = Math.abs(startX - endX) / zoomFactor;
		double height = Math.abs(startY - endY) / zoomFactor;
		return new Rectangle2D(x, y, width, height);
	}
	
}
