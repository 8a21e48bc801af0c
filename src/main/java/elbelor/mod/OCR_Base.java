/*
 * Defines the contract for OCR engines: single-image search, batched recognition, a connection
 * check and the endpoint URL. It also provides two static helpers the engines share. storeCaptured
 * writes the images of one recognition into an OcrCapture folder and prunes older files there.
 * trimString cleans one recognized string.
 */
package elbelor.mod;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.util.EtcUtil;
import elbelor.util.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR 처리를 위한 Interface
 */
public interface OCR_Base {
    public static Logger log = LoggerFactory.getLogger(OCR_Base.class);

    public String doOCR4Search(String user_id);

    public List<String> doOCRBatched(String user_id, List<BufferedImage> list);

    public boolean checkConnection();

    public String geturl();

    // Save captured image files
    static void storeCaptured(String prefix, String strRecogText,
            BufferedImage source, BufferedImage captured, BufferedImage preProcessed, BufferedImage binarized) {
        try {
            // Files go to an "OcrCapture" subfolder of the cache dir.
            String storedir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + File.separator + "OcrCapture";
            // Each file is named yyyyMMdd_HHmmss_prefix_text_kind, with prefix and recognized text
            // first passed through validFilename. Two stores with the same prefix and text in the
            // same second produce the same names.
            final String curdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            final String pre = SysUtil.validFilename(prefix);
            final String ocr = SysUtil.validFilename(strRecogText);
            File theDir = new File(storedir);
            theDir.mkdirs();

            // The source is stored as JPEG and the other images as PNG; any null image is skipped.
            if (source != null) {
                String storeFile = storedir + File.separator + curdate + "_" + pre + "_" + ocr + "_source.jpg";
                ImgProc.saveImgFile(source, "jpg", storeFile);
            }

            if (captured != null) {
                String storeFile = storedir + File.separator + curdate + "_" + pre + "_" + ocr + "_captured.png";
                ImgProc.saveImgFile(captured, "png", storeFile);
            }

            if (binarized != null) {
                String storeFile = storedir + File.separator + curdate + "_" + pre + "_" + ocr + "_binarized.png";
                ImgProc.saveImgFile(binarized, "png", storeFile);
            }

            // The pre-processed image is kept only when mView/ocr/preprocess is on.
            if (Config.getInstance().getBoolean("mView/ocr/preprocess", false) && preProcessed != null) {
                String storeFile = storedir + File.separator + curdate + "_" + pre + "_" + ocr + "_preprocessed.png";
                ImgProc.saveImgFile(preProcessed, "png", storeFile);
            }

            // Cleanup runs after every store, with 30 passed to EtcUtil for this folder.
            EtcUtil.removeOldDateFiles(storedir + File.separator, 30);
        } catch (Exception e1) {
            // Storage failures are only logged at trace level, so they never break recognition.
            log.trace("doOCR - store capture failed.", e1);
        }
    }

    // remove [, ], ", at the both ends
    static String trimString(String org) {
        // At most one bracket and then one quote are removed per end, in that order. ' ["AB12"] '
        // becomes '["AB12"]', then '"AB12"', then 'AB12'. Quotes outside brackets change the
        // result: '"[x]"' becomes '[x]'. org must be non-null, and an empty string returns empty.
        String result = org.strip();
        if (result.startsWith("[")) {
            result = result.substring(1);
        }
        if (result.endsWith("]")) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.startsWith("\"")) {
            result = result.substring(1);
        }
        if (result.endsWith("\"")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
