package test;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The servers' stand-in (stubs/standin) on port 18080, which elbelor.properties points at. */
public class StandIn {
	protected static Logger log = LoggerFactory.getLogger(StandIn.class);

	static final int PORT = 18080;

	/** Starts the stand-in in this JVM, without a record file, unless something answers already. */
	public static synchronized void ensure() throws Exception {
		if (answers()) return;
		System.setProperty("standin.persist", "false");
		standin.StandInServer.main(new String[] { String.valueOf(PORT) });
		log.info("stand-in started on {}", PORT);
	}

	static boolean answers() {
		try {
			// Only status 200 counts; a refused connection, timeout or any other exception reads
			// as nothing running.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/ocr/common/batched-easyocr-en").openConnection();
			c.setRequestMethod("HEAD");
			c.setConnectTimeout(1000);
			return c.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}
}
