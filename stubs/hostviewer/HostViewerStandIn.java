/*
 * Stand-in for the host viewer (mView), for local runs and tests: it serves the images of a folder
 * to the plugin over RMI, as mView would.
 *   java -cp ... hostviewer.HostViewerStandIn <folder> [userId] [userName]
 * -Dmview.rmi.port (1099), -Dmview.rmi.name (mview); -Dmview.ocr.ip and -Dmview.ocr.port (else no OCR server).
 */
package hostviewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.DicomImage;
import elbelor.cmn.SerializableDicomImage;
import elbelor.dcm.DcmDataSet;
import elbelor.geom.Sz;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.rpt.LoadedReport;
import mview.plugin.bus.Dcm4che3ImgReader;

public class HostViewerStandIn implements IRmiStubPduPlugin {
	protected static Logger log = LoggerFactory.getLogger(HostViewerStandIn.class);

	// Held so that neither is collected while the program runs.
	private static Registry registry;
	private static HostViewerStandIn instance;

	private final List<SerializableDicomImage> imgs = new ArrayList<>();
	private final HashMap<String, String> user = new HashMap<>();
	private final HashMap<String, Object> selected = new HashMap<>();
	private DcmDataSet ds; // header of the first DICOM file, or null
	private Sz spacing = new Sz(1., 1.);

	HostViewerStandIn(File folder, String userId, String userName) throws IOException {
		File[] files = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(dcm|png|jpe?g)"));
		if (files == null)
			throw new IOException("not a folder: " + folder);
		Arrays.sort(files, Comparator.comparing(File::getName));
		for (File f : files) {
			try {
				List<DicomImage> frames = f.getName().toLowerCase().endsWith(".dcm") ? Dcm4che3ImgReader.loadImgs(f)
						: List.of(new DicomImage(ImageIO.read(f), null, f.getPath()));
				for (DicomImage di : frames != null ? frames : List.<DicomImage>of()) {
					if (ds == null && di.getDs() != null)
						ds = di.getDs();
					if (di.isValid())
						imgs.add(new SerializableDicomImage(di));
					else
						log.warn("no image in {}", f);
				}
			} catch (Exception e) {
				log.warn("skipped {}: {}", f, e.toString());
			}
		}
		for (int i = 1; i <= imgs.size(); i++)
			selected.put(String.valueOf(i), Boolean.TRUE);
		readSpacing();

		user.put("sessionId", UUID.randomUUID().toString());
		user.put("id", userId);
		user.put("pw", "");
		user.put("role", "doctor");
		user.put("name", userName);
		user.put("group", "");
		user.put("dns", "");
		user.put("expiration", "0");
	}

	/** PixelSpacing ("row\col" mm), else the US region's PhysicalDeltaX/Y (cm); stays 1.0 (unset) without either. */
	private void readSpacing() {
		try {
			String[] ps = val("PixelSpacing").split("\\\\");
			if (!ps[0].isBlank()) {
				double row = Double.parseDouble(ps[0].trim());
				spacing = new Sz(ps.length > 1 ? Double.parseDouble(ps[1].trim()) : row, row);
			} else if (!val("PhysicalDeltaX").isBlank()) {
				double x = Math.abs(Double.parseDouble(val("PhysicalDeltaX").trim())) * 10;
				String y = val("PhysicalDeltaY");
				spacing = new Sz(x, y.isBlank() ? x : Math.abs(Double.parseDouble(y.trim())) * 10);
			}
		} catch (NumberFormatException e) {
			log.warn("bad pixel spacing: {}", e.toString());
		}
	}

	private String val(String keyword) {
		return ds != null ? ds.findValue(keyword, "") : "";
	}

	@Override
	public Map<String, String> plugin_getUserInfo() {
		return user;
	}

	@Override
	public Sz plugin_getPixelSpacing() {
		return spacing;
	}

	/** Every image of the folder, whatever the modality asked for. */
	@Override
	public List<SerializableDicomImage> plugin_getDcmImgs(String modality) {
		log.info("plugin_getDcmImgs({}): {} images", modality, imgs.size());
		return imgs;
	}

	@Override
	public String plugin_getStdinstuid() {
		return val("StudyInstanceUID");
	}

	@Override
	public String plugin_getPatientName() {
		return val("PatientName");
	}

	@Override
	public String plugin_getPatientId() {
		return val("PatientID");
	}

	@Override
	public String plugin_getPatientSex() {
		return val("PatientSex");
	}

	@Override
	public String plugin_getPatientAge() {
		return val("PatientAge");
	}

	@Override
	public String plugin_getModality() {
		return val("Modality");
	}

	@Override
	public String plugin_getBodyPart() {
		return val("BodyPartExamined");
	}

	@Override
	public String plugin_getStudyDate() {
		return val("StudyDate");
	}

	@Override
	public String plugin_getRefPhysicianName() {
		return val("ReferringPhysicianName");
	}

	@Override
	public String plugin_getInstitutionName() {
		return val("InstitutionName");
	}

	@Override
	public List<LoadedReport> plugin_getUserReportToShow() {
		return null;
	}

	@Override
	public List<String> plugin_getOcrServerIpPort() {
		String ip = System.getProperty("mview.ocr.ip"), port = System.getProperty("mview.ocr.port");
		return ip != null && port != null ? new ArrayList<>(List.of(ip, port)) : null;
	}

	@Override
	public Map<String, Object> plugin_getSelectedViewports2() {
		return selected;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: hostviewer.HostViewerStandIn <folder> [userId] [userName]");
			System.exit(2);
		}
		int port = Integer.getInteger("mview.rmi.port", 1099);
		String name = System.getProperty("mview.rmi.name", "mview");
		String userId = args.length > 1 ? args[1] : "demo_user";
		instance = new HostViewerStandIn(new File(args[0]), userId, args.length > 2 ? args[2] : userId);

		// Loopback only; stubs point at 127.0.0.1 unless java.rmi.server.hostname says otherwise.
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMIServerSocketFactory ssf = p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
		registry = LocateRegistry.createRegistry(port, null, ssf);
		registry.rebind(name, UnicastRemoteObject.exportObject(instance, 0, null, ssf));
		log.info("serving {} images of {} as '{}' on port {}", instance.imgs.size(), args[0], name, port);
	}
}
