// Stand-in for the outside AI diagnosis, custom-segmentation/report DB, OCR and report archive (PACS web)
// servers, for local runs and tests. One process serves every route the clients post to through
// elbelor.mod.HttpPostMessenger on one localhost port; answers are computed from the posted images or the store.
// Run: java -cp <classpath> [-Dstandin.dir=DIR] [-Dstandin.persist=false] standin.StandInServer [port]
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInServer {
	protected static Logger log = LoggerFactory.getLogger(StandInServer.class);

	static final int DEFAULT_PORT = 18080;
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String[] TEXT = {"SOPId", "serialNumber", "patient_id", "patient_name", "age", "dicom_time", "create_time",
		"user_id", "tag", "tag2", "manufacturer", "file_path", "file_name", "roi1", "roi2"};
	static final String[][] LIST_COLS = {{"SOPId_list", "SOPId"}, {"patient_id_list", "patient_id"}, {"patient_name_list", "patient_name"},
		{"age_list", "age"}, {"dicom_time_list", "dicom_time"}, {"create_time_list", "create_time"},
		{"serial_number_list", "serialNumber"}, {"tag_list", "tag"}, {"tag2_list", "tag2"}};

	interface Route { JsonElement run(HttpExchange ex, byte[] body) throws Exception; }
	interface JsonRoute { JsonElement run(JsonObject q) throws Exception; }

	// error answer: status code plus {"result":false,"detail":..}
	static class Fail extends RuntimeException {
		final int code;
		Fail(int code, String detail) { super(detail); this.code = code; }
	}

	final Map<String, Route> routes = new LinkedHashMap<>();
	final Map<String, JsonObject> records = new LinkedHashMap<>();	// SOPId -> segment record
	final Map<String, JsonObject> studies = new LinkedHashMap<>();	// StudyInstanceUID -> {legacy,report,general,attributes}
	final Map<String, double[]> diagCache = new ConcurrentHashMap<>();	// /detect3 {disease, malignant}
	final Ocr ocr = new Ocr();
	final ScheduledExecutorService bg = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "standin-bg"); t.setDaemon(true); return t; });
	final File store;
	int nextSerial = 1;
	volatile boolean dirty;

	public static void main(String[] args) throws Exception {
		new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT));
	}

	StandInServer() {
		String dir = System.getProperty("standin.dir", System.getProperty("user.dir"));
		store = Boolean.parseBoolean(System.getProperty("standin.persist", "true")) ? new File(dir, "standin-store.json") : null;
		load();
		// A: AI diagnosis server (+ /segmentResult, shared with B), A': AI test server
		json("/reqDiag", q -> obj("rect", arr(new Lesion(image(q, "imgData"), false).rect0())));
		json("/diag/detect", this::diagDetect);
		json("/detect3", this::detect3);
		// B: custom-segmentation / report DB
		json("/segmentAdd", this::segmentAdd);
		json("/segmentResult", this::segmentResult);
		json("/segmentFind", this::segmentFind);
		json("/segmentRemove", this::segmentRemove);
		json("/tagUpdate", this::tagUpdate);
		// C: OCR (HEAD answers 200 for checkConnection)
		for (String p : new String[] {"/ocr/common/batched-easyocr-en", "/ocr/mvcad/batched-selvasocr-file"})
			routes.put(p, (ex, b) -> ocr.batchedFiles(ex.getRequestHeaders().getFirst("Content-Type"), b));
		json("/ocr/batchedSelvyocr", ocr::selvyV0);
		json("/v1/common/ocr/ocr-batch", ocr::selvyV1);
		json("/IMAGE/OCR", ocr::imageOcr);
		// D: report archive ("Login_Report") and PACS web
		json("/add", this::legacyAdd);
		json("/get", q -> sorted(need(q, "StudyInstanceUID"), "legacy", false));
		for (String k : new String[] {"report", "general"}) {
			String base = k.equals("report") ? "/v1/report/" : "/v1/general-report/";
			json(base + "save-report", q -> save(q, k));
			json(base + "load-reports", q -> sorted(need(q, "StudyInstanceUID"), k, false));
			json(base + "load-lastreport", q -> sorted(need(q, "StudyInstanceUID"), k, true));
			json(base + "delete-report", q -> delete(q, k));
			json(base + "exist-report", q -> exist(q, k));
		}
		json("/exist2", q -> exist(q, "legacy", "report"));
		json("/v1/pacs/delete-image", this::deleteImage);
		json("/v1/pacs/modify-study", this::modifyStudy);
	}

	void start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		http.createContext("/", this::serve);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
		if (store != null) {
			bg.scheduleWithFixedDelay(this::save, 2, 2, TimeUnit.SECONDS);
			Runtime.getRuntime().addShutdownHook(new Thread(this::save));
		}
		log.info("stand-in on http://localhost:{} : {} routes, store {}", port, routes.size(), store == null ? "memory only" : store);
	}

	// ---- HTTP plumbing: POST -> 200 JSON, HEAD -> 200 (checkConnection), errors -> {"result":false,"detail"}
	void json(String path, JsonRoute r) {
		routes.put(path, (ex, body) -> {
			JsonElement q;
			try { q = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)); } catch (Exception e) { q = null; }
			if (q == null || !q.isJsonObject()) throw new Fail(400, "body must be a JSON object");
			return r.run(q.getAsJsonObject());
		});
	}

	void serve(HttpExchange ex) throws IOException {
		String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
		Route route = routes.get(path);
		int code = 200;
		JsonElement out;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/") && !m.equals("POST")) synchronized (this) { out = obj("routes", GSON.toJsonTree(routes.keySet()), "records", records.size(), "studies", studies.size()); }
			else if (route == null) throw new Fail(404, "no route " + path);
			else if (m.equals("HEAD")) out = null;
			else if (!m.equals("POST")) { ex.getResponseHeaders().set("Allow", "POST, HEAD"); throw new Fail(405, m + " not allowed"); }
			else out = route.run(ex, body);
		} catch (Fail f) {
			code = f.code;
			out = obj("result", false, "detail", f.getMessage());
		} catch (Exception e) {
			log.warn("{} {} failed", m, path, e);
			code = 500;
			out = obj("result", false, "detail", e.toString());
		}
		log.info("{} {} -> {}", m, path, code);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		byte[] b = out == null || m.equals("HEAD") ? null : GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b == null ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) { if (b != null) os.write(b); }
	}

	// ---- JSON helpers
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
		return o;
	}

	static JsonArray arr(Object... v) {
		JsonArray a = new JsonArray();
		for (Object o : v) a.add(el(o));
		return a;
	}

	static JsonElement el(Object v) {
		return v == null ? JsonNull.INSTANCE : v instanceof JsonElement j ? j : v instanceof Number x ? new JsonPrimitive(x)
			: v instanceof Boolean x ? new JsonPrimitive(x) : new JsonPrimitive(v.toString());
	}

	static String str(JsonObject o, String k, String def) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static Boolean bool(JsonObject o, String k) {
		String s = str(o, k, null);
		return s == null ? null : s.equalsIgnoreCase("true") || s.equals("1");
	}

	static double num(JsonObject o, String k, double def) {
		try { return Double.parseDouble(str(o, k, "").trim()); } catch (NumberFormatException e) { return def; }
	}

	static String need(JsonObject q, String k) {
		String s = str(q, k, "").trim();
		if (s.isEmpty()) throw new Fail(400, k + " required");
		return s;
	}

	static BufferedImage image(JsonObject q, String k) {
		BufferedImage bi = Ocr.decodeB64(need(q, k), 0, 0);
		if (bi == null) throw new Fail(400, k + " is not a decodable image");
		return bi;
	}

	// ---- A': two "models" = the same analysis with each request option (CLAHE -> equalised)
	JsonElement diagDetect(JsonObject q) {
		BufferedImage bi = image(q, "image");
		boolean e1 = str(q, "option_1", "").equalsIgnoreCase("CLAHE"), e2 = str(q, "option_2", "").equalsIgnoreCase("CLAHE");
		Lesion a = new Lesion(bi, e1), b = e1 == e2 ? a : new Lesion(bi, e2);
		return obj("disease", Lesion.r4(a.disease), "malignant", Lesion.r4(b.malignant), "category", Lesion.category(b.malignant));
	}

	// ---- A3: Dice of stored auto vs custom segmentations; dice2 drops the AI mask when disease < threshold
	JsonElement detect3(JsonObject q) {
		double th = num(q, "disease_score", 0.5);
		JsonArray ids = q.get("SOPId") instanceof JsonArray a ? a : arr(str(q, "SOPId", "")), res = new JsonArray(), missing = new JsonArray();
		Map<String, JsonObject> recs = new LinkedHashMap<>();
		synchronized (this) {
			for (JsonElement id : ids) {
				String sop = id.isJsonPrimitive() ? id.getAsString() : "";
				recs.put(sop, records.containsKey(sop) ? records.get(sop).deepCopy() : null);
			}
		}
		Map<String, double[]> ds = new ConcurrentHashMap<>();
		recs.entrySet().parallelStream().filter(e -> e.getValue() != null).forEach(e -> Optional.ofNullable(diagnose(e.getKey(), e.getValue())).ifPresent(d -> ds.put(e.getKey(), d)));
		recs.forEach((sop, r) -> {
			if (r == null) { missing.add(sop); return; }
			double[] d = ds.get(sop);
			var c = Lesion.polygons(r.get("custom_seg_list"));
			double dice = Lesion.dice(Lesion.polygons(r.get("auto_seg_list")), c), dice2 = d != null && d[0] < th ? Lesion.dice(List.of(), c) : dice;
			res.add(obj("serialNumber", str(r, "serialNumber", ""), "SOPId", sop, "dice", Lesion.r4(dice), "dice2", Lesion.r4(dice2),
				"disease", d == null ? "" : Lesion.r4(d[0]), "malignant", d == null ? "" : Lesion.r4(d[1]),
				"tag", str(r, "tag", ""), "file_name", str(r, "file_name", ""), "disease_score", th));
		});
		return obj("result", res, "missing", missing);
	}

	// /detect3 must answer 20 SOPs within the client's 3 s, so the diagnosis is precomputed in the background
	void warm(String sop, JsonObject rec) {
		JsonObject snap = rec.deepCopy();
		bg.execute(() -> diagnose(sop, snap));
	}

	// re-runs the diagnosis on roi1 of the stored image (cached per image and roi)
	double[] diagnose(String sop, JsonObject r) {
		String img = str(r, "image", ""), roi = str(r, "roi1", "");
		if (img.isEmpty()) return null;
		String key = sop + "|" + roi + "|" + img.length() + "|" + img.hashCode();
		return diagCache.computeIfAbsent(key, k -> {
			BufferedImage bi = Ocr.decodeB64(img, 0, 0);
			if (bi == null) return null;
			Lesion l = new Lesion(Lesion.toHeight(Lesion.crop(bi, roi, Boolean.TRUE.equals(bool(r, "userConfirmFlag"))), 384), false);
			return new double[] {l.disease, l.malignant};
		});
	}

	// ---- B: segment records
	JsonElement segmentAdd(JsonObject q) {
		String sop = need(q, "SOPId");
		boolean onlyCreate = Boolean.TRUE.equals(bool(q, "only_create"));
		String img = q.has("image") && q.get("image").isJsonPrimitive() ? Lesion.normalize(q.get("image").getAsString()) : null;
		synchronized (this) {
			JsonObject rec = records.get(sop);
			boolean exist = rec != null;
			if (exist && onlyCreate) return obj("exist", true, "serialNumber", rec.get("serialNumber"), "SOPId", sop, "updated", false);
			if (!exist) {
				records.put(sop, rec = obj("serialNumber", nextSerial++, "tag2", "", "userConfirmFlag", false, "create_time", LOCAL.format(LocalDateTime.now())));
			}
			for (Map.Entry<String, JsonElement> e : q.entrySet()) {
				String k = e.getKey();
				if (k.equals("only_create") || k.equals("serialNumber") || e.getValue().isJsonNull()) continue;
				rec.add(k, k.equals("image") && img != null ? new JsonPrimitive(img) : e.getValue());
			}
			for (String k : new String[] {"auto_seg_list", "custom_seg_list"}) if (!(rec.get(k) instanceof JsonArray)) rec.add(k, new JsonArray());
			diagCache.keySet().removeIf(k -> k.startsWith(sop + "|"));
			warm(sop, rec);
			dirty = true;
			return obj("exist", exist, "serialNumber", rec.get("serialNumber"), "SOPId", sop, "updated", true);
		}
	}

	// always 200: unknown SOPs get the empty record the clients can read
	JsonElement segmentResult(JsonObject q) {
		String sop = str(q, "SOPId", "");
		boolean image = Boolean.TRUE.equals(bool(q, "readImageFlag"));
		JsonObject o = obj("userConfirmFlag", false, "auto_seg_list", new JsonArray(), "custom_seg_list", new JsonArray());
		for (String k : TEXT) o.addProperty(k, k.equals("SOPId") ? sop : "");
		synchronized (this) {
			JsonObject rec = records.get(sop);
			if (rec != null) for (Map.Entry<String, JsonElement> e : rec.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
			o.addProperty("exist", rec != null);
		}
		if (!image || !o.has("image")) o.addProperty("image", "");
		return o;
	}

	JsonElement segmentFind(JsonObject q) {
		Long lo = serial(q, "start_serial_num"), hi = serial(q, "end_serial_num");
		Boolean conf = bool(q, "userConfirmFlag");
		String sop = str(q, "SOPId", "");
		int skip = Math.max(0, (int) num(q, "skip", 0)), limit = (int) num(q, "limit", 100);
		List<JsonObject> hit = new ArrayList<>();
		synchronized (this) {
			for (JsonObject r : records.values()) {
				boolean ok = sop.isEmpty() || sop.equals(str(r, "SOPId", ""));
				for (String k : new String[] {"patient_id", "patient_name", "tag", "tag2"}) {
					String f = str(q, k, "").trim().toLowerCase();
					ok &= f.isEmpty() || str(r, k, "").toLowerCase().contains(f);
				}
				long sn = (long) num(r, "serialNumber", 0);
				ok &= (lo == null || sn >= lo) && (hi == null || sn <= hi);
				ok &= conf == null || conf.equals(Boolean.TRUE.equals(bool(r, "userConfirmFlag")));
				if (ok) {
					JsonObject v = new JsonObject();
					for (String[] c : LIST_COLS) v.addProperty(c[1], str(r, c[1], ""));
					hit.add(v);
				}
			}
		}
		// default newest first; "sort":2 = oldest first
		Comparator<JsonObject> cmp = Comparator.comparing((JsonObject r) -> str(r, "create_time", "")).thenComparingDouble(r -> num(r, "serialNumber", 0));
		hit.sort((int) num(q, "sort", 0) == 2 ? cmp : cmp.reversed());
		JsonObject out = new JsonObject();
		for (String[] c : LIST_COLS) out.add(c[0], new JsonArray());
		int end = limit <= 0 ? hit.size() : (int) Math.min(hit.size(), (long) skip + limit);
		for (int i = skip; i < end; i++) for (String[] c : LIST_COLS) out.getAsJsonArray(c[0]).add(str(hit.get(i), c[1], ""));
		out.addProperty("total", hit.size());
		out.addProperty("count", Math.max(0, end - skip));
		return out;
	}

	static Long serial(JsonObject q, String k) {
		double v = num(q, k, Double.NaN);
		return Double.isNaN(v) ? null : (long) v;
	}

	JsonElement segmentRemove(JsonObject q) {
		String sop = need(q, "SOPId");
		if (!Boolean.TRUE.equals(bool(q, "remove"))) throw new Fail(400, "remove must be true");
		return obj("result", true, "SOPId", sop, "serialNumber", drop(sop).get("serialNumber"), "remaining", records.size());
	}

	synchronized JsonObject drop(String sop) {
		JsonObject r = records.remove(sop);
		if (r == null) throw new Fail(404, "unknown SOPId " + sop);
		diagCache.keySet().removeIf(k -> k.startsWith(sop + "|"));
		dirty = true;
		return r;
	}

	synchronized JsonElement tagUpdate(JsonObject q) {
		String sop = need(q, "SOPId");
		JsonObject r = records.get(sop);
		if (r == null) throw new Fail(404, "unknown SOPId " + sop);
		for (String k : new String[] {"tag", "tag2"}) if (str(q, k, null) != null) r.addProperty(k, str(q, k, ""));
		dirty = true;
		return obj("result", true, "SOPId", sop, "tag", str(r, "tag", ""), "tag2", str(r, "tag2", ""));
	}

	// ---- D: report archive, one entry per StudyInstanceUID
	JsonObject study(String uid, boolean create) {
		JsonObject s = studies.get(uid);
		if (s == null && create) studies.put(uid, s = obj("legacy", new JsonArray(), "report", new JsonArray(), "general", new JsonArray(), "attributes", new JsonObject()));
		return s;
	}

	// unique "created" (ISO-8601 UTC) within one list
	static String stamp(JsonArray list) {
		Instant t = Instant.now();
		while (list.toString().contains("\"" + ISO.format(t) + "\"")) t = t.plusMillis(1);
		return ISO.format(t);
	}

	synchronized JsonElement legacyAdd(JsonObject q) {
		String uid = need(q, "StudyInstanceUID"), data = need(q, "ReportData"), user = str(q, "sessionId", "");
		try {
			JsonObject rd = JsonParser.parseString(data).getAsJsonObject();
			for (String k : new String[] {"writer", "user", "userId", "user_id"}) if (!str(rd, k, "").isEmpty()) { user = str(rd, k, ""); break; }
		} catch (Exception e) { /* free text report */ }
		JsonArray l = study(uid, true).getAsJsonArray("legacy");
		String c = LOCAL.format(LocalDateTime.now());	// legacy "created" is used as is by the client, so local time
		l.add(obj("ReportData", data, "user", user, "created", c));
		dirty = true;
		return obj("result", true, "StudyInstanceUID", uid, "created", c, "count", l.size());
	}

	synchronized JsonElement save(JsonObject q, String kind) {
		String uid = str(q, "studyInstanceUID", str(q, "StudyInstanceUID", "")).trim();
		if (uid.isEmpty()) throw new Fail(400, "studyInstanceUID required");
		if (!(q.get("report") instanceof JsonObject rep)) throw new Fail(400, "report object required");
		JsonObject qc = q.get("report_certification") instanceof JsonObject o ? o : null;
		JsonArray l = study(uid, true).getAsJsonArray(kind);
		String c = stamp(l);
		l.add(obj("studyInstanceUID", uid, "report", rep, "created", c,
			"report_certification", obj("certSignature", str(qc, "certSignature", ""), "certPem", str(qc, "certPem", ""))));
		dirty = true;
		return obj("result", true, "studyInstanceUID", uid, "created", c, "count", l.size());
	}

	// newest first; unknown study = []
	synchronized JsonArray sorted(String uid, String kind, boolean last) {
		JsonObject s = study(uid, false);
		List<JsonElement> l = new ArrayList<>();
		if (s != null) s.getAsJsonArray(kind).forEach(e -> l.add(e.deepCopy()));
		l.sort(Comparator.comparing((JsonElement e) -> str(e.getAsJsonObject(), "created", "")).reversed());
		JsonArray a = new JsonArray();
		l.stream().limit(last ? 1 : l.size()).forEach(a::add);
		return a;
	}

	// "created" may come back converted to local time by the client, so matching is to the second in UTC or local
	synchronized JsonElement delete(JsonObject q, String kind) {
		String uid = need(q, "StudyInstanceUID"), created = need(q, "created");
		JsonObject s = study(uid, false);
		if (s == null) throw new Fail(404, "unknown StudyInstanceUID " + uid);
		List<Instant> want = instants(created);
		JsonArray l = s.getAsJsonArray(kind);
		int before = l.size();
		for (int pass = 0; pass < 2 && l.size() == before; pass++) for (int i = l.size() - 1; i >= 0; i--) {
			String c = str(l.get(i).getAsJsonObject(), "created", "");
			if (pass == 0 ? c.equals(created) : instants(c).stream().anyMatch(want::contains)) l.remove(i);
		}
		if (l.size() == before) throw new Fail(404, "no " + kind + " entry created " + created + " for " + uid);
		dirty = true;
		return obj("result", true, "StudyInstanceUID", uid, "deleted", before - l.size(), "remaining", l.size());
	}

	static List<Instant> instants(String s) {
		List<Instant> o = new ArrayList<>();
		String t = s.trim().replace('T', ' ');
		try { o.add(Instant.parse(s.trim()).truncatedTo(ChronoUnit.SECONDS)); return o; } catch (Exception e) { /* zone-less */ }
		try {
			LocalDateTime d = LocalDateTime.parse(t.length() >= 19 ? t.substring(0, 19) : t, LOCAL);
			o.add(d.toInstant(ZoneOffset.UTC));
			o.add(d.atZone(ZoneId.systemDefault()).toInstant());
		} catch (Exception e) { /* not a date */ }
		return o;
	}

	// "_id" = the asked UIDs that have reports, joined by ArraySpliter
	synchronized JsonElement exist(JsonObject q, String... kinds) {
		String sp = str(q, "ArraySpliter", "").isEmpty() ? "," : str(q, "ArraySpliter", ",");
		List<String> has = Arrays.stream(need(q, "StudyInstanceUID").split(Pattern.quote(sp))).map(String::trim)
			.filter(id -> studies.containsKey(id) && Arrays.stream(kinds).anyMatch(k -> !studies.get(id).getAsJsonArray(k).isEmpty())).toList();
		return obj("_id", String.join(sp, has), "count", has.size());
	}

	// PACS: the segment store is the image archive; unknown SOP -> {"result":false,"detail"}
	JsonElement deleteImage(JsonObject q) {
		String sop = need(q, "SOPId");
		try {
			JsonObject r = drop(sop);
			return obj("result", true, "detail", "deleted image " + sop + " (serial " + str(r, "serialNumber", "") + ")");
		} catch (Fail f) {
			return obj("result", false, "detail", f.getMessage());
		}
	}

	// a study is known once a report was saved for it; unknown -> 404 (client: "response is null")
	synchronized JsonElement modifyStudy(JsonObject q) {
		String uid = need(q, "StudyInstanceUID");
		if (!(q.get("modifyData") instanceof JsonObject md)) throw new Fail(400, "modifyData object required");
		JsonObject s = study(uid, false);
		if (s == null) throw new Fail(404, "unknown StudyInstanceUID " + uid);
		JsonObject at = s.getAsJsonObject("attributes");
		md.entrySet().forEach(e -> at.add(e.getKey(), e.getValue()));
		dirty = true;
		return obj("result", true, "detail", "modified " + md.size() + " attribute(s)", "attributes", at.deepCopy());
	}

	// ---- persistence: standin-store.json in -Dstandin.dir (default working dir)
	synchronized void load() {
		if (store == null || !store.isFile()) return;
		try {
			JsonObject o = JsonParser.parseString(Files.readString(store.toPath())).getAsJsonObject();
			nextSerial = o.get("nextSerial").getAsInt();
			o.getAsJsonObject("records").entrySet().forEach(e -> warm(e.getKey(), records.computeIfAbsent(e.getKey(), k -> e.getValue().getAsJsonObject())));
			o.getAsJsonObject("studies").entrySet().forEach(e -> studies.put(e.getKey(), e.getValue().getAsJsonObject()));
			log.info("loaded {} records, {} studies from {}", records.size(), studies.size(), store);
		} catch (Exception e) {
			log.warn("cannot read {}", store, e);
		}
	}

	void save() {
		String txt;
		synchronized (this) {
			if (!dirty) return;
			dirty = false;
			txt = GSON.toJson(obj("nextSerial", nextSerial, "records", GSON.toJsonTree(records), "studies", GSON.toJsonTree(studies)));
		}
		try {
			File tmp = new File(store.getPath() + ".tmp");
			Files.writeString(tmp.toPath(), txt);
			Files.move(tmp.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			log.warn("cannot write {}", store, e);
		}
	}
}
