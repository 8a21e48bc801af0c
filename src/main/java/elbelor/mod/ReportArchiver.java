/*
 * Saves, lists, fetches, deletes and checks study reports on a report server through one HTTP POST
 * messenger, in a v1 form and an older legacy form, with general-report twins of the v1 calls.
 * Each request method first points the shared messenger at an endpoint with setUrlSub, then posts
 * a JSON body that carries the session id given to the constructor. It then turns the reply into
 * LoadedReport objects, a Pair or a string. The static *_imp converters flatten one reply object
 * into a string map for LoadedReport. The list methods sort that map's created values in
 * descending string order, with blanks last.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.rpt.LoadedReport;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportArchiver {
	
	protected static Logger log = LoggerFactory.getLogger(ReportArchiver.class);

	/**
	 * The single messenger every request goes through; its sub path is overwritten before each
	 * post, so a request goes to whatever path was set just before it.
	 */
	private HttpPostMessenger _iPostReport = null;
	/**
	 * Sent as the sessionId field in every request body this class builds.
	 */
	private String _strSessionId = "";
	
	private void initPostMessenger(String strUrlMain, String strUrlSub) {
		String strUrlLeft5 = strUrlMain.substring(0, 5);
		strUrlLeft5 = strUrlLeft5.toLowerCase();
		log.trace("strUrlMain: {}", strUrlMain);
		if ( strUrlLeft5.equals("http:") == true ) 
			// http
			_iPostReport = new HttpPostMessenger(strUrlMain, strUrlSub);
		else if ( strUrlLeft5.equals("https") == true )
			// https
			_iPostReport = new HttpPostMessenger(strUrlMain, strUrlSub);
	
		// Check login server status
		ServerChecker.checkLoginServerAlive();
	}
	
	/**
	 * The session id is stored before initPostMessenger runs, so it is in place before any request
	 * can be made.
	 */
	public ReportArchiver(String strSessionId) {		
		_strSessionId = strSessionId;
		
		Config c = Config.getInstance();
		// The configured connect value, or the built-in default when the key is absent, goes
		// through convertUrl before it is used as the base URL.
		String strUrl = c.convertUrl(c.getString("common/server/Login_Report/connect", "http://192.168.0.202:7393"));
		initPostMessenger(strUrl, "");
	}
	
	/**
	 * Returns null without sending anything when either argument is null or empty. The report text
	 * is sent as a string property, so any JSON in it arrives as one escaped string, not as a
	 * nested object.
	 */
	public JsonObject uploadReport_legacy(String strStdInstUid, String strJsonReport) {
		
		if ( strStdInstUid==null || strStdInstUid.isEmpty() == true ) {
			log.trace("uploadReport failed. : Study Instaince UID is null or empty");
			return null;
		}
		if ( strJsonReport==null || strJsonReport.isEmpty() == true ) {
			log.trace("uploadReport failed. : Report data is null or empty");
			return null;
		}
		
		_iPostReport.setUrlSub("/add");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		// This legacy body uses the key StudyInstanceUID, while the v1 save bodies use
		// studyInstanceUID; JSON keys are case-sensitive.
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("ReportData", strJsonReport);
		
		return JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
	}
	
	/**
	 * save report to server
	 */
	public JsonObject uploadReport(String strStdInstUid, JsonObject jsoJsonReport, String certSignature, String certPem) {
		
		if ( strStdInstUid==null || strStdInstUid.isEmpty() == true ) {
			log.trace("uploadReport failed. : Study Instaince UID is null or empty");
			return null;
		}
		// Because the parameter is already typed JsonObject, only null is turned away here; an
		// empty object is still sent.
		if ( jsoJsonReport==null || jsoJsonReport.isJsonObject() == false ) {
			log.trace("uploadReport failed. : Report data is null or empty");
			return null;
		}
		
		_iPostReport.setUrlSub("/v1/report/save-report");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("studyInstanceUID", strStdInstUid);
		jsonReq.add("report", jsoJsonReport);
		
		// Gson's addProperty stores a null String as JSON null, so missing certificate values are
		// still sent, as nulls under report_certification.
		JsonObject jsonCerti = new JsonObject();
		jsonCerti.addProperty("certSignature", certSignature);
		jsonCerti.addProperty("certPem", certPem);
		jsonReq.add("report_certification", jsonCerti);
		
		return JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
	}


	/**
	 * save general report to server
	 */
	public JsonObject uploadGeneralReport(String strStdInstUid, JsonObject jsoJsonReport, String certSignature, String certPem) {
		
		if ( strStdInstUid==null || strStdInstUid.isEmpty() == true ) {
			log.trace("uploadGeneralReport failed. : Study Instaince UID is null or empty");
			return null;
		}
		// As in uploadReport, only a null report is rejected here; any JsonObject, even an empty
		// one, passes.
		if ( jsoJsonReport==null || jsoJsonReport.isJsonObject() == false ) {
			log.trace("uploadGeneralReport failed. : Report data is null or empty");
			return null;
		}
		
		_iPostReport.setUrlSub("/v1/general-report/save-report");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("studyInstanceUID", strStdInstUid);
		jsonReq.add("report", jsoJsonReport);
		
		JsonObject jsonCerti = new JsonObject();
		jsonCerti.addProperty("certSignature", certSignature);
		jsonCerti.addProperty("certPem", certPem);
		jsonReq.add("report_certification", jsonCerti);
		
		return JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
	}

	/**
	 * Convert http message to java object
	 */
	private static LoadedReport downloadReportAsString_imp(JsonObject jsonResp) {
		if ( jsonResp == null )
			return null;
		
		JsonElement jeReport = jsonResp.get("ReportData");
		JsonElement jeWriter = jsonResp.get("user");
		
		if ( jeReport == null )
			return null;
		
		// getAsString throws if user or ReportData is a JSON object or an array that does not hold
		// exactly one element.
		String strWriter = jeWriter==null?"":jeWriter.getAsString();
		String strReportData = jeReport==null?"":jeReport.getAsString();
		
		HashMap<String, String> mapUserReport = new HashMap<>();
		mapUserReport.put("version","legacy");
		mapUserReport.put("writer", strWriter);
		mapUserReport.put("ReportData", strReportData);
		mapUserReport.put("status", "load saved");

		// Unlike the v1 converters, a server created value is stored as received, without
		// jsondatestr2str.
		if ( jsonResp.has("created")==true ) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", strDate);
		}
		else {
			// Fall back to the report's own date
			JsonObject jsonobject;
			// Any failure falls to the catch and leaves created as "": ReportData that is not
			// JSON, JSON that is not an object (the cast throws), or a missing reportDate (get
			// returns null and the next call throws).
			try {
				jsonobject = (JsonObject) JsonParser.parseString(strReportData);
				String reportDate = jsonobject.get("reportDate").getAsString();
				
				mapUserReport.put("created", reportDate);	
			} catch (Exception e) {
				mapUserReport.put("created", "");
			}	
		}
		
		// Certificate values sit at the top level of a legacy reply, and an absent one is stored
		// as "".
		if ( jsonResp.has("certSignature")==true ) {
			String certSignature = jsonResp.get("certSignature").getAsString();
			mapUserReport.put("certSignature", certSignature);	
		}
		else {
			mapUserReport.put("certSignature", "");	
		}

		if ( jsonResp.has("certPem")==true ) {
			String certPem = jsonResp.get("certPem").getAsString();
			mapUserReport.put("certPem", certPem);	
		}
		else {
			mapUserReport.put("certPem", "");	
		}

		return new LoadedReport(mapUserReport);
	}
	
	/**
	 * Needs reply.report to be a JSON object and returns null otherwise; a missing or non-object
	 * report_data still yields a report with an empty writer. reportDate and patient.studyDate are
	 * rewritten in place through jsondatestr2str. Gson's getAsJsonObject hands back the same
	 * object, so the passed-in reply is changed too.
	 */
	private static LoadedReport downloadReport_v1_imp(JsonObject jsonResp) {
		if ( jsonResp == null )
			return null;
		
		JsonObject joReport = null;
		JsonElement jeWriter = null;
		if ( jsonResp.has("report")==true && jsonResp.get("report").isJsonObject() ) {
			joReport = jsonResp.get("report").getAsJsonObject();
			if ( joReport.has("report_data")==true && joReport.get("report_data").isJsonObject() ) {
				JsonObject joReportData = joReport.get("report_data").getAsJsonObject();
				if ( joReportData.has("writer")==true ) {
					jeWriter = joReportData.get("writer");
				}
				if (joReportData.has("reportDate")) {
					String strDate = joReportData.get("reportDate").getAsString();
					joReportData.addProperty("reportDate", JsonUtil.jsondatestr2str(strDate));
					joReport.add("report_data", joReportData);
					log.trace("reportDate = {}",joReportData.get("reportDate").getAsString());
				}
				// getAsJsonObject throws if patient is present but is not a JSON object, so a
				// reply shaped that way aborts the conversion.
				if (joReportData.has("patient") && joReportData.get("patient").getAsJsonObject().has("studyDate")) {
					JsonObject joPatient = joReportData.get("patient").getAsJsonObject();
					String strDate = joPatient.get("studyDate").getAsString();
					joPatient.addProperty("studyDate", JsonUtil.jsondatestr2str(strDate));
					joReportData.add("patient", joPatient);
					joReport.add("report_data", joReportData);
					log.trace("studyDate = {}",joPatient.get("studyDate").getAsString());
				}
			}
		}
		if ( joReport==null )
			return null;
		
		String strWriter = jeWriter==null?"":jeWriter.getAsString();

		HashMap<String, String> mapUserReport = new HashMap<>();
		mapUserReport.put("version","v1");
		mapUserReport.put("writer", strWriter);
		// Stores the whole report object, report_data included and with its rewritten dates, as
		// JSON text, not only report_data.
		mapUserReport.put("ReportData", joReport.toString());
		mapUserReport.put("status", "load saved");
		
		// Defaults are written first so every v1 map has created, certSignature and certPem keys,
		// even when the reply lacks them.
		mapUserReport.put("created", "");
		if ( jsonResp.has("created")==true ) {
			String strDate = jsonResp.get("created").getAsString();
			// Convert UTC date string to local date string.
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}
		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");
		if ( jsonResp.has("report_certification")==true ) {
			// Certificates come from a nested report_certification object here, not the top level
			// as in the legacy reply; getAsJsonObject throws if that member is not an object.
			JsonObject jsoCerti = jsonResp.get("report_certification").getAsJsonObject();
			if ( jsoCerti.has("certSignature")==true ) {
				String certSignature = jsoCerti.get("certSignature").getAsString();
				mapUserReport.put("certSignature", certSignature);
			}
			if ( jsoCerti.has("certPem")==true ) {
				String certPem = jsoCerti.get("certPem").getAsString();
				mapUserReport.put("certPem", certPem);
			}
		}
		
		return new LoadedReport(mapUserReport);
	}
	
	/**
	 * Converts an already-received general-report object with no network call; a null argument
	 * gives null.
	 */
	public static LoadedReport convertGeneralReport(JsonObject jsonObj) {
		return downloadGeneralReport_v1_imp(jsonObj);
	}
	
	/**
	 * Same flattening as downloadReport_v1_imp, plus a fromIView entry stored as the string "true"
	 * or "false". It is "false" when report_data has no fromIView; getAsBoolean reads a JSON
	 * boolean, or a string such as "true".
	 */
	private static LoadedReport downloadGeneralReport_v1_imp(JsonObject jsonResp) {
		if ( jsonResp == null )
			return null;

		JsonObject joReport = null;
		JsonElement jeWriter = null;
		JsonElement jeFromIView = null;
		if ( jsonResp.has("report")==true && jsonResp.get("report").isJsonObject() ) {
			joReport = jsonResp.get("report").getAsJsonObject();
			if ( joReport.has("report_data")==true && joReport.get("report_data").isJsonObject() ) {
				JsonObject joReportData = joReport.get("report_data").getAsJsonObject();

				if ( joReportData.has("writer")==true ) {
					jeWriter = joReportData.get("writer");
				}
				if ( joReportData.has("fromIView")==true ) {
					jeFromIView = joReportData.get("fromIView");
				}
				if (joReportData.has("reportDate")) {
					String strDate = joReportData.get("reportDate").getAsString();
					joReportData.addProperty("reportDate", JsonUtil.jsondatestr2str(strDate));
					joReport.add("report_data", joReportData);
					log.trace("reportDate = {}",joReportData.get("reportDate").getAsString());
				}
				if (joReportData.has("patient") && joReportData.get("patient").getAsJsonObject().has("studyDate")) {
					JsonObject joPatient = joReportData.get("patient").getAsJsonObject();
					String strDate = joPatient.get("studyDate").getAsString();
					joPatient.addProperty("studyDate", JsonUtil.jsondatestr2str(strDate));
					joReportData.add("patient", joPatient);
					joReport.add("report_data", joReportData);
					log.trace("studyDate = {}",joPatient.get("studyDate").getAsString());
				}
			}
		}
		if ( joReport==null )
			return null;

		String strWriter = jeWriter==null?"":jeWriter.getAsString();
		boolean bFromIView = jeFromIView==null?false:jeFromIView.getAsBoolean();

		HashMap<String, String> mapUserReport = new HashMap<>();
		mapUserReport.put("version","v1");
		mapUserReport.put("writer", strWriter);
		mapUserReport.put("fromIView", bFromIView?"true":"false");
		mapUserReport.put("ReportData", joReport.toString());
		mapUserReport.put("status", "load saved");

		mapUserReport.put("created", "");
		if ( jsonResp.has("created")==true ) {
			String strDate = jsonResp.get("created").getAsString();
			// Convert UTC date string to local date string.
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}
		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");
		if ( jsonResp.has("report_certification")==true ) {
			JsonObject jsoCerti = jsonResp.get("report_certification").getAsJsonObject();
			if ( jsoCerti.has("certSignature")==true ) {
				String certSignature = jsoCerti.get("certSignature").getAsString();
				mapUserReport.put("certSignature", certSignature);
			}
			if ( jsoCerti.has("certPem")==true ) {
				String certPem = jsoCerti.get("certPem").getAsString();
				mapUserReport.put("certPem", certPem);
			}
		}

		return new LoadedReport(mapUserReport);
	}

	
	/**
	 * Parses an already-received v1 report object with no request; null in gives null out.
	 */
	public static LoadedReport convertReport(JsonObject jsonObj) {
		if ( jsonObj == null )
			return null;
		
		return downloadReport_v1_imp(jsonObj);
	}
	
	/**
	 * Issues two requests, v1 load-reports and then legacy get, so the messenger ends pointed at
	 * /get. Either reply may be null and is then skipped, so the result is an empty list, never
	 * null, when both fail. The v1 entries are added before the legacy ones.
	 */
	public List<LoadedReport> downloadReport(final String strStdInstUid) {
		List<LoadedReport> listUserReport = new ArrayList<LoadedReport>();
		
		List<LoadedReport> listUserReportV1 = downloadReport_v1(strStdInstUid);
		List<LoadedReport> listUserReportLegacy = downloadReportAsString(strStdInstUid);
		
		if ( listUserReportV1!=null )
			listUserReport.addAll(listUserReportV1);
		if ( listUserReportLegacy!=null ) 
			listUserReport.addAll(listUserReportLegacy);
		
		// Entries with a blank created value go after all others. The rest are in descending
		// case-insensitive string order: "2" against "10" compares positive, the sign flip makes
		// it negative, so "2" comes first. The order is chronological only when every created
		// string uses one fixed-width layout.
		class LoadedReportComparator implements Comparator<LoadedReport> {
			@Override
			public int compare(LoadedReport arg0, LoadedReport arg1) {
				if ( arg0.getCreated().isBlank()==true && arg1.getCreated().isBlank()==true )
					return 0;
				if ( arg0.getCreated().isBlank()==false && arg1.getCreated().isBlank()==true )
					return -1;
				if ( arg0.getCreated().isBlank()==true && arg1.getCreated().isBlank()==false )
					return 1;
				
				String date1 = arg0.getCreated();
				String date2 = arg1.getCreated();
				return   -1*date1.compareToIgnoreCase(date2);
			}
			
		}
		
		// ArrayList.sort is stable, so equal or both-blank entries keep their merge order, v1
		// before legacy.
		listUserReport.sort(new LoadedReportComparator());
		
		return listUserReport;
	}

	/**
	 * Only the v1 general-report endpoint is queried; a null result becomes an empty list, so
	 * callers never get null.
	 */
	public List<LoadedReport> downloadGeneralReport(final String strStdInstUid) {
		List<LoadedReport> listGeneralReport;

		listGeneralReport = downloadGeneralReport_v1(strStdInstUid);
		if ( listGeneralReport==null )
			return new ArrayList<>();

		// Same ordering as in downloadReport: blank created values last, the rest by descending
		// case-insensitive string comparison.
		class LoadedReportComparator implements Comparator<LoadedReport> {
			@Override
			public int compare(LoadedReport arg0, LoadedReport arg1) {
				if ( arg0.getCreated().isBlank()==true && arg1.getCreated().isBlank()==true )
					return 0;
				if ( arg0.getCreated().isBlank()==false && arg1.getCreated().isBlank()==true )
					return -1;
				if ( arg0.getCreated().isBlank()==true && arg1.getCreated().isBlank()==false )
					return 1;

				String date1 = arg0.getCreated();
				String date2 = arg1.getCreated();
				return   -1*date1.compareToIgnoreCase(date2);
			}

		}

		listGeneralReport.sort(new LoadedReportComparator());

		return listGeneralReport;
	}

	/**
	 * The reply may be one object or an array of them. Array items that are not objects, and
	 * objects the converter rejects, are skipped. A reply that is neither an object nor an array
	 * gives null rather than an empty list.
	 */
	protected List<LoadedReport> downloadReport_v1(String strStdInstUid) {
		_iPostReport.setUrlSub("/v1/report/load-reports");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		// null here means the post produced no JSON element, and the method passes that on as
		// null.
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if ( jsonElement == null )
			return null;
		
		if ( jsonElement.isJsonObject()==true ) {
			List<LoadedReport> listUserReport = new ArrayList<LoadedReport>();
			
			JsonObject jsonResp = jsonElement.getAsJsonObject();
			// Make LoadedReport
			LoadedReport loadedReport = downloadReport_v1_imp(jsonResp); 
			if ( loadedReport!=null )
				listUserReport.add(loadedReport);
			
			return listUserReport;
		} else if ( jsonElement.isJsonArray()==true ) {
			List<LoadedReport> listUserReport = new ArrayList<LoadedReport>();
			JsonArray jsaResp = jsonElement.getAsJsonArray();
			
			for ( int n=0 ; n<jsaResp.size() ; n++ ) {
				if ( jsaResp.get(n).isJsonObject()==true ) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();
					// Make LoadedReport
					LoadedReport loadedReport = downloadReport_v1_imp(jsonResp); 
					if ( loadedReport!=null )
						listUserReport.add(loadedReport);
				}
			}
			
			return listUserReport;
		}

		return null;
	}

	/**
	 * Same reply handling as downloadReport_v1, but each object goes through the general-report
	 * converter so fromIView is kept.
	 */
	protected List<LoadedReport> downloadGeneralReport_v1(String strStdInstUid) {
		_iPostReport.setUrlSub("/v1/general-report/load-reports");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if ( jsonElement == null )
			return null;

		if ( jsonElement.isJsonObject()==true ) {
			List<LoadedReport> listUserReport = new ArrayList<LoadedReport>();

			JsonObject jsonResp = jsonElement.getAsJsonObject();
			// Make LoadedReport
			LoadedReport loadedReport = downloadGeneralReport_v1_imp(jsonResp);
			if ( loadedReport!=null )
				listUserReport.add(loadedReport);

			return listUserReport;
		} else if ( jsonElement.isJsonArray()==true ) {
			List<LoadedReport> listUserReport = new ArrayList<LoadedReport>();
			JsonArray jsaResp = jsonElement.getAsJsonArray();

			for ( int n=0 ; n<jsaResp.size() ; n++ ) {
				if ( jsaResp.get(n).isJsonObject()==true ) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();
					// Make LoadedReport
					LoadedReport loadedReport = downloadGeneralReport_v1_imp(jsonResp);
					if ( loadedReport!=null )
						listUserReport.add(loadedReport);
				}
			}

			return listUserReport;
		}

		return null;
	}

	
	/**
	 * Legacy listing: same object-or-array handling as the v1 loaders, with each object converted
	 * by downloadReportAsString_imp.
	 */
	protected List<LoadedReport> downloadReportAsString(String strStdInstUid) {
		_iPostReport.setUrlSub("/get");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if ( jsonElement == null )
			return null;
		
		if ( jsonElement.isJsonObject()==true ) {
			List<LoadedReport> listUserReport = new ArrayList<LoadedReport>();
			
			JsonObject jsonResp = jsonElement.getAsJsonObject();
			// Make LoadedReport
			LoadedReport loadedReport = downloadReportAsString_imp(jsonResp); 
			if ( loadedReport!=null )
				listUserReport.add(loadedReport);
			
			return listUserReport;
		} else if ( jsonElement.isJsonArray()==true ) {
			List<LoadedReport> listUserReport = new ArrayList<LoadedReport>();
			JsonArray jsaResp = jsonElement.getAsJsonArray();
			
			for ( int n=0 ; n<jsaResp.size() ; n++ ) {
				if ( jsaResp.get(n).isJsonObject()==true ) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();
					// Make LoadedReport
					LoadedReport loadedReport = downloadReportAsString_imp(jsonResp); 
					if ( loadedReport!=null )
						listUserReport.add(loadedReport);
				}
			}
			
			return listUserReport;
		}

		return null;
	}

	/**
	 * Returns null for a null or empty argument, and false with a message when the post yields no
	 * JSON. Any non-null reply counts as success, whatever it contains. strCreated is sent
	 * unchanged as the created key.
	 */
	public Pair<Boolean, String> deleteReports_v1(String strStdInstUid, String strCreated) {
		
		if ( strStdInstUid==null || strStdInstUid.isEmpty() == true ) {
			log.trace("deleteReports failed. : Study Instaince UID is null or empty");
			return null;
		}
		if ( strCreated==null || strCreated.isEmpty() == true ) {
			log.trace("deleteReports failed. : created string is null or empty");
			return null;
		}

		_iPostReport.setUrlSub("/v1/report/delete-report");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("created", strCreated);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		
		if ( jsonElement == null )
			return new Pair<Boolean, String>(false, "Delete reports failed. respone is null");
		
		return new Pair<Boolean, String>(true, "");
	}

	/**
	 * Same contract as deleteReports_v1, against the general-report delete endpoint.
	 */
	public Pair<Boolean, String> deleteGeneralReports_v1(String strStdInstUid, String strCreated) {

		if ( strStdInstUid==null || strStdInstUid.isEmpty() == true ) {
			log.trace("deleteGeneralReports failed. : Study Instaince UID is null or empty");
			return null;
		}
		if ( strCreated==null || strCreated.isEmpty() == true ) {
			log.trace("deleteGeneralReports failed. : created string is null or empty");
			return null;
		}

		_iPostReport.setUrlSub("/v1/general-report/delete-report");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("created", strCreated);

		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);

		if ( jsonElement == null )
			return new Pair<Boolean, String>(false, "Delete reports failed. respone is null");

		return new Pair<Boolean, String>(true, "");
	}

	/**
	 * For an array reply only element 0 is converted, and an empty array or a non-object first
	 * element gives null. A single-object reply is converted directly, and any other reply shape
	 * gives null.
	 */
	public LoadedReport downloadLastReport_v1(String strStdInstUid) {
		_iPostReport.setUrlSub("/v1/report/load-lastreport");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if ( jsonElement == null )
			return null;
		
		if ( jsonElement.isJsonObject()==true ) {
			
			JsonObject jsonResp = jsonElement.getAsJsonObject();
			// Make LoadedReport
			LoadedReport loadedReport = downloadReport_v1_imp(jsonResp); 
			
			// return(only one)
			return loadedReport;

		} else if ( jsonElement.isJsonArray()==true ) {

			JsonArray jsaResp = jsonElement.getAsJsonArray();
			
			if ( jsaResp.size()>0 && jsaResp.get(0).isJsonObject()==true ) {
				JsonObject jsonResp = jsaResp.get(0).getAsJsonObject();
				// Make LoadedReport
				LoadedReport loadedReport = downloadReport_v1_imp(jsonResp); 
				// return(only one)
				return loadedReport;
			}
			
		}

		return null;
	}

	/**
	 * Mirrors downloadLastReport_v1 but keeps fromIView through the general-report converter.
	 */
	public LoadedReport downloadLastGeneralReport_v1(String strStdInstUid) {
		_iPostReport.setUrlSub("/v1/general-report/load-lastreport");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if ( jsonElement == null )
			return null;

		if ( jsonElement.isJsonObject()==true ) {

			JsonObject jsonResp = jsonElement.getAsJsonObject();
			// Make LoadedReport
			LoadedReport loadedReport = downloadGeneralReport_v1_imp(jsonResp);

			// return(only one)
			return loadedReport;

		} else if ( jsonElement.isJsonArray()==true ) {

			JsonArray jsaResp = jsonElement.getAsJsonArray();

			if ( jsaResp.size()>0 && jsaResp.get(0).isJsonObject()==true ) {
				JsonObject jsonResp = jsaResp.get(0).getAsJsonObject();
				// Make LoadedReport
				LoadedReport loadedReport = downloadGeneralReport_v1_imp(jsonResp);
				// return(only one)
				return loadedReport;
			}

		}

		return null;
	}

	// Sends the UIDs joined by the splitter and returns the server's "_id" value
	public String checkExistReport(final List<String> listStrStdInstUid) {
		// The sub path is set before the argument check, so even the early null return leaves the
		// messenger pointed at /exist2.
		_iPostReport.setUrlSub("/exist2");

		if ( listStrStdInstUid==null || listStrStdInstUid.isEmpty() == true ) {
			return null;
		}
		
		JsonObject jsonReq = new JsonObject();
		
		// Joins the UIDs with the splitter: ["a","b","c"] becomes "a,b,c", and ArraySpliter sends
		// "," along with it. A single UID is sent with no comma.
		String strStdInstUidSet = "";
		String strSpliter = ",";
		strStdInstUidSet = listStrStdInstUid.get(0);
		for ( int i=1 ; i<listStrStdInstUid.size() ; i++ ) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet += strSpliter+strStdInstUid;
		}

		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet);
		jsonReq.addProperty("ArraySpliter", strSpliter);
		
		log.trace("_iPostReport: {}",_iPostReport.getUrl());
		
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
		if ( jsonResp == null )
			return null;
		
		// A missing _id gives a null element, so getAsString throws and the catch returns null. An
		// object, or an array that does not hold exactly one element, takes the same path.
		JsonElement jeIdSet = jsonResp.get("_id");
		String strIdSet = "";
		try {
			strIdSet = jeIdSet.getAsString();
		} catch (Exception e) {
			System.err.println("ReportArchiver.checkExist2(): jeIdSet.getAsString() failed.");
			return null;
		}
		
		return strIdSet;
	}

	// Sends the UIDs joined by the splitter and returns the server's "_id" value
	public String checkExistReport_v1(final List<String> listStrStdInstUid) {
		// As in checkExistReport, the sub path changes before the empty-list check can return
		// null.
		_iPostReport.setUrlSub("/v1/report/exist-report");

		if ( listStrStdInstUid==null || listStrStdInstUid.isEmpty() == true ) {
			return null;
		}
		
		JsonObject jsonReq = new JsonObject();
		
		String strStdInstUidSet = "";
		String strSpliter = ",";
		// Same comma join as checkExistReport, for example ["x","y"] becomes "x,y".
		strStdInstUidSet = listStrStdInstUid.get(0);
		for ( int i=1 ; i<listStrStdInstUid.size() ; i++ ) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet += strSpliter+strStdInstUid;
		}

		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet);
		jsonReq.addProperty("ArraySpliter", strSpliter);
		
		log.trace("_iPostReport: {}",_iPostReport.getUrl());
		
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
		if ( jsonResp == null )
			return null;
		
		// Any failure to read _id as a string, a missing key included, ends in null after the
		// stderr message.
		JsonElement jeIdSet = jsonResp.get("_id");
		String strIdSet = "";
		try {
			strIdSet = jeIdSet.getAsString();
		} catch (Exception e) {
			System.err.println("ReportArchiver.checkExistReport(): jeIdSet.getAsString() failed.");
			return null;
		}
		
		return strIdSet;
	}

	// Sends the UIDs joined by the splitter and returns the server's "_id" value
	public String checkExistGeneralReport_v1(final List<String> listStrStdInstUid) {
		// The general-report exist endpoint is set before the list check, so an early null return
		// still changes the shared sub path.
		_iPostReport.setUrlSub("/v1/general-report/exist-report");

		if ( listStrStdInstUid==null || listStrStdInstUid.isEmpty() == true ) {
			return null;
		}

		JsonObject jsonReq = new JsonObject();

		String strStdInstUidSet = "";
		String strSpliter = ",";
		// Same comma join of the UIDs as the other exist checks.
		strStdInstUidSet = listStrStdInstUid.get(0);
		for ( int i=1 ; i<listStrStdInstUid.size() ; i++ ) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet += strSpliter+strStdInstUid;
		}

		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet);
		jsonReq.addProperty("ArraySpliter", strSpliter);

		log.trace("_iPostReport: {}",_iPostReport.getUrl());

		JsonObject jsonResp = JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
		if ( jsonResp == null )
			return null;

		// A missing or non-string _id is caught below and turns into null.
		JsonElement jeIdSet = jsonResp.get("_id");
		String strIdSet = "";
		try {
			strIdSet = jeIdSet.getAsString();
		} catch (Exception e) {
			System.err.println("ReportArchiver.checkExistGeneralReport(): jeIdSet.getAsString() failed.");
			return null;
		}

		return strIdSet;
	}

	/**
	 * Reads from the one messenger every request uses, so the code belongs to that messenger and
	 * not to any single method of this class.
	 */
	public int getResponseCode() {
		return _iPostReport.getResponseCode();
	}
	
	/**
	 * Delegates to the shared messenger, like getResponseCode, so it reads that messenger's state
	 * and not any single method's.
	 */
	public String getLastError() {
		return _iPostReport.getLastError();
	}
	
}
