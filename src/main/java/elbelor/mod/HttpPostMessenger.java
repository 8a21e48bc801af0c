/*
 * Sends POST requests to one URL, built from a base and a path, and returns the reply parsed as
 * JSON. A JSON body goes through HttpURLConnection: requestPost wraps getStrRequestPost, which
 * hands back a map whose "result" entry holds the raw body. PNG uploads go through
 * java.net.http.HttpClient as multipart bodies. The three POST methods are synchronized and record
 * the last status in _responseCode and a message in _lastError, which the getters read afterwards.
 * checkConnection probes the same URL with HEAD, and a timeout of zero is left unset so the
 * library default applies.
 */
package elbelor.mod;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.HttpsURLConnection;

import elbelor.img.ImgProc;
import elbelor.util.JsonUtil;
import elbelor.util.MultipartBodyBuilder;

import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostMessenger {
    
	//-------------------------------------------------------------
	// constant
	protected static Logger log = LoggerFactory.getLogger(HttpPostMessenger.class);
	
	/**
	 * Default connect timeout in milliseconds, used unless setTimeout replaces it; 0 means none is
	 * set.
	 */
	public static final int  CONNECT_TIMEOUT_MS	= 3000;			// default Connection Timeout Value (ms)
	/**
	 * Default read timeout; only the HttpURLConnection paths (getStrRequestPost, checkConnection)
	 * apply it, not the multipart uploads.
	 */
	public static final int  READ_TIMEOUT_MS		= 3000;  
	
	//-------------------------------------------------------------
	// value
	private String _runUrlMain = "";			
	/**
	 * The main part is kept without a trailing '/' and the sub part always starts with one, so
	 * getUrl joins them with exactly one slash.
	 */
	private String _runUrlSub = "";			

	/**
	 * Each holds the latest connection openConnection made for its scheme, so the exception path
	 * of getStrRequestPost can disconnect it.
	 */
	private HttpURLConnection  _connHttp   = null;
	private HttpsURLConnection _connHttps  = null;

	private int 			   _connectTimeout = CONNECT_TIMEOUT_MS;
	private int 			   _readTimeout    = READ_TIMEOUT_MS;		
	
	/**
	 * Status of the last POST that got a response; 0 until then, and checkConnection never updates
	 * it.
	 */
	private int                _responseCode = 0;         
	/**
	 * Set to "" after a 200/201 reply; otherwise holds a message built from the status or
	 * exception.
	 */
	private String  		   _lastError    = "";
	
	//-------------------------------------------------------------
	// method
    //-------------------------------------------------------------
    // Url 주소 설정
	public void setUrl(String strUrlMain, String strUrlSub) {
		setUrlMain(strUrlMain);
		setUrlSub(strUrlSub);
	}
		
	public String getUrl() {
		return getUrlMain() + getUrlSub();
	}
	
    //-------------------------------------------------------------
    // Url Main 주소  
	public void setUrlMain(String strUrl) {
		int iLastIndex = strUrl.length() - 1;
		
		// 끝이 문자열 '/' 로 끝나는 경우 제거
		_runUrlMain = (strUrl.lastIndexOf("/") == iLastIndex) ? strUrl.substring(0, iLastIndex) : strUrl;
	}
		
	public String getUrlMain() {
		return _runUrlMain;
	}	
	
    //-------------------------------------------------------------
    // Url Sub 주소 
	public void setUrlSub(String strUrl) {
		// 처음이 문자열 '/' 로 시작하지 않는 경우 '/' 추가
		_runUrlSub = (strUrl.indexOf("/") == 0) ? strUrl : "/" + strUrl;
	}
		
	public String getUrlSub() {
		return _runUrlSub;
	}	

	public HttpPostMessenger(String strUrlMain, String strUrlSub) {
		setUrl(strUrlMain, strUrlSub);
	}
	/**
	 * The parameters shadow the fields, hence the explicit this; passing 0 leaves that timeout
	 * unset on later requests.
	 */
	public void setTimeout(int _connectTimeout, int _readTimeout) {
		this._connectTimeout = _connectTimeout;
		this._readTimeout = _readTimeout;
	}
	/**
	 * Returns null when the POST failed or answered other than 200/201, since getStrRequestPost
	 * leaves "result" empty then, and also null when the body isn't valid JSON.
	 */
	public JsonElement requestPost(JsonObject jsoObj) {
    	Map<String, String> mapResponse = getStrRequestPost(jsoObj);				
    	// getStrRequestPost always returns a map with a "result" entry, so in practice the blank
    	// check is the one that fires on failure.
    	if ((mapResponse == null) || (!mapResponse.containsKey("result")) || mapResponse.get("result").isBlank()) {
    		log.warn("response result is blank (URL : {}, request : {}, response : {})", getUrl(), jsoObj, mapResponse);
    		return null;
    	}
    	
    	String strResponse = mapResponse.get("result");
    	JsonElement jseResponse = JsonUtil.str2json_element(strResponse);
    	// A non-JSON body is only logged; execution continues and the null element is returned.
    	if (jseResponse == null) {
            log.warn("response is not JSON format (URL : {}) : response({}) is null", getUrl(), strResponse);
    	}
        log.debug("{} response: {}, {}, str={}", getUrl(), mapResponse, jseResponse, strResponse);
            			
        return jseResponse;
	}	
    /**
     * Uploads the images as one multipart POST: a "metaData" part with the JSON array from
     * ImgProc, then one PNG part per image; returns the parsed body on 200/201, otherwise null.
     */
    public synchronized JsonElement requestPostImages(List<BufferedImage> imgs) {
    	if ((imgs == null) || (imgs.isEmpty())) {
    		log.warn("response is blank (URL : {}, request : empty)", getUrl());
    		return null;
    	}    	

    	List<byte[]> imgdatas = null;    	
    	try {
        	// 이미지파일(png)로 변환
    		imgdatas = ImgProc.BufferedImagesToBytes(imgs);
    	} catch (Exception e) {
    		// Failures before sending return null without touching _responseCode or _lastError, so
    		// those still describe the previous request.
    		log.warn("response is blank (URL : {}, request : BufferedImagesToBytes failed)", getUrl());
    		return null;
    	}
    	
    	// 이미지정보 
    	JSONArray metadatas = ImgProc.getImagesMetaData(imgs);
    	
    	MultipartBodyBuilder multipartBody = new MultipartBodyBuilder();
    	try {                
            multipartBody.addPart("metaData", metadatas.toJSONString());	
    	} catch (Exception e) {
    		log.warn("response is blank (URL : {}, request : multipartBody add metadata failed)", getUrl());
    		return null;
    	} 
    	for (int i = 0; i < imgdatas.size(); i++) {
	    	try {                
	    		byte[] imageBytes = imgdatas.get(i);
                // Each image gets field "images" and a 1-based file name: three images give
                // image1.png, image2.png and image3.png.
                multipartBody.addPart("images", imageBytes, "image"+(i+1)+".png", "image/png" );	            	
	    	} catch (Exception e) {
	    		log.warn("response is blank (URL : {}, request : multipartBody add images failed)", getUrl());
	    		return null;
	    	}    		
    	}

    	JsonElement jseResponse = null;    			    		
    	try {
	        Duration connectTimeout = null;
	        
	        // Only the connect timeout is applied here; with 0 the builder keeps its default.
	        if (_connectTimeout != 0) {
	        	connectTimeout = Duration.ofMillis(_connectTimeout); 
	        }
	    	HttpClient.Builder clientBuilder = HttpClient.newBuilder()
	                                      .version(HttpClient.Version.HTTP_1_1);
	    	// 0 이면 Timeout 미적용
	    	if (connectTimeout != null) {
	    		clientBuilder.connectTimeout(connectTimeout);
	    	}
	    	// A new client is built for every call, so a changed timeout takes effect on the next
	    	// upload.
	    	HttpClient client = clientBuilder.build();
	
	        HttpRequest request = HttpRequest.newBuilder()
	                    .uri(URI.create(getUrl()))
	                    .header("Content-Type", "multipart/form-data; boundary=" + multipartBody.getBoundary())
	                    .POST(multipartBody.build())
	                    .build();
	        
	        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());	        	        	        
	        _responseCode = response.statusCode();
	        // Only 200 and 201 count as success; any other status stores the status and body in
	        // _lastError and returns null.
	        if ((_responseCode != HttpURLConnection.HTTP_OK) && (_responseCode != HttpURLConnection.HTTP_CREATED)) {
		        String errMessage = "Http Post Code : " + _responseCode + " / " + response.body() + " / ";	        
		        errMessage += getUrl();
		        
		        _lastError = errMessage;							
		        log.warn(errMessage);        	
			} else {
				jseResponse = JsonUtil.str2json_element(response.body());
		        _lastError = "";    			
			}		
        
    	} catch (Exception e) {
	        // Exceptions are logged at trace level only, so _lastError is the place to see them;
	        // _responseCode keeps its previous value.
	        log.trace("request (URL : {}) post : ", getUrl(), e);   
	        _lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
    	}              
			
    	return jseResponse;    	
    }	
    /**
     * Same flow as requestPostImages, except that each PNG part is sent under the field name
     * "files".
     */
    public synchronized JsonElement requestPostFiles(List<BufferedImage> imgs) {
    	if ((imgs == null) || (imgs.isEmpty())) {
    		log.warn("response is blank (URL : {}, request : empty)", getUrl());
    		return null;
    	}    	

    	List<byte[]> imgdatas = null;    	
    	try {
        	// 이미지파일(png)로 변환
    		imgdatas = ImgProc.BufferedImagesToBytes(imgs);
    	} catch (Exception e) {
    		log.warn("response is blank (URL : {}, request : BufferedImagesToBytes failed)", getUrl());
    		return null;
    	}
    	
    	// 이미지정보 
    	JSONArray metadatas = ImgProc.getImagesMetaData(imgs);
    	
    	MultipartBodyBuilder multipartBody = new MultipartBodyBuilder();
    	try {                
            multipartBody.addPart("metaData", metadatas.toJSONString());	
    	} catch (Exception e) {
    		log.warn("response is blank (URL : {}, request : multipartBody add metadata failed)", getUrl());
    		return null;
    	} 
    	for (int i = 0; i < imgdatas.size(); i++) {
	    	try {                
	    		byte[] imageBytes = imgdatas.get(i);
                multipartBody.addPart("files", imageBytes, "image"+(i+1)+".png", "image/png" );	            	
	    	} catch (Exception e) {
	    		log.warn("response is blank (URL : {}, request : multipartBody add images failed)", getUrl());
	    		return null;
	    	}    		
    	}

    	JsonElement jseResponse = null;    			    		
    	try {
	        Duration connectTimeout = null;
	        
	        if (_connectTimeout != 0) {
	        	connectTimeout = Duration.ofMillis(_connectTimeout); 
	        }
	    	HttpClient.Builder clientBuilder = HttpClient.newBuilder()
	                                      .version(HttpClient.Version.HTTP_1_1);
	    	// 0 이면 Timeout 미적용
	    	if (connectTimeout != null) {
	    		clientBuilder.connectTimeout(connectTimeout);
	    	}
	    	HttpClient client = clientBuilder.build();
	
	        HttpRequest request = HttpRequest.newBuilder()
	                    .uri(URI.create(getUrl()))
	                    .header("Content-Type", "multipart/form-data; boundary=" + multipartBody.getBoundary())
	                    .POST(multipartBody.build())
	                    .build();
	        
	        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());	        	        	        
	        _responseCode = response.statusCode();
	        if ((_responseCode != HttpURLConnection.HTTP_OK) && (_responseCode != HttpURLConnection.HTTP_CREATED)) {
		        String errMessage = "Http Post Code : " + _responseCode + " / " + response.body() + " / ";	        
		        errMessage += getUrl();
		        
		        _lastError = errMessage;							
		        log.warn(errMessage);        	
			} else {
				jseResponse = JsonUtil.str2json_element(response.body());
		        _lastError = "";    			
			}		
        
    	} catch (Exception e) {
	        log.trace("request (URL : {}) post : ", getUrl(), e);   
	        _lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
    	}              
			
    	return jseResponse;    	
    }	
    
    @Override
    public String toString() {
    	StringJoiner sj = new StringJoiner(", ");
    	sj.add(_runUrlMain);
    	sj.add(_runUrlSub);
    	sj.add("_connectTimeout:" + _connectTimeout);
    	sj.add("_readTimeout:" + _readTimeout);
    	
    	return sj.toString();
    }

    /**
     * Stores the new connection in the field matching its protocol, overwriting the previous one,
     * and returns it unconnected.
     */
    private HttpURLConnection openConnection(String urlStr) throws Exception {
    	URL						url;
    	
    	url = new URL(urlStr);
		if (url.getProtocol().equals("https")) {
			_connHttps = (HttpsURLConnection)url.openConnection();
			return _connHttps;
		} else {
			_connHttp = (HttpURLConnection)url.openConnection();
			return _connHttp; 
		}
    }
    
    private HttpURLConnection getConnection(String urlStr) {
    	// Picks the stored connection by a case-insensitive "https" prefix; may return null if
    	// openConnection never ran for that scheme.
    	return (urlStr.toLowerCase().startsWith("https")) ? _connHttps : _connHttp;
    }
    
	/** check connection */
    public boolean checkConnection() {
		try {
	    	// Opened apart from the stored connections, which a POST's error path disconnects.
	    	HttpURLConnection conn = (HttpURLConnection) new URL(getUrl()).openConnection();
		    conn.setRequestMethod("HEAD");
		    if (_connectTimeout != 0) {
		    	conn.setConnectTimeout(_connectTimeout);
		    }
		    if (_readTimeout != 0) {
		    	conn.setReadTimeout(_readTimeout);
		    }
		    // 405 also counts as reachable, because the server answered even though it rejects
		    // HEAD.
		    if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK) || (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_METHOD)) {
		        log.trace("checkConnection (URL : {}) OK : responseCode = {}", getUrl(), conn.getResponseCode());
		        return true;
		    } else {
		        log.trace("checkConnection (URL : {}) failed :  responseCode = {}", getUrl(), conn.getResponseCode());    	
		    }
		} catch (Exception e) { 
		    log.trace("checkConnection (URL : {}) failed : ", getUrl(), e);    		        	
	    }
    	
    	return false;
    }

    /**
     * Posts jsoObj as a UTF-8 JSON body and returns a map: "result" holds the body ("" on
     * failure), "error_response" is added on a non-200/201 status and "error" on an exception.
     */
    public synchronized Map<String, String> getStrRequestPost(JsonObject jsoObj) {
    	Map<String, String> result   = new HashMap<>();
    	String              strResponse = "";
    	
    	try {        			
	    	HttpURLConnection conn = openConnection(getUrl());
	        // Headers, method and timeouts must be set before connect(), as HttpURLConnection
	        // rejects request setup once connected.
	        conn.setRequestProperty("Content-Type", "application/json");
	        conn.setRequestProperty("Accept", "application/json");
	        conn.setDoOutput(true);
	        conn.setDoInput(true);
	        conn.setRequestMethod("POST");
        
        	if (_connectTimeout != 0) {
            	conn.setConnectTimeout(_connectTimeout);
            }
        	if (_readTimeout != 0) {
        		conn.setReadTimeout(_readTimeout);
            }
        	conn.connect();
        
	        OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            Gson gson = JsonUtil.createGson();
                    	        
            String reqJson = gson.toJson(jsoObj); 
            osw.write(reqJson);
	        osw.flush();
	        osw.close();
	        
	        StringBuilder sbRes = new StringBuilder();
	        _responseCode = conn.getResponseCode();
	        if ((_responseCode == HttpURLConnection.HTTP_OK) || (_responseCode == HttpURLConnection.HTTP_CREATED)) {
		        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		        int    len     = 0;
		        char[] crbuf   = new char[1024];
		
		        while ((len = br.read(crbuf)) != -1)
		          sbRes.append(String.valueOf(crbuf).substring(0, len));
		
		        br.close();
		        
		        _lastError = "";    	
	        } else {
		        String errMessage = "Http Post Code : " + _responseCode + " / " + conn.getResponseMessage() + " / ";
		        errMessage += getUrl();
		        
		        _lastError = errMessage;							
		        log.warn(errMessage);
		        // The body isn't read on this path, so "result" stays "" and callers see the
		        // failure through this key.
		        result.put("error_response", errMessage);	                	
	        }
	        strResponse = sbRes.toString();
	        
	        conn.disconnect();
    	} catch (Exception e) {
	        log.trace("request (URL : {}) post : ", getUrl(), e);   
	        // Disconnects the connection stored for this URL's scheme, which openConnection set
	        // before the failure, if any.
	        HttpURLConnection conn = getConnection(getUrl());
	        if (conn != null) {
	        	conn.disconnect();
	        }
	        
	        _lastError = String.format("request post (URL : %s), error = %s ", getUrl(), e.getMessage());
	        result.put("error", _lastError);
    	}
    	          
    	// Put on every path, so callers can always call get("result") without a null check.
    	result.put("result", strResponse);
    	return result;
    }
    
    //-------------------------------------------------------------
    // Get ResponseCode
    public int getResponseCode() {
    	// Holds the status of the last POST that reached the server, or 0 if none has.
    	return _responseCode;
    }
    
    //-------------------------------------------------------------
    // Get Last Error Message
    public String getLastError() {
    	// Empty after a successful POST; stale after a request that failed before sending.
    	return _lastError;
    }    
}
