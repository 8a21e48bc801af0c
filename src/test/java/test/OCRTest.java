package test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import elbelor.cmn.Config;
import elbelor.mod.OCREngine;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("OCR_Easy / OCR_Selvas / OCR_Tesseract / OCR_SelvasLegacy 클래스 테스트")
public class OCRTest {

	// easy and selvas post to the OCR servers' stand-in
	@BeforeAll
	static void standIn() throws Exception {
		StandIn.ensure();
	}
	
	@Test
	@DisplayName("EasyOCR image OCR 함수 테스트")
	void testEasy_doOCRBatched() {
		BufferedImage ocrTestImg = null, ocrTestImg2 = null;
		try {
			System.out.println("Working Directory = " + System.getProperty("user.dir"));
			// Test images under src/test/resources/ocr, relative to the working directory printed
			// above (the project folder). ImageIO.read returns null rather than throwing for a
			// format it cannot read, so a null image can still reach the OCR call.
			ocrTestImg = ImageIO.read(new File("src/test/resources/ocr/logo_s.png"));
			ocrTestImg2 = ImageIO.read(new File("src/test/resources/ocr/mViewLogo.png"));
		} catch (IOException e) {
			// Fails the test when an image cannot be loaded.
			Assertions.assertTrue(false);
		}
		
		// Saves the engine type so it can be put back at the end. "selvasLegacy" is only the
		// fallback when the key is unset, and that value is written back as well.
		String curOcrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
		Config.getInstance().setString("bus/ocr/type", "easy");
		try {
			// The engine is picked from "bus/ocr/type" at call time, so it must be set before this
			// call. Results are checked by index, so the list must keep input order.
			List<String> result = OCREngine.doOCRBatched("dummy_user_id", Arrays.asList(ocrTestImg, ocrTestImg2));
			Assertions.assertFalse(result==null, "result가 null");
			Assertions.assertTrue(result.size() == 2, "result 갯수가 틀림");
			Assertions.assertTrue(result.get(0).equalsIgnoreCase("acme clinic"), "OCR 결과가  'ACME CLINIC'가 아님. : " + result.get(0));
			Assertions.assertTrue(result.get(1).equalsIgnoreCase("mView"), "OCR 결과가  'mView'가 아님. : " + result.get(1));
		} finally {
			// Put back even when an assertion fails, so later tests see the earlier engine.
			Config.getInstance().setString("bus/ocr/type", curOcrType);
		}
	}

	@Test
	@DisplayName("Tesseract image OCR 함수 테스트")
	void testTesseract_doOCRBatched() {
		BufferedImage ocrTestImg = null, ocrTestImg2 = null;
		try {
			System.out.println("Working Directory = " + System.getProperty("user.dir"));
			ocrTestImg = ImageIO.read(new File("src/test/resources/ocr/logo.png"));
			ocrTestImg2 = ImageIO.read(new File("src/test/resources/ocr/mViewLogo.png"));
		} catch (IOException e) {
			Assertions.assertTrue(false);
		}

		String curOcrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
		Config.getInstance().setString("bus/ocr/type", "tesseract");
		try {
			List<String> result = OCREngine.doOCRBatched("dummy_user_id", Arrays.asList(ocrTestImg, ocrTestImg2));
			Assertions.assertFalse(result==null, "result가 null");
			Assertions.assertTrue(result.size() == 2, "result 갯수가 틀림");
			// Tesseract gets a looser check than the other engines: "acme clini" and "View" are the
			// text it is expected to return for logo.png and mViewLogo.png (logo.png cuts the final C at
			// its edge; the light-blue m of mViewLogo.png turns white in OCR_Tesseract's binarization).
			Assertions.assertTrue(result.get(0).equalsIgnoreCase("acme clini"), "OCR 결과가  'ACME CLINI'가 아님. : " + result.get(0));
			Assertions.assertTrue(result.get(1).equalsIgnoreCase("View"), "OCR 결과가  'View'가 아님. : " + result.get(1));
		} finally {
			Config.getInstance().setString("bus/ocr/type", curOcrType);
		}
	}

	@Test
	@DisplayName("Selvas image OCR 함수 테스트")
	void testSelvas_doOCRBatched() {
		BufferedImage ocrTestImg = null, ocrTestImg2 = null;
		try {
			System.out.println("Working Directory = " + System.getProperty("user.dir"));
			ocrTestImg = ImageIO.read(new File("src/test/resources/ocr/logo_s.png"));
			ocrTestImg2 = ImageIO.read(new File("src/test/resources/ocr/mViewLogo.png"));
		} catch (IOException e) {
			Assertions.assertTrue(false);
		}
		
		String curOcrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
		Config.getInstance().setString("bus/ocr/type", "selvas");
		try {
			List<String> result = OCREngine.doOCRBatched("dummy_user_id", Arrays.asList(ocrTestImg, ocrTestImg2));
			Assertions.assertFalse(result==null, "result가 null");
			Assertions.assertTrue(result.size() == 2, "result 갯수가 틀림");
			Assertions.assertTrue(result.get(0).equalsIgnoreCase("acme clinic"), "OCR 결과가  'ACME CLINIC'가 아님. : " + result.get(0));
			Assertions.assertTrue(result.get(1).equalsIgnoreCase("mView"), "OCR 결과가  'mView'가 아님. : " + result.get(1));
		} finally {
			Config.getInstance().setString("bus/ocr/type", curOcrType);
		}
	}
}
