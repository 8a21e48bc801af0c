package elbelor.cmn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.dcm.DcmDataSet;

/**
 * Decodes every frame of a DICOM file with an external decoder command (dcmtk's dcmj2pnm by
 * default, which decodes native and JPEG frames; set by "common/dicom/decoder"), which writes
 * one PNG per frame.
 */
public class ExtCmdLoader {
	protected static Logger log = LoggerFactory.getLogger(ExtCmdLoader.class);

	private static final ExtCmdLoader instance = new ExtCmdLoader();

	public static ExtCmdLoader getInstance() {
		return instance;
	}

	/** One DicomImage per frame with the file's data set; empty when decoding fails. */
	public List<DicomImage> loadImgs(File dcmFile, DcmDataSet ds) {
		List<DicomImage> res = new ArrayList<>();
		Path dir = null;
		try {
			// The file meta information and the main data set go into one DcmDataSet, which every
			// frame then shares.
			if (ds == null) {
				try (DicomInputStream dis = new DicomInputStream(dcmFile)) {
					ds = DcmDataSet.retrieveDataSet(dis.readFileMetaInformation(), null);
					DcmDataSet.retrieveDataSet(dis.readDataset(), ds);
				}
			}
			dir = Files.createTempDirectory("extcmd");
			String cmd = Config.getInstance().getString("common/dicom/decoder", "dcmj2pnm");
			// +Fa asks for all frames and +on for PNG output. "frame" is the stem of each output
			// file name.
			Process p = new ProcessBuilder(cmd, "+Fa", "+on", dcmFile.getAbsolutePath(), dir.resolve("frame").toString()).redirectErrorStream(true).start();
			// The merged output is read before waitFor, so a full pipe cannot block the decoder.
			String out = new String(p.getInputStream().readAllBytes());
			// A non-zero exit is only logged; any PNGs already written are still loaded.
			if (p.waitFor() != 0) log.warn("{} failed : {}", cmd, out);
			File[] pngs = dir.toFile().listFiles((d, n) -> n.endsWith(".png"));
			// frame.0.png, frame.1.png, ... in frame order
			Arrays.sort(pngs, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replaceAll("\\D", "0" ).replaceAll("^0*(\\d)", "$1"))));
			for (File f : pngs)
				res.add(new DicomImage(ImageIO.read(f), ds, dcmFile.getAbsolutePath()));
		} catch (Exception e) {
			log.warn("loadImgs failed {}", dcmFile, e);
		} finally {
			// Runs on success and failure alike. Only top-level files are deleted before the
			// folder.
			if (dir != null) {
				File[] fs = dir.toFile().listFiles();
				if (fs != null) for (File f : fs) f.delete();
				dir.toFile().delete();
			}
		}
		return res;
	}
}
