/*
 * Logs at debug level the milliseconds since construction or the last beg, prefixed by the label.
 */
package elbelor.etc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the time elapsed since beg().
 */
public class TimeSpan {
	protected static Logger log = LoggerFactory.getLogger(TimeSpan.class);

	private String label = "";
	/**
	 * Set at construction too, so elapsed works before any beg call.
	 */
	private long t0 = System.currentTimeMillis();

	public void beg(String label) {
		this.label = label;
		t0 = System.currentTimeMillis();
	}

	public void elapsed(String msg) {
		log.debug("{} {} : {} ms", label, msg, System.currentTimeMillis() - t0);
	}

	public void end() {
		elapsed("end");
	}
}
