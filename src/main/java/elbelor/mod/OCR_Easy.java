/*
 * Implements the OCR engine contract by posting images to an HTTP OCR service and flattening the
 * "Text" array of its JSON reply into strings. doOCR4Search captures the configured area through
 * OCREngine.capture and recognizes the crop with process. It saves the result as the search
 * patient ID in Config, optionally stores the images, and reports errors as alert boxes.
 * doOCRBatched sends a whole list in one request and returns one string per usable reply entry.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Easy implements OCR_Base {
    protected static Logger log = LoggerFactory.getLogger(OCR_Easy.class);
    /**
     * The address is read once, when the instance is created. doOCRBatched, checkConnection and
     * geturl use this copy, while process rereads the setting on every call.
     */
    String addressOCR = Config.getInstance().getString("common/server/OCR/easy/connect");
    String apiOcr = "/ocr/common/batched-easyocr-en";

    @Override
    public String doOCR4Search(String user_id) {
        final Config cfg = Config.getInstance();
        final String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
        // Only the process setting is checked here. A blank program is caught later, when capture
        // returns null and the capture-failed alert is shown.
        if(process == null || process.equals("")) {
            // Alerts go through Platform.runLater so they are shown on the JavaFX application
            // thread, whatever thread runs the search.
            Platform.runLater(() -> MyFxAlert.showErrBox(
                "OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));
            return "";
        }

        // Extract text from capture area
        try {
            Pair<BufferedImage, BufferedImage> bis = OCREngine.capture();
            if (bis == null ||bis.getK() == null || bis.getV() == null) {
                log.warn("Failed to capture screen for OCR.");
                Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR."));
                return "";
            }
            final BufferedImage captured = bis.getV();

            String strRecogText = process(captured);
            if (strRecogText == null || strRecogText.isBlank()) {
                // Failed reads are stored under their own prefix, so they can be told apart from
                // successful ones in the OcrCapture folder.
                if (cfg.getBoolean("mView/ocr/storecapture", false)) {
                    OCR_Base.storeCaptured("easyOCR_doOCR4Search_OCRfailed",
                        strRecogText, bis.getK(), captured, null, null);
                }
                log.warn("Failed to OCR.");
                Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR."));
                return "";
            }

            log.trace("selvas read text - {}", strRecogText);
            // A successful read becomes the saved search patient ID, and Config.Save is called
            // right away.
            cfg.setString("mView/search/patientid", strRecogText);
            cfg.Save(null);

            if (cfg.getBoolean("mView/ocr/storecapture", false)) {
                OCR_Base.storeCaptured("easyOCR_doOCR4Search",
                    strRecogText, bis.getK(), captured, null, null);
            }

            return strRecogText;
        } catch (Exception e) {
            log.trace("doOCR4Search failed", e);
            // Any exception, including an HTTP or JSON failure inside process, ends in an alert
            // and an empty result.
            Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\n" + e.getLocalizedMessage()));
        }
        return "";
    }

    // easy ocr 로 OCR 수행
    protected String process(BufferedImage img) throws Exception {
        final String addressOCR = Config.getInstance().getString("common/server/OCR/easy/connect");

        HttpPostMessenger _iPostOcr = new HttpPostMessenger(addressOCR, apiOcr);

        List<BufferedImage> imgs = Arrays.asList(img);
        JsonObject response = JsonUtil.jse2json_array_or_object(_iPostOcr.requestPostFiles(imgs));
        log.trace("easy ocr response : {}", response);
        // A missing reply, or one without Text, yields an empty string, which doOCR4Search treats
        // as a failed read.
        if (response == null || !response.has("Text")) {
            log.warn("easy ocr failed. response is empty");
            return "";
        }

        /*
        response :
            {"Text":[[["...","...",...]]],
            "Timestamp":"...",
            "ElapsedTime":"..."...}
        */
        JsonArray strings = response.get("Text").getAsJsonArray();
        if (strings.isEmpty()) {
            log.warn("easy ocr failed. response is empty");
            return "";
        }

        final StringJoiner sj = new StringJoiner("");
        if (strings.isJsonArray()) {
            // Only the first Text entry is used, matching the single image sent. Its strings are
            // trimmed and joined without separators, so [["AB","12"]] gives "AB12". An object or
            // primitive entry is serialized and trimmed, so a primitive "AB12" loses its quotes.
            JsonElement elmStrings = strings.get(0);
            if (elmStrings.isJsonArray()) {
                final JsonArray jsaString = elmStrings.getAsJsonArray();
                for (int n=0; n<jsaString.size(); n++) {
                    sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
                }
            } else if (elmStrings.isJsonObject()) {
                JsonObject jsoString = elmStrings.getAsJsonObject();
                sj.add(OCR_Base.trimString(jsoString.toString()));
            } else if (elmStrings.isJsonPrimitive()) {
                sj.add(OCR_Base.trimString(elmStrings.toString()));
            }
        }
        return sj.toString();
    }

    @Override
    public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
        List<String> result = new ArrayList<>();

        // The whole list goes in one request. Nothing is caught here, so transport or JSON
        // exceptions reach the caller.
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(addressOCR, apiOcr);
        JsonObject response = JsonUtil.jse2json_array_or_object(_iPostOcr.requestPostFiles(list));
        log.trace("easy ocr doOCRBatched response : {}", response);
        if (response == null || !response.has("Text")) {
            log.warn("easy ocr doOCRBatched failed. response is empty");
            return result;
        }

        /*
        response :
            {"Text":[
                [["...","...",...]],...,[[...]],
            "Timestamp":"...",
            "ElapsedTime":"..."...}
        */
        final JsonArray strings = response.get("Text").getAsJsonArray();
        // A missing, empty or non-array Text gives an empty list.
        if (strings.isEmpty() || !strings.isJsonArray()) {
            log.warn("easy ocr doOCRBatched failed. response is empty");
            return result;
        }

        // Each Text entry becomes one string, built the same way as in process. JSON null entries
        // match no branch and are skipped, so the result can be shorter than the input list and
        // its positions then stop matching the images.
        for (int m=0; m<strings.size(); m++) {
            JsonElement elmStrings = strings.get(m);
            if (elmStrings.isJsonArray()) {
                final StringJoiner sj = new StringJoiner("");
                final JsonArray jsaString = elmStrings.getAsJsonArray();
                for (int n=0; n<jsaString.size(); n++) {
                    sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
                }
                result.add(sj.toString());
            } else if (elmStrings.isJsonObject()) {
                JsonObject jsoString = elmStrings.getAsJsonObject();
                result.add(OCR_Base.trimString(jsoString.toString()));
            } else if (elmStrings.isJsonPrimitive()) {
                result.add(OCR_Base.trimString(elmStrings.toString()));
            }
        }

        return result;
    }

    @Override
    public boolean checkConnection() {
        // Reachability is checked against the same address and path used for recognition.
        HttpPostMessenger _iPostOcr = new HttpPostMessenger(addressOCR, apiOcr);
        return _iPostOcr.checkConnection();
    }

    @Override
    public String geturl() {
        // The address read at construction, followed directly by the API path.
        return addressOCR + apiOcr;
    }
}
