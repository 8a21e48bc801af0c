/*
 * Builds a multipart/form-data request body in memory. Each addPart appends a boundary line, the
 * part headers and the content to one buffer. build copies that buffer and appends the closing
 * boundary to make an HTTP body publisher.
 */
package elbelor.util;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * multipart/form-data body; parts keep the order they are added in.
 */
public class MultipartBodyBuilder {
	/**
	 * Random per builder, so part content is unlikely to contain it; callers must put it in the
	 * Content-Type header through getBoundary.
	 */
	private final String boundary = "----elbelor" + UUID.randomUUID().toString().replace("-", "");
	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	public MultipartBodyBuilder addPart(String name, String value) {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n");
		return this;
	}

	public MultipartBodyBuilder addPart(String name, byte[] data, String filename, String contentType) {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
		bos.writeBytes(data);
		write("\r\n");
		return this;
	}

	public String getBoundary() {
		return boundary;
	}

	/**
	 * Leaves the buffer intact, so more parts can be added and build called again.
	 */
	public HttpRequest.BodyPublisher build() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bos.toByteArray());
		out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return HttpRequest.BodyPublishers.ofByteArray(out.toByteArray());
	}

	private void write(String s) {
		bos.writeBytes(s.getBytes(StandardCharsets.UTF_8));
	}
}
