package elbelor.mview.plugin;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;

import mview.plugin.mod.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client side of the host viewer link: looks the host's IRmiStubPduPlugin up in its RMI registry.
 * Without a host the plugin works on local files.
 */
public class PluginStubClt {
	protected static Logger log = LoggerFactory.getLogger(PluginStubClt.class);

	/**
	 * Created lazily in getInstance, under the class lock.
	 */
	private static PluginStubClt instance;

	// Registry connections give up after 2 s, so a missing host does not hang the UI.
	private static final RMIClientSocketFactory CSF = (h, p) -> {
		Socket s = new Socket();
		s.connect(new InetSocketAddress(h, p), 2000);
		return s;
	};

	/**
	 * The cached stub; null until a lookup succeeds, and null again after one fails.
	 */
	private IRmiStubPduPlugin pdu;

	private PluginStubClt() {
	}

	public static synchronized PluginStubClt getInstance() {
		if (instance == null)
			instance = new PluginStubClt();
		return instance;
	}

	/** Looks the host up again; false when no registry answers or nothing is bound. */
	public synchronized boolean isConnected() {
		Config cfg = Config.getInstance();
		String host = cfg.getHostRmiHost();
		int port = cfg.getHostRmiPort();
		String name = cfg.getHostRmiName();
		try {
			Registry reg = LocateRegistry.getRegistry(host, port, CSF);
			// getRegistry does not connect, so lookup is the first network call and the one that
			// CSF's 2 s limit guards.
			pdu = (IRmiStubPduPlugin) reg.lookup(name);
		} catch (Exception e) {
			log.info("no host viewer at {}:{}/{}: {}", host, port, name, e.toString());
			pdu = null;
		}
		return pdu != null;
	}

	/** The host's remote object (looked up if not yet), or null. */
	public synchronized IRmiStubPduPlugin getPduObj() {
		// The lookup is retried only while no stub is cached; a cached stub that has gone stale is
		// returned as it is.
		if (pdu == null)
			isConnected();
		return pdu;
	}
}
