/*
 * Starts one local HTTP server for the whole class and checks HttpPostMessenger against it: JSON
 * posts, multipart image and file uploads, error statuses, unparsable replies and connection
 * checks. Each context answers in a fixed way through reply, and the server is stopped after all
 * tests. The last test uses a plain socket that never answers, to show that the configured
 * timeouts end a connection check.
 */
package test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import elbelor.mod.HttpPostMessenger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpPostMessengerTest {
	static HttpServer srv;
	static String url;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 picks a free port, and url is then built from the port actually bound.
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// echoes the posted JSON with a sum of a and b
		srv.createContext("/sum", ex -> {
			// A HEAD request carries no body, so it gets an empty 200 before any parsing.
			if (ex.getRequestMethod().equals("HEAD")) { reply(ex, 200, ""); return; }
			JsonObject jso = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			// The name is echoed as its JSON text, quotes included, so a non-ASCII value checks
			// that both request and reply keep UTF-8 intact.
			reply(ex, 200, "{\"sum\":" + (jso.get("a").getAsInt() + jso.get("b").getAsInt()) + ",\"name\":" + jso.get("name") + "}");
		});
		// reads the multipart body: part names and the size of the last PNG
		srv.createContext("/img", ex -> {
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = ex.getRequestBody().readAllBytes();
			// ISO-8859-1 maps each byte to one char and back, so the PNG bytes survive the string
			// split unchanged.
			String s = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = ct.substring(ct.indexOf("boundary=") + 9);
			String[] parts = s.split("--" + boundary);
			StringBuilder names = new StringBuilder();
			BufferedImage last = null;
			for (String p : parts) {
				int i = p.indexOf("name=\"");
				if (i < 0) continue;
				// Skips the six characters of name=" and appends each part name with a comma,
				// giving for example metaData,images,images,.
				names.append(p, i + 6, p.indexOf('"', i + 6)).append(',');
				int d = p.indexOf("\r\n\r\n");
				// d + 4 skips the blank line that ends the part headers, and length - 2 drops the
				// CRLF before the next boundary; a later PNG part overwrites last.
				if (p.contains("image/png"))
					last = ImageIO.read(new ByteArrayInputStream(p.substring(d + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1)));
			}
			// last stays null when no PNG part arrives, so this endpoint needs at least one image.
			reply(ex, 200, "[{\"names\":\"" + names + "\",\"w\":" + last.getWidth() + ",\"h\":" + last.getHeight() + "}]");
		});
		srv.createContext("/text", ex -> reply(ex, 200, "not json {"));
		srv.createContext("/fail", ex -> reply(ex, 500, "{}"));
		srv.start();
		url = "http://127.0.0.1:" + srv.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		srv.stop(0);
	}

	static void reply(HttpExchange ex, int code, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// For HEAD, -1 tells HttpServer there is no response body, and none is written.
		ex.sendResponseHeaders(code, ex.getRequestMethod().equals("HEAD") ? -1 : b.length);
		if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(b);
		ex.close();
	}

	@Test
	void postJson() {
		JsonObject req = new JsonObject();
		req.addProperty("a", 2);
		req.addProperty("b", 40);
		req.addProperty("name", "한글");
		JsonElement res = new HttpPostMessenger(url, "/sum").requestPost(req);
		Assertions.assertEquals(42, res.getAsJsonObject().get("sum").getAsInt());
		Assertions.assertEquals("한글", res.getAsJsonObject().get("name").getAsString());
	}

	@Test
	void postImages() {
		List<BufferedImage> imgs = List.of(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), new BufferedImage(30, 40, BufferedImage.TYPE_BYTE_GRAY));
		// The second image (30 x 40 gray) is the last PNG part, so its width of 30 is reported.
		JsonObject res = new HttpPostMessenger(url, "/img").requestPostImages(imgs).getAsJsonArray().get(0).getAsJsonObject();
		Assertions.assertEquals("metaData,images,images,", res.get("names").getAsString());
		Assertions.assertEquals(30, res.get("w").getAsInt());
		res = new HttpPostMessenger(url, "/img").requestPostFiles(imgs).getAsJsonArray().get(0).getAsJsonObject();
		Assertions.assertEquals("metaData,files,files,", res.get("names").getAsString());
		// An empty image list yields null.
		Assertions.assertNull(new HttpPostMessenger(url, "/img").requestPostImages(List.of()));
	}

	@Test
	void failures() {
		HttpPostMessenger m = new HttpPostMessenger(url, "/fail");
		Assertions.assertNull(m.requestPost(new JsonObject()));
		// The status of a failed request can still be read after requestPost has returned null.
		Assertions.assertEquals(500, m.getResponseCode());
		Assertions.assertNull(new HttpPostMessenger(url, "/text").requestPost(new JsonObject()));
		Assertions.assertTrue(new HttpPostMessenger(url, "/sum").checkConnection());
		// With nothing listening on port 1, the check fails.
		Assertions.assertFalse(new HttpPostMessenger("http://127.0.0.1:1", "/sum").checkConnection());
	}

	@Test
	void checkOfASilentServerEndsAtTheReadTimeout() throws IOException {
		// the connection is accepted (backlog) but never answered
		try (ServerSocket silent = new ServerSocket(0)) {
			HttpPostMessenger m = new HttpPostMessenger("http://127.0.0.1:" + silent.getLocalPort(), "/sum");
			// With 500 ms timeouts the check must give up by itself; the preemptive 10 s limit
			// fails the test instead of letting it hang.
			m.setTimeout(500, 500);
			Assertions.assertFalse(Assertions.assertTimeoutPreemptively(Duration.ofSeconds(10), m::checkConnection));
		}
	}
}
