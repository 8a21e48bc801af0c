package elbelor.mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.Config;

/**
 * Checks that the servers the library talks to answer.
 */
public class ServerChecker {
	protected static Logger log = LoggerFactory.getLogger(ServerChecker.class);

	/** true when the login/report server answers a HEAD request. */
	public static boolean checkLoginServerAlive() {
		Config c = Config.getInstance();
		String url = c.convertUrl(c.getString("common/server/Login_Report/connect", "http://192.168.0.202:7393"));
		// Only a connectivity check, so the body is empty.
		boolean alive = new HttpPostMessenger(url, "").checkConnection();
		// A dead server is only logged, never thrown; callers decide from the return value.
		if (!alive) log.warn("login server is not alive : {}", url);
		return alive;
	}
}
