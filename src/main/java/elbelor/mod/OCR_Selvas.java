/*
 * Recognizes text in screen captures by posting images to the OCR server's batched-file endpoint
 * and flattening the JSON "Text" reply into strings. doOCR4Search requires a configured target
 * process, captures the screen through OCREngine.capture, runs the second image of the pair
 * through process, and saves the text as the patient search id. Any failure shows an error box on
 * the JavaFX thread and returns an empty string. doOCRBatched sends a whole list in one request
 * and returns one string per reply element. Every request is built from the same address and path
 * fields.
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

/**
 * OCR using the selvas OCR server
 *
 */
public class OCR_Selvas implements OCR_Base
{

	protected static Logger	log			= LoggerFactory.getLogger( OCR_Selvas.class );

	/**
	 * Read from the configuration once, when the object is built, so a later change to this
	 * setting has no effect on an existing instance.
	 */
	String addressOCR = Config.getInstance().getString("common/server/OCR/selvas/connect");
	String apiOcr = "/ocr/mvcad/batched-selvasocr-file";

	@Override
	public String doOCR4Search(String user_id){
		Config cfg = Config.getInstance();
		String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		if(process == null || process.equals(""))
		{
			// runLater posts the alert to the JavaFX application thread and does not wait for it,
			// so the empty string is returned at once.
			Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));
			return "";
		}

		try
		{
			// Both images must be present: V is the image sent to OCR, and K is only passed on to
			// storeCaptured.
			Pair<BufferedImage, BufferedImage> bis = OCREngine.capture();
			if(bis == null || bis.getK() == null || bis.getV() == null)
			{
				log.warn( "Failed to capture screen for OCR." );
				Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR."));
				return "";
			}

			BufferedImage captured = bis.getV();
			String strRecogText = process(captured);

			if(strRecogText == null || strRecogText.isBlank())
			{
				if(cfg.getBoolean( "mView/ocr/storecapture", false ))
				{
					// A blank result can still be saved for inspection when
					// "mView/ocr/storecapture" is true, under a separate failure tag.
					OCR_Base.storeCaptured("selvasOCR_doOCR4Search_OCRfailed", strRecogText, bis.getK(), captured, null, null);
				}
				log.warn( "Failed to OCR." );
				Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR."));
				return "";
			}

			log.trace( "selvas read text - {}", strRecogText);

			// The recognized text becomes the stored patient search value and is saved to the
			// configuration before it is returned.
			cfg.setString("mView/search/patientid", strRecogText);
			cfg.Save(null);

			if(cfg.getBoolean( "mView/ocr/storecapture", false ))
			{
				OCR_Base.storeCaptured("selvasOCR_doOCR4Search", strRecogText, bis.getK(), captured, null, null);
			}
			return strRecogText;
		}catch (Exception e){
			log.trace("doOCR4Search failed", e);
			Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\n" + e.getLocalizedMessage()));
			return "";
		}
	}

	/**
	 * Sends a single image, so only the first element of the "Text" reply is read, and a missing
	 * or empty "Text" gives an empty string.
	 */
	protected String process(BufferedImage img) throws Exception{

		HttpPostMessenger _iPostOcr = new HttpPostMessenger(addressOCR, apiOcr);

		JsonObject response = JsonUtil.jse2json_array_or_object(
				_iPostOcr.requestPostFiles(
						Arrays.asList(img)));
		log.trace("selvas ocr response : {}", response);

		if (response == null || !response.has("Text"))
		{
			log.warn("selvas ocr failed. response is empty");
			return "";
		}
		JsonArray strings = response.get("Text").getAsJsonArray();
		if (strings.isEmpty())
		{
			log.warn("selvas ocr failed. response is empty");
			return "";
		}

		StringJoiner sj = new StringJoiner("");
		if(strings.isJsonArray())
		{
			JsonElement elmStrings = strings.get(0);
			// When the first element is an array, each piece is trimmed, passed through trimString
			// and appended with no separator, so pieces "AB" and "12" join as "AB12".
			if(elmStrings.isJsonArray())
			{
				JsonArray jsaString = elmStrings.getAsJsonArray();
				for(int n = 0; n < jsaString.size(); n++){
					sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
				}
			}
			else if(elmStrings.isJsonObject())
			{
				JsonObject jsoString = elmStrings.getAsJsonObject();
				sj.add(OCR_Base.trimString(jsoString.toString()));
			}
			else if(elmStrings.isJsonPrimitive())
			{
				// toString returns JSON text, so a string primitive reaches trimString still
				// wrapped in its quotation marks.
				sj.add(OCR_Base.trimString(elmStrings.toString()));
			}
		}
		return sj.toString();
	}

	/**
	 * Returns an empty list when "Text" is missing or empty. Otherwise it adds one entry per reply
	 * element that is an array, object or primitive; a JSON null element adds nothing, so the
	 * result can be shorter than the input list.
	 */
	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list)
	{
		List<String> result = new ArrayList<>();

		HttpPostMessenger _iPostOcr = new HttpPostMessenger(addressOCR, apiOcr);

		JsonObject response = JsonUtil.jse2json_array_or_object(
				_iPostOcr.requestPostFiles(list));
		log.trace("selvas ocr doOCRBatched response : {}", response);

		if (response == null || !response.has("Text"))
		{
			log.warn("selvas ocr doOCRBatched failed. response is empty");
			return result;
		}

		JsonArray strings = response.get("Text").getAsJsonArray();
		if (strings.isEmpty())
		{
			log.warn("selvas ocr doOCRBatched failed. response is empty");
			return result;
		}

		if (strings.isJsonArray())
		{
			for (int m = 0; m < strings.size(); m++)
			{
				JsonElement elmStrings = strings.get(m);
				if (elmStrings.isJsonArray())
				{
					JsonArray jsaString = elmStrings.getAsJsonArray();
					StringJoiner sj = new StringJoiner("");
					for (int n = 0; n < jsaString.size(); n++)
					{
						sj.add(OCR_Base.trimString(jsaString.get(n).getAsString().trim()));
					}
					result.add(sj.toString());
				} else if (elmStrings.isJsonObject())
				{
					JsonObject jsoString = elmStrings.getAsJsonObject();
					result.add(OCR_Base.trimString(jsoString.toString()));
				} else if (elmStrings.isJsonPrimitive())
				{
					result.add(OCR_Base.trimString(elmStrings.toString()));
				}
			}
		}
		return result;
	}

	@Override
	public boolean checkConnection()
	{
		// Probes the same address and path that the OCR requests use.
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(addressOCR, apiOcr);
		return _iPostOcr.checkConnection();
	}

	@Override
	public String geturl() {
		return addressOCR + apiOcr;
	}
}
