package mview.plugin.mod;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes text lines (CSV rows) to the file dir + fileName. getDir() is null until a stream is
 * opened and again after it is closed, so the next export opens a new file.
 */
public class RecursiveDiagLogWriter {
	protected static Logger log = LoggerFactory.getLogger(RecursiveDiagLogWriter.class);

	private String dir = null;
	private BufferedWriter bw = null;

	public synchronized String getDir() {
		return dir;
	}

	public synchronized void openWriteStream(String dir, String fileName) {
		File f = new File(dir + fileName);
		try {
			bw = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8);
			// dir is set only once the file is open, so after a failed open getDir() keeps the
			// value it had before.
			this.dir = dir;
			log.trace("csv opened {}", f.getAbsolutePath());
		} catch (IOException e) {
			log.warn("csv open failed {}", f, e);
		}
	}

	/** Adds the line separator. Lines are dropped while no file is open. */
	public synchronized void writeLineStream(String line) {
		if (bw == null) return;
		try {
			bw.write(line);
			bw.newLine();
			// Flushed after every line, so rows already written are in the file while the export
			// runs, even if close never comes.
			bw.flush();
		} catch (IOException e) {
			log.warn("csv write failed", e);
		}
	}

	public synchronized void closeWriteStream() {
		try {
			if (bw != null) bw.close();
		} catch (IOException e) {
			log.warn("csv close failed", e);
		}
		// Cleared even when close throws, so the next export opens a new file.
		bw = null;
		dir = null;
	}
}
