package standin;

import static standin.StandInServer.obj;
import static standin.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.*;
import java.awt.image.*;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

// OCR side of the stand-in: Tesseract (tess4j) reads the posted images; its text lines and boxes are
// answered in the EasyOCR/Selvas batched-file, Selvy v0/v1 and OCRBot (/IMAGE/OCR) shapes.
final class Ocr {
	record Box(String txt, Rectangle r) {}
	record Line(String txt, Rectangle r, List<Box> words) {}

	// -Dstandin.tessdata, else TESSDATA_PREFIX (or its tessdata/), else Debian's path
	final String datapath = Arrays.stream(new String[] {System.getProperty("standin.tessdata", System.getenv("TESSDATA_PREFIX")), "/usr/share/tesseract-ocr/5/tessdata"})
		.filter(Objects::nonNull).flatMap(p -> Arrays.stream(new File[] {new File(p), new File(p, "tessdata")}))
		.filter(f -> new File(f, "eng.traineddata").isFile()).map(File::getPath).findFirst().orElse("/usr/share/tesseract-ocr/5/tessdata");

	// text lines of one image, top to bottom, boxes in the image's own pixels
	List<Line> read(BufferedImage src) {
		if (src == null) return List.of();
		int pad = 10;
		double k = src.getHeight() < 60 ? Math.min(4, 60.0 / src.getHeight()) : 1;	// small crops are upscaled
		int iw = (int) Math.round(src.getWidth() * k), ih = (int) Math.round(src.getHeight() * k), gw = iw + 2 * pad;
		BufferedImage gi = new BufferedImage(gw, ih + 2 * pad, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D gr = gi.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		gr.drawImage(src, pad, pad, iw, ih, null);
		gr.dispose();
		byte[] px = ((DataBufferByte) gi.getRaster().getDataBuffer()).getData();
		long sum = 0;
		for (byte v : px) sum += v & 255;
		boolean inv = sum < 110.0 * iw * ih;	// white-on-black overlays are inverted; white border
		for (int i = 0; i < px.length; i++) {
			int x = i % gw, y = i / gw;
			px[i] = x < pad || y < pad || x >= pad + iw || y >= pad + ih ? (byte) 255 : inv ? (byte) ~px[i] : px[i];
		}
		List<Word> words = List.of();
		for (int psm : new int[] {6, 11}) {	// uniform block, then sparse text
			Tesseract t = new Tesseract();
			t.setDatapath(datapath);
			t.setLanguage("eng");
			t.setPageSegMode(psm);
			t.setVariable("user_defined_dpi", "300");
			words = t.getWords(gi, ITessAPI.TessPageIteratorLevel.RIL_WORD).stream().filter(x -> !x.getText().isBlank() && x.getConfidence() >= 20).toList();
			if (!words.isEmpty()) break;
		}
		List<List<Box>> rows = new ArrayList<>();	// words grouped into lines by vertical overlap
		for (Word wd : words) {
			Rectangle bb = wd.getBoundingBox(), r = new Rectangle((int) ((bb.x - pad) / k), (int) ((bb.y - pad) / k), (int) Math.ceil(bb.width / k), (int) Math.ceil(bb.height / k));
			List<Box> row = rows.stream().filter(rw -> {
				Rectangle u = rw.get(0).r();
				return Math.min(u.y + u.height, r.y + r.height) - Math.max(u.y, r.y) > 0.5 * Math.min(u.height, r.height);
			}).findFirst().orElse(null);
			if (row == null) rows.add(row = new ArrayList<>());
			row.add(new Box(wd.getText().strip(), r));
		}
		List<Line> lines = new ArrayList<>();
		for (List<Box> row : rows) {
			row.sort(Comparator.comparingInt(x -> x.r().x));
			Rectangle u = new Rectangle(row.get(0).r());
			row.forEach(bx -> u.add(bx.r()));
			lines.add(new Line(String.join(" ", row.stream().map(Box::txt).toList()), u, row));
		}
		lines.sort(Comparator.comparingInt(x -> x.r().y));
		return lines;
	}

	List<String> texts(BufferedImage bi) {
		return read(bi).stream().map(Line::txt).toList();
	}

	// base64 of PNG/JPEG/... (sniffed by ImageIO), else raw 8-bit gray of w x h
	static BufferedImage decodeB64(String s, int w, int h) {
		try {
			byte[] d = Lesion.b64(s);
			BufferedImage bi = Lesion.read(d);
			if (bi == null && w > 0 && h > 0 && d.length == w * h) {
				bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
				bi.getRaster().setDataElements(0, 0, w, h, d);
			}
			return bi;
		} catch (Exception e) {
			return null;
		}
	}

	// EasyOCR / Selvas: multipart "metaData" + "files" parts -> {"Text":[[line,...] per image, in order]}
	JsonObject batchedFiles(String ctype, byte[] body) {
		long t0 = System.nanoTime();
		String bnd = ctype == null ? null : Arrays.stream(ctype.split(";")).map(String::trim).filter(p -> p.toLowerCase().startsWith("boundary="))
			.map(p -> p.substring(9).replace("\"", "")).findFirst().orElse(null);
		if (bnd == null) throw new StandInServer.Fail(400, "multipart boundary missing");
		JsonArray text = new JsonArray();
		int meta = 0;
		byte[] d = ("--" + bnd).getBytes(StandardCharsets.ISO_8859_1);
		for (int pos = indexOf(body, d, 0), next; pos >= 0 && (next = indexOf(body, d, pos + d.length)) >= 0; pos = next) {
			int he = indexOf(body, "\r\n\r\n".getBytes(), pos), sk = 4, ce = next;	// part headers end (CRLF, else LF)
			if (he < 0 || he > next) { he = indexOf(body, "\n\n".getBytes(), pos); sk = 2; }
			if (he < 0 || he > next) continue;
			String hd = new String(body, pos, he - pos, StandardCharsets.UTF_8), name = param(hd, "name");
			if (param(hd, "filename") == null && !name.equals("files") && !name.equals("images")) { meta += name.equals("metaData") ? 1 : 0; continue; }
			ce -= ce > 0 && body[ce - 1] == '\n' ? 1 : 0;
			ce -= ce > 0 && body[ce - 1] == '\r' ? 1 : 0;
			BufferedImage bi = Lesion.read(Arrays.copyOfRange(body, he + sk, Math.max(he + sk, ce)));
			text.add(StandInServer.GSON.toJsonTree(texts(bi)));
		}
		if (text.isEmpty()) throw new StandInServer.Fail(400, "no 'files' image parts in multipart body");
		return obj("Text", text, "Timestamp", Instant.now().toString(), "ElapsedTime", String.format("%.3f", (System.nanoTime() - t0) / 1e9), "metaData", meta);
	}

	static String param(String headers, String key) {
		for (String line : headers.split("\r?\n")) if (line.toLowerCase().startsWith("content-disposition")) for (String p : line.split(";")) {
			String[] kv = p.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equalsIgnoreCase(key)) return kv[1].replace("\"", "");
		}
		return key.equals("name") ? "" : null;
	}

	static int indexOf(byte[] a, byte[] pat, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (a[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}

	// Selvy legacy v0: {"imgData":[b64,...]} -> {"result":["text",...]}
	JsonObject selvyV0(JsonObject q) {
		if (!(q.get("imgData") instanceof JsonArray a)) throw new StandInServer.Fail(400, "imgData array required");
		JsonArray out = new JsonArray();
		for (JsonElement e : a) out.add(String.join(" ", texts(decodeB64(e.isJsonPrimitive() ? e.getAsString() : "", 0, 0))));
		return obj("result", out);
	}

	// Selvy v1: image_list[{index, columns=height, rows=width, image_data}] -> results[{index, results[{ocr_index, result{txt,box,char[]}}]}]
	JsonObject selvyV1(JsonObject q) {
		if (!(q.get("image_list") instanceof JsonArray a)) throw new StandInServer.Fail(400, "image_list array required");
		JsonArray out = new JsonArray();
		for (int i = 0; i < a.size(); i++) {
			JsonObject it = a.get(i).isJsonObject() ? a.get(i).getAsJsonObject() : new JsonObject();
			List<Line> lines = read(decodeB64(str(it, "image_data", ""), (int) StandInServer.num(it, "rows", 0), (int) StandInServer.num(it, "columns", 0)));
			JsonArray res = new JsonArray();
			for (Line ln : lines) {
				JsonArray chars = new JsonArray();
				for (Box wd : ln.words()) for (int c = 0, len = wd.txt().length(); c < len; c++) {	// word box split evenly over its characters
					Rectangle r = wd.r();
					int x0 = r.x + r.width * c / len, x1 = r.x + r.width * (c + 1) / len;
					chars.add(obj("result", box(wd.txt().substring(c, c + 1), new Rectangle(x0, r.y, x1 - x0, r.height))));
				}
				JsonObject rs = box(ln.txt(), ln.r());
				rs.add("char", chars);
				res.add(obj("ocr_index", res.size(), "result", rs));
			}
			out.add(obj("index", (int) StandInServer.num(it, "index", i), "results", res));
		}
		return obj("results", out, "image_count", a.size());
	}

	static JsonObject box(String txt, Rectangle r) {
		return obj("txt", txt, "x0", r.x, "y0", r.y, "x1", r.x + r.width, "y1", r.y + r.height);
	}

	// OCRBot: {"image":b64}; the client reads the raw body between the first '[' and the last ']'
	JsonObject imageOcr(JsonObject q) {
		BufferedImage bi = decodeB64(str(q, "image", ""), 0, 0);
		if (bi == null) throw new StandInServer.Fail(400, "image is not a decodable image");
		StringBuilder sb = new StringBuilder();
		List<String> t = texts(bi);
		t.forEach(s -> sb.append('[').append(s.replaceAll("[\\[\\]\"\\\\]", "")).append(']'));
		return obj("result", sb.toString(), "count", t.size());
	}
}
