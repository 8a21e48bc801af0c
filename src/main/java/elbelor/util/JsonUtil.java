package elbelor.util;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtil {

	/** An object as it is, the first element of an array when it is an object, else null. */
	public static JsonObject jse2json_array_or_object(JsonElement je) {
		if (je == null) return null;
		if (je.isJsonObject()) return je.getAsJsonObject();
		// An empty array, or one whose first element is not an object, gives null; later elements
		// are never looked at.
		if (je.isJsonArray() && je.getAsJsonArray().size() > 0 && je.getAsJsonArray().get(0).isJsonObject())
			return je.getAsJsonArray().get(0).getAsJsonObject();
		return null;
	}

	/** null when s is not JSON. */
	public static JsonElement str2json_element(String s) {
		try {
			// Any parse failure, null s included, gives null.
			return JsonParser.parseString(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static Gson createGson() {
		return new GsonBuilder().disableHtmlEscaping().create();
	}

	/** UTC date string (ISO) to local "yyyy-MM-dd HH:mm:ss"; other text is returned as it is. */
	public static String jsondatestr2str(String jsonDate) {
		if (jsonDate == null) return null;
		try {
			String s = jsonDate.trim();
			// Text with neither a trailing 'Z' nor a trailing offset such as +09:00 is read as
			// UTC.
			if (!s.endsWith("Z") && !s.matches(".*[+-]\\d\\d:?\\d\\d$")) s += "Z";
			return OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		} catch (Exception e) {
			return jsonDate;
		}
	}
}
