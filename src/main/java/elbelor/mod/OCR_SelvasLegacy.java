/*
 * Provides the same OCR operations against the AI server's OCR API, which has two protocol
 * versions chosen by "bus/ocr/apiversion". With version "0", gray images go out as a plain
 * "imgData" array and plain strings come back under "result". With any other value,
 * SelvyOcrV1.request builds a structured request and SelvyOcrV1.response flattens the nested
 * "results" into one string per image. doOCR4Search captures the screen, sends it as a one-image
 * batch through doOCRBatched, and saves the text as the patient search id.
 * SelvyOcrV1.checkResponse reads the same v1 reply shape and draws the recognized word and
 * character boxes onto the source images.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.img.ImgProc;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_SelvasLegacy implements OCR_Base
{

	protected static Logger	log		= LoggerFactory.getLogger(		OCR_SelvasLegacy.class );
	
	/**
	 * Uses the AI server address key rather than the dedicated OCR server key; geturl,
	 * checkConnection and both request paths are built from it.
	 */
	String	addressOCR		= Config.getInstance().getString( "common/server/AI/connect" );
	/**
	 * Defaults to "1". Only the exact string "0" selects the v0 endpoint, so any other value, such
	 * as "2", falls through to v1.
	 */
	String  ocrapiVersion   = Config.getInstance().getString("bus/ocr/apiversion", "1");

	static String	apiOcrV0 = "/ocr/batchedSelvyocr";
	static String   apiOcrV1 = "/v1/common/ocr/ocr-batch";

	/**
	 * Builds requests for the v1 endpoint and reads its replies, which hold one "results" entry
	 * per image, in image order.
	 */
	static class SelvyOcrV1
	{
		static JsonObject request(String user_id, List<BufferedImage> list)
		{
			// These asserts run only when the JVM has assertions enabled; otherwise user_id goes
			// into the request unchecked.
			assert(user_id != null);
			assert(!user_id.isBlank());
			JsonObject jsoRequest = new JsonObject();
			jsoRequest.addProperty("user_id", user_id);
			
			String client_version = Config.getInstance().getVersion();
			jsoRequest.addProperty("client_version", client_version);
			

			int image_count = list.size();
			jsoRequest.addProperty("image_count", image_count);

			JsonArray jsaImageList = new JsonArray();
			jsoRequest.add("image_list", jsaImageList);
			for(int n = 0 ; n < list.size(); n++)
			{
				BufferedImage bi = list.get(n);
				
				//Convert to gray image
				bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
				
				String bistr = ImgProc.bi2str(bi);

				JsonObject jsoImageItem = new JsonObject();
				
				jsoImageItem.addProperty("check_character", false);
				// The index equals the image's position in the list, and the reply parsers expect
				// the entries in that same order.
				jsoImageItem.addProperty("index", n);
				jsoImageItem.addProperty("columns", bi.getHeight() );
				jsoImageItem.addProperty("rows", bi.getWidth() );
				
				jsoImageItem.addProperty("image_type", "ConvertToGray");

				
				
				jsoImageItem.addProperty("image_data" , bistr);

				jsaImageList.add(jsoImageItem);
			}
			return jsoRequest;
		}

		/**
		 * Draws on the images in place. The n-th reply entry is drawn on list.get(n), so the list
		 * must be the same one, in the same order, that was sent. Entries without a non-empty
		 * "results" array are skipped. Each rectangle spans from x0,y0 to x1,y1; for example,
		 * x0=10 and x1=40 give a width of 30.
		 */
		static void checkResponse(List<BufferedImage> list, JsonObject jsoResponse)
		{
			if(jsoResponse == null || !jsoResponse.has("results"))
			{
				OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response is null");
				return;
			}

			JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
			for(int n = 0; n < jsaResultList.size(); n++)
			{
				JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
				if (jsoResultOne == null || !jsoResultOne.has("results"))
				{
					// ignore result (unrecognized by selvas)
					OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response(index:{}) is null", n);
					continue;
				}

				JsonElement jseResult = jsoResultOne.get("results");

				// Skips a "results" value that is not an array, or an empty array, so that no
				// Graphics is opened for an image with nothing to draw.
				if(!jseResult.isJsonArray() || jsoResultOne.get("results").getAsJsonArray().isJsonNull() || jsoResultOne.get("results").getAsJsonArray().size() == 0)
				{
					OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response(index:{}) has no results", n);
					continue;
				}

				if(jsoResultOne.has("index"))
				{
					// Checked only with assertions enabled; otherwise a mismatched index is
					// ignored and the position n is used.
					assert(n == jsoResultOne.get("index").getAsInt());
				}

				BufferedImage bi = list.get(n);
				// getGraphics draws straight into the image's pixels. This graphics context is
				// disposed once the image's results are done, at the end of the loop body.
				Graphics2D g = (Graphics2D)bi.getGraphics();

				JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
				
				StringBuilder sb = new StringBuilder();

				for (int m = 0; m < jsaResultValue.size(); m++) {
					JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();

					if (jsoOcrOne.has("ocr_index")) 
					{
						assert(m == jsoOcrOne.get("ocr_index").getAsInt());
					}

					if (jsoOcrOne.has("result"))
					{
						JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
						if(jsoOcrResult.has("txt"))
						{
							String strOcrResult = jsoOcrResult.get("txt").getAsString();
							sb.append("[" + strOcrResult + "]");

							//draw ocr result box
							if(jsoOcrResult.has("x0") && jsoOcrResult.has("y0") && jsoOcrResult.has("x1") && jsoOcrResult.has("y1") )
							{
								int x0 = jsoOcrResult.get("x0").getAsInt();
								int y0 = jsoOcrResult.get("y0").getAsInt();
								int x1 = jsoOcrResult.get("x1").getAsInt();
								int y1 = jsoOcrResult.get("y1").getAsInt();
								g.setStroke(new BasicStroke(0.1f));
								// An alpha of 80 out of 255 makes the boxes translucent: green
								// marks whole text results and red marks single characters.
								g.setColor(new Color(0,255,0,80));
								g.drawRect(x0, y0, x1-x0, y1-y0);
								OCR_Tesseract.log.trace("Total text : {}, area : l{},t{} r{},b{}", strOcrResult, x0, y0, x1, y1);
							}
						}

						//draw character area box
						if( jsoOcrResult.has("char") )
						{
							JsonArray jsaChars = jsoOcrResult.get("char").getAsJsonArray();
							for(int i = 0; i < jsaChars.size(); i++)
							{
								JsonObject jsoChar = jsaChars.get(i).getAsJsonObject();

								if (jsoChar.has("result")) 
								{
									JsonObject jsoCharResult = jsoChar.get("result").getAsJsonObject();

									if (jsoCharResult.has("x0") && jsoCharResult.has("y0") && jsoCharResult.has("x1") && jsoCharResult.has("y1")) 
									{
										int x0 = jsoCharResult.get("x0").getAsInt();
										int y0 = jsoCharResult.get("y0").getAsInt();
										int x1 = jsoCharResult.get("x1").getAsInt();
										int y1 = jsoCharResult.get("y1").getAsInt();
										g.setStroke(new BasicStroke(0.1f));
										g.setColor(new Color(255,0,0,80));
										g.drawRect(x0, y0, x1-x0, y1-y0);
										String strChar = "";
										if (jsoCharResult.has("txt"))
											strChar =  jsoCharResult.get("txt").getAsString();
										OCR_Tesseract.log.trace("text : {}, area : l{},t{} r{},b{}", strChar, x0, y0, x1, y1);
									}
								}
							}
						}
					}
				}
				g.dispose();
			}
		}

		/**
		 * Returns exactly one string per reply entry, with "" for an entry that lacks usable
		 * results, so positions stay aligned with the input images. Each "txt" is wrapped in
		 * brackets and appended, so texts "AB" and "12" give "[AB][12]".
		 */
		static List<String> response(JsonObject jsoResponse)
		{
			List<String> result = new ArrayList<>();
			if(jsoResponse == null || !jsoResponse.has("results"))
			{
				return result;
			}
			JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
			for(int n = 0; n < jsaResultList.size(); n++)
			{
				JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
				if (jsoResultOne == null || !jsoResultOne.has("results"))
				{
					// ignore result (unrecognized by selvas)
					result.add("");
					continue;
				}

				JsonElement jseResult = jsoResultOne.get("results");
				
				// Same skip rules as in checkResponse, but here an empty string is added so the
				// position is kept.
				if(!jseResult.isJsonArray() || jsoResultOne.get("results").getAsJsonArray().isJsonNull() || jsoResultOne.get("results").getAsJsonArray().size() == 0)
				{
					result.add("");
					continue;
				}

				if(jsoResultOne.has("index"))
				{
					assert(n == jsoResultOne.get("index").getAsInt());
				}
				
				JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
				
				StringBuilder sb = new StringBuilder();

				for (int m = 0; m < jsaResultValue.size(); m++) {
					JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();

					if (jsoOcrOne.has("ocr_index")) 
					{
						assert(m == jsoOcrOne.get("ocr_index").getAsInt());
					}

					if (jsoOcrOne.has("result"))
					{
						JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
						if(jsoOcrResult.has("txt"))
						{
							String strOcrResult = jsoOcrResult.get("txt").getAsString();
							sb.append("[" + strOcrResult + "]");
						}
					}
				}
				result.add(sb.toString());
			}
			// Holds by construction, since every loop pass adds exactly one entry.
			assert(jsaResultList.size() == result.size());
			return result;
		}
	}

	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list)
	{
		// compareTo returning 0 means an exact match with "0".
		if(ocrapiVersion.compareTo("0") == 0)
			return getStrByBatchedSelvyOcr_v0(list, addressOCR);
		else
			return getStrByBatchedSelvyOcr_v1(user_id, list, addressOCR);
	}
	
	/**
	 * Static method that takes the address as a parameter, so it does not depend on this
	 * instance's fields.
	 */
	protected static List<String> getStrByBatchedSelvyOcr_v0(List<BufferedImage> list, String address)
	{
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(address, apiOcrV0 );
		
		JsonArray base64List = new JsonArray();
		for(int i=0; i<list.size(); i++){
			BufferedImage bi = list.get(i);
			
			//Convert to gray image
			bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
			
			base64List.add(ImgProc.bi2str(bi));
		}
		JsonObject jsoRequest = new JsonObject();
		jsoRequest.add("imgData", base64List);
		
		JsonObject jsoResponse = JsonUtil.jse2json_array_or_object(_iPostOcr.requestPost(jsoRequest));
		log.trace("batchedSelvyocr response : {}", jsoResponse);
		
		List<String> result = new ArrayList<>();
		// A null reply gives an empty list. A non-null reply must contain "result" as an array of
		// strings, one per image.
		if(jsoResponse == null)
			return result;
		
		JsonArray jsaResult = jsoResponse.get("result").getAsJsonArray();
		for(int i=0; i<jsaResult.size(); i++){
			result.add(jsaResult.get(i).getAsString());
		}
		return result;
	}

	/**
	 * A null or malformed reply reaches SelvyOcrV1.response, which returns an empty list when
	 * "results" is missing.
	 */
	protected static List<String> getStrByBatchedSelvyOcr_v1(String user_id, List<BufferedImage> list, String address)
	{
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(address, apiOcrV1);
		
		JsonObject jsoRequest = SelvyOcrV1.request(user_id, list);
		
		JsonObject jsoResponse = JsonUtil.jse2json_array_or_object(_iPostOcr.requestPost(jsoRequest));
		
		return SelvyOcrV1.response(jsoResponse);
	}

	@Override
	public String doOCR4Search(String user_id){
		Config cfg = Config.getInstance();
		String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		if(process == null || process.equals(""))
		{
			Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));
			return "";
		}

		try
		{
			Pair<BufferedImage, BufferedImage> bis = OCREngine.capture();
			if(bis == null || bis.getK() == null || bis.getV() == null)
			{
				log.warn( "Failed to capture screen for OCR." );
				Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR."));
				return "";
			}

			BufferedImage captured = bis.getV();

			// Starts empty so that trimString gets "" when the batch returns nothing.
			String strRecogText = "";
			List<String> resultOCRs = doOCRBatched(user_id, Arrays.asList(captured));
			if(resultOCRs != null && !resultOCRs.isEmpty() ){
				strRecogText = resultOCRs.get(0);
			}

			// With v1 the text still has its bracketed pieces here; trimString is applied to the
			// joined string as a whole.
			strRecogText = OCR_Base.trimString(strRecogText);

			if(strRecogText == null || strRecogText.isBlank())
			{
				if(cfg.getBoolean( "mView/ocr/storecapture", false ))
				{
					OCR_Base.storeCaptured("selvasLegacy_doOCR4Search_OCRfailed", strRecogText, bis.getK(), captured, null, null);
				}
				log.warn( "Failed to OCR." );
				Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR."));
				return "";
			}

			log.trace( "selvas read text - {}", strRecogText);

			// Only non-blank text reaches this point, where it replaces the stored patient search
			// value and the configuration is saved.
			cfg.setString("mView/search/patientid", strRecogText);
			cfg.Save(null);

			if(cfg.getBoolean( "mView/ocr/storecapture", false ))
			{
				OCR_Base.storeCaptured("selvasLegacy_doOCR4Search", strRecogText, bis.getK(), captured, null, null);
			}
			return strRecogText;
		}catch (Exception e){
			// This catch also covers errors thrown by doOCRBatched, such as a missing "result"
			// field in a v0 reply.
			log.trace("doOCR4Search failed", e);
			Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\n" + e.getLocalizedMessage()));
			return "";
		}
	}

	@Override
	public boolean checkConnection()
	{
		// Probes the endpoint of the configured version, using the same "0" rule as doOCRBatched.
		if(ocrapiVersion.compareTo("0") == 0) {
			HttpPostMessenger _iPostOcr = new HttpPostMessenger(addressOCR, apiOcrV0);
			return _iPostOcr.checkConnection();
		}
		else {
			HttpPostMessenger _iPostOcr = new HttpPostMessenger(addressOCR, apiOcrV1);
			return _iPostOcr.checkConnection();
	}
	}

	@Override
	public String geturl() {
		// Must stay in step with the version choice in doOCRBatched so that the reported URL is
		// the one actually called.
		if(ocrapiVersion.compareTo("0") == 0) 
			return addressOCR + apiOcrV0;
		else 
			return addressOCR + apiOcrV1;
	}
}
