package mview.plugin.mod;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the plugin: the AI, AI test, report and OCR server addresses, the AI model names
 * and where the host viewer's RMI registry is. Defaults ship as /mview/plugin/plugin.properties;
 * plugin.properties in the working folder (or the file named by -Dmview.plugin.config) overrides
 * them.
 */
public class Config {
	protected static Logger log = LoggerFactory.getLogger(Config.class);

	private static final String LOCAL = "http://127.0.0.1:18080";

	private static volatile Config instance = null;

	private final Properties props = new Properties();

	/** Every new Config re-reads the settings and becomes the shared instance. */
	public Config() {
		// The bundled defaults load first; the outside file then loads into the same Properties,
		// so its keys replace them.
		try (InputStream is = Config.class.getResourceAsStream("/mview/plugin/plugin.properties")) {
			// With no bundled file, props stays empty and every getter falls back to its built-in
			// default.
			if (is != null) props.load(is);
		} catch (Exception e) {
			log.error("default plugin config load failed", e);
		}
		// A missing file is not an error; only the defaults apply then.
		File f = new File(System.getProperty("mview.plugin.config", "plugin.properties"));
		if (f.exists()) {
			try (InputStream is = new FileInputStream(f)) {
				props.load(is);
			} catch (Exception e) {
				log.error("plugin config load failed {}", f, e);
			}
		}
		// The constructor publishes itself, so a later new Config() replaces what getInstance
		// returns.
		instance = this;
	}

	public static synchronized Config getInstance() {
		// The constructor stores itself in instance, so the new object is not assigned here.
		if (instance == null) new Config();
		return instance;
	}

	private String get(String key, String def) {
		String s = props.getProperty(key);
		// A blank value counts as unset, and values are trimmed.
		return s == null || s.isBlank() ? def : s.trim();
	}

	public String getAiServerAddress() {
		return get("ai.server", LOCAL);
	}

	public String getAiTestAddress() {
		return get("ai.test", LOCAL);
	}

	public String getReportAddress() {
		return get("report.server", LOCAL);
	}

	public String getOcrServerAddress() {
		return get("ocr.server", LOCAL);
	}

	public String getModel1() {
		return get("ai.model1", "Breast_EffB4_DN_SGD_201217_SWA_f09564_sens09854_spec09962.onnx");
	}

	public String getModel2() {
		return get("ai.model2", "Breast_EffB4_MO_SGD_201228_SWA_f09346_sens08620_spec09528.onnx");
	}

	/** Host of the host viewer's RMI registry. */
	public String getHostRmiHost() {
		return get("host.rmi.host", "127.0.0.1");
	}

	public int getHostRmiPort() {
		// A non-numeric port throws NumberFormatException to the caller.
		return Integer.parseInt(get("host.rmi.port", "1099"));
	}

	/** Name the host viewer binds its IRmiStubPduPlugin under. */
	public String getHostRmiName() {
		return get("host.rmi.name", "mview");
	}
}
