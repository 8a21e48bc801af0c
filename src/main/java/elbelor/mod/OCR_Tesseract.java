/*
 * Reads text from screen images with the Tesseract engine. The search path captures the configured
 * screen area and can optionally crop and enlarge it. It then runs single-line OCR on a binarized
 * copy, and on the original if that yields nothing, and stores the result in Config as the
 * patient-ID search value. The batched path applies the same preprocessing and two-pass OCR to
 * each supplied image in full-page mode and returns one string per image. Failures never throw to
 * the caller: they yield an empty string, and the search path also queues an error alert on the
 * JavaFX thread.
 */
package elbelor.mod;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.img.ImgProc;

import net.sourceforge.tess4j.Tesseract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Tesseract implements OCR_Base {
	protected static Logger log = LoggerFactory.getLogger(OCR_Tesseract.class);
		
	/**
	 * Returns the recognized text, or "" after an alert when the target process is unset, capture
	 * or preprocessing fails, OCR finds nothing, or any exception occurs. Alerts go through
	 * Platform.runLater so they are shown on the JavaFX application thread whichever thread calls
	 * this.
	 */
	@Override
	public String doOCR4Search(String user_id) {
		Config cfg = Config.getInstance();
		String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		if (process == null || process.equals("")) {
			Platform.runLater(() -> {
				MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set.");
			});
			
			return "";
		}
		
		try {

			// The pair's V image is the one recognized; K is only handed on to storeCaptured.
			Pair<BufferedImage, BufferedImage> bis = OCREngine.capture();
			if (bis == null || bis.getK() == null || bis.getV() == null) {
				log.warn("Failed to capture screen for OCR.");
				Platform.runLater(() -> {
					MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR.");
				});
				return "";
			}

			BufferedImage captured = bis.getV();
			BufferedImage preProcessed = null;
			if (Config.getInstance().getBoolean("mView/ocr/preprocess", false)) {
				preProcessed = preProcess(captured);
			} else {
				preProcessed = captured;
			}
			if (preProcessed == null) {
				log.warn("Failed to preprocess for OCR.");
				Platform.runLater(() -> {
					MyFxAlert.showErrBox("OCR Search failed.\nFailed to pre-process for OCR.");
				});
				return "";
			}

			String strRecogText = process4Search(preProcessed, Config.getInstance().getBoolean("mView/ocr/numberonly", false));
			if (Config.getInstance().getBoolean("mView/ocr/numberonly", false)) {
				// The class matches anything that is not a digit or '+', so every other character
				// is dropped; e.g. "ID 12-34" becomes "1234".
				String onlyNum = "[^\\d+]";
				strRecogText = strRecogText.replaceAll(onlyNum, "");
			}
			if (strRecogText == null || strRecogText.isBlank()) {
				// A failed read is still saved for inspection when storecapture is on, together
				// with a binarized copy like the one the first OCR pass saw.
				if (cfg.getBoolean("mView/ocr/storecapture", false)) {
					OCR_Base.storeCaptured("tesseract_doOCR4Search_OCRfailed", strRecogText, bis.getK(), captured, preProcessed, binarizeImage(preProcessed));
				}
				log.warn("Failed to OCR.");
				Platform.runLater(() -> {
					MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR.");
				});
				return "";
			}
			log.trace("tesseract read text - {}", strRecogText);
			// Saving right away persists the recognized value as the patient-ID search key before
			// it is returned.
			cfg.setString("mView/search/patientid", strRecogText);
			cfg.Save(null);

			if (cfg.getBoolean("mView/ocr/storecapture", false)) {
				OCR_Base.storeCaptured("tesseract_doOCR4Search", strRecogText, bis.getK(), captured, preProcessed, binarizeImage(preProcessed));
			}
			return strRecogText;

		} catch (Exception e) {
			log.trace("readPatientIDfromOCR failed", e);
			Platform.runLater(() -> {
				MyFxAlert.showErrBox("OCR Search failed.\n" + e.getLocalizedMessage());
			});
		}
		return "";
	}

	/**
	 * Crops to the text, doubles both sides and pads 50 pixels on every side; e.g. a 120x30 crop
	 * becomes 240x60 and then 340x160. Null or empty input comes back unchanged.
	 */
	private static BufferedImage preProcess(BufferedImage bi) {
		if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
			return bi;
		}
		bi = getTextArea(bi);

		bi = ImgProc.resize(bi, 2*bi.getWidth(), 2*bi.getHeight());
		
		//// 상하좌우에 빈여백 50씩 붙이기
		bi = expandBorder(bi, 50);
		return bi;

	}
	
	/**
	 * Runs single-line OCR first on a binarized copy and, only if that is blank or failed, on the
	 * image as given; exceptions are logged, not thrown. With bNumberOnly, Tesseract may only
	 * output the ten digits. All spaces and newlines are removed, so "12 34\n" yields "1234".
	 */
	private String process4Search(BufferedImage bi, boolean bNumberOnly) {
		if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
			log.warn("OCR_Tesseract doOCR failed. bi is empty");
			return "";
		}
		Tesseract tesseract = initTesseract("eng",OCRTYPE.singleLine);
		if(bNumberOnly) {
			tesseract.setTessVariable("tessedit_char_whitelist", "0123456789");
		}

		String strResult = "";

		// 이진화 된 결과로 먼저 돌려본다.
		try {
			BufferedImage data = binarizeImage(bi);
			if (data != null) {
				strResult = tesseract.doOCR(data);
				log.trace("tesseract binarized result = {}", strResult);
			}
		} catch (Exception e) {
			log.warn("OCR_Tesseract doOCR failed.", e);
		}
		if (strResult == null) {
			strResult = "";
		}

		// 이진화로 결과가 나오지 않았으면 컬러로 돌려본다.
		if (strResult.isBlank() && bi != null) {
			try {
				strResult = tesseract.doOCR(bi);
				log.trace("tesseract result = {}", strResult);
			} catch (Exception e) {
				log.warn("OCR_Tesseract doOCR (binarized) failed.", e);
			}
		}
		if (strResult == null) {
			strResult = "";
		}

		String strTrim = strResult.replace(" ", "");
		strTrim = strTrim.replace("\n", "");
		log.trace("tesseract trimmed result = {}", strTrim);
		return strTrim;
	}
	
	/**
	 * Same two-pass scheme as process4Search, but with automatic page segmentation, no whitelist,
	 * and only newlines removed, so spaces between words survive.
	 */
	private String process4Batched(BufferedImage bi) {
		if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
			log.warn("OCR_Tesseract doOCR failed. bi is empty");
			return "";
		}
		Tesseract tesseract = initTesseract("eng",OCRTYPE.fullAuto);
		String strResult = "";

		// 이진화 된 결과로 먼저 돌려본다.
		try {
			BufferedImage data = binarizeImage(bi);
			if (data != null) {
				strResult = tesseract.doOCR(data);
				log.trace("tesseract binarized result = {}", strResult);
			}
		} catch (Exception e) {
			log.warn("OCR_Tesseract doOCR failed.", e);
		}
		if (strResult == null) {
			strResult = "";
		}

		// 이진화로 결과가 나오지 않았으면 컬러로 돌려본다.
		if (strResult.isBlank() && bi != null) {
			try {
				strResult = tesseract.doOCR(bi);
				log.trace("tesseract result = {}", strResult);
			} catch (Exception e) {
				log.warn("OCR_Tesseract doOCR (binarized) failed.", e);
			}
		}
		if (strResult == null) {
			strResult = "";
		}

		String strTrim = strResult.replace("\n", "");
		log.trace("tesseract trimmed result = {}", strTrim);
		return strTrim;
	}

	/**
	 * Trims a capture to its text by scanning pixel differences. A row or column counts as blank
	 * when the summed absolute difference between neighbouring pixels along it is zero. Non-gray
	 * input is converted first because only band 0 of the raster is read.
	 */
	private static BufferedImage getTextArea(BufferedImage bi) {
		log.trace("getTextArea");

		if (bi == null) {
			log.trace("getTextArea : input image is null.");
			return null;
		}

		if (bi.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
		}

		BufferedImage biResult = null;

		Raster raster = bi.getRaster();
		int width = bi.getWidth();
		int height = bi.getHeight();
		int[] arrColorPrev = new int[1];
		int[] arrColor = new int[1];

		// image top flat area
		int iFlatY = 0;
		// Rows above the first uniform row are cut off; if no row is uniform, nothing is cut here.
		y_loop0: for (int y = 0; y < height; y++) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			if (gradSum == 0) {
				iFlatY = y;
				break y_loop0;
			}
		}

		// top 평탄면 삭제
		biResult = bi.getSubimage(0, iFlatY, width, height - iFlatY);

		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();

		// 텍스트 영역 찾음
		int iTextY = 0;

		// 텍스트 위쪽
		y_loop1: for (int y = 0; y < height; y++) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			// Row 0 is never taken as text, and the crop keeps one blank row above the first busy
			// row; e.g. first busy row 7 gives iTextY 6.
			if (gradSum != 0 && y > 0) {
				iTextY = y - 1;
				break y_loop1;
			}
		}

		// 텍스트 왼쪽
		int iTextX = 0;
		// Same rule applied to columns, using vertical differences between pixels.
		x_loop: for (int x = 0; x < width; x++) {
			int gradSum = 0;
			for (int y = 1; y < height; y++) {
				arrColorPrev = raster.getPixel(x, y - 1, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			if (gradSum != 0 && x > 0) {
				iTextX = x - 1;
				break x_loop;
			}
		}

		// 왼쪽, 위쪽 흰여백 삭제
		biResult = biResult.getSubimage(iTextX, iTextY, width - iTextX, height - iTextY);

		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();

		// 텍스트 아래쪽
		int iTextBottom = height - 1;
		y_loop2: for (int y = height - 1; y >= 0; y--) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x - 1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			// The last row is never taken as text. iTextBottom is used as a height, so y + 2 keeps
			// rows 0 to y + 1, one blank row below the text; e.g. last busy row 30 gives height
			// 32. If no row qualifies, the height stays height - 1.
			if (gradSum != 0 && y < height - 1) {
				iTextBottom = y + 2;
				break y_loop2;
			}
		}

		// 텍스트 오른쪽
		int iTextRight = width - 1;
		x_loop2: for (int x = width - 1; x >= 0; x--) {
			int gradSum = 0;
			for (int y = 1; y < height; y++) {
				arrColorPrev = raster.getPixel(x, y - 1, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);

				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			// Same rule for columns: last busy column 80 gives a width of 82.
			if (gradSum != 0 && x < width - 1) {
				iTextRight = x + 2;
				break x_loop2;
			}
		}

		// 아래쪽, 오른쪽 흰여백 삭제
		biResult = biResult.getSubimage(0, 0, iTextRight, iTextBottom);

		return biResult;
	}

	/**
	 * Builds a fresh engine on each call, with language data from tessdata under the working
	 * directory. Page segmentation mode 7 treats the image as one text line, 8 as one word, and 3
	 * as automatic layout.
	 */
	private Tesseract initTesseract(String strLang, OCRTYPE type) {
		Tesseract tesseract = new Tesseract();
		// The tessdata folder is resolved against the working directory.
		tesseract.setDatapath(System.getProperty("user.dir") + File.separator + "tessdata");
		tesseract.setLanguage(strLang);

		switch (type) {
		case singleLine:
			// PSM_SINGLE_LINE
			tesseract.setPageSegMode(7);
			break;
		case singleWord:
			// PSM_SINGLE_WORD
			tesseract.setPageSegMode(8);
			break;
		default:
			// PSM_AUTO
			tesseract.setPageSegMode(3);
			break;
		}
		// Turns off the system and frequency word dictionaries, so recognition is not pulled
		// toward dictionary words.
		tesseract.setTessVariable("load_system_dawg", "F");
		tesseract.setTessVariable("load_freq_dawg", "F");

		return tesseract;
	}
	
	// 이미지 이진화
	public static BufferedImage binarizeImage(BufferedImage img_param) {
		
		if (img_param == null) {
			return null;
		}

		// Drawing into a TYPE_BYTE_GRAY image reduces colour to gray. Drawing that into a
		// TYPE_BYTE_BINARY image then leaves one bit per pixel, black or white, as decided by
		// Java2D's conversion.
		BufferedImage img_grey = new BufferedImage(img_param.getWidth(), img_param.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D greyGraphics = img_grey.createGraphics();
		greyGraphics.drawImage(img_param, 0, 0, null);
		greyGraphics.dispose();

		BufferedImage image = new BufferedImage(img_grey.getWidth(), img_grey.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D binaryGraphics = image.createGraphics();
		binaryGraphics.drawImage(img_grey, 0, 0, null);
		binaryGraphics.dispose();

		return image;
	}

	// 상하좌우에 빈 여백 붙임
	private static BufferedImage expandBorder(BufferedImage img, int thickness) {
		// The result keeps the input's image type and is thickness larger on every side; e.g.
		// thickness 50 adds 100 to both width and height.
		BufferedImage biResult = new BufferedImage(img.getWidth() + (thickness * 2), img.getHeight() + (thickness * 2), img.getType());

		Graphics graphics = biResult.getGraphics();
		// The whole canvas is first filled with the colour of the input's top-left pixel, then the
		// input is drawn at offset (thickness, thickness).
		graphics.setColor(new Color(img.getRGB(0, 0)));
		graphics.fillRect(0, 0, biResult.getWidth(), biResult.getHeight());

		graphics.drawImage(img, thickness, thickness, null);
		graphics.dispose();

		return biResult;
	}

	/**
	 * Returns exactly one entry per input image, in input order. Any failure for an image,
	 * including an exception, yields "" at its index, so callers can match results by position.
	 */
	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
		List<String> results = new ArrayList<>();
		Config cfg = Config.getInstance();

		for (BufferedImage captured : list) {
			try {
				BufferedImage preProcessed = null;
				if (Config.getInstance().getBoolean("mView/ocr/preprocess", false)) {
					preProcessed = preProcess(captured);
				} else {
					preProcessed = captured;
				}
				if (preProcessed == null) {
					log.warn("Failed to preprocess for OCR.");
					results.add("");
					continue;
				}

				String strRecogText = process4Batched(preProcessed);
				if (strRecogText == null || strRecogText.isBlank()) {
					if (cfg.getBoolean("mView/ocr/storecapture", false)) {
						// No pair is captured on this path, so null goes where the search path
						// passes the pair's K image.
						OCR_Base.storeCaptured("Tesseract_doOCRBatched_OCRfailed", strRecogText, null, captured, preProcessed, binarizeImage(preProcessed));
					}
					log.warn("Failed to OCR.");
					results.add("");
					continue;
				}

				results.add(strRecogText);

			} catch (Exception e) {
				log.trace("doOCRBatched failed", e);
				results.add("");
			}
		}

		return results;
	}

	/**
	 * Tesseract runs in-process, so there is no server to reach; this always reports true and
	 * geturl reports "local".
	 */
	@Override
	public boolean checkConnection() {
		return true;
	}

	@Override
	public String geturl() {
		return "local";
	}

	/**
	 * Selects the page segmentation mode in initTesseract; any value other than singleLine or
	 * singleWord gets automatic segmentation.
	 */
	public enum OCRTYPE {
		// 한줄
		singleLine,
		// 한단어
		singleWord, 
		// 자동
		fullAuto
	}
}
