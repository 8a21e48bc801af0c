/*
 * Loads every frame of a DICOM file into DicomImage objects that share one data set. The file is
 * opened twice. A DicomInputStream reads the file meta information and the data set, then an
 * ImageInputStream feeds dcm4che's DicomImageReader, which decodes the pixel frames.
 */
package mview.plugin.bus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.DicomImage;
import elbelor.dcm.DcmDataSet;
import elbelor.img.ImgProc;

/**
 * Reads the frames of a DICOM file with the dcm4che image reader.
 */
public class Dcm4che3ImgReader {
	protected static Logger log = LoggerFactory.getLogger(Dcm4che3ImgReader.class);

	/** One DicomImage per frame with the file's data set; empty when the file can't be read. */
	public static List<DicomImage> loadImgs(File f) {
		List<DicomImage> res = new ArrayList<>();
		try (DicomInputStream dis = new DicomInputStream(f)) {
			DcmDataSet ds = DcmDataSet.retrieveDataSet(dis.readFileMetaInformation(), null);
			DcmDataSet.retrieveDataSet(dis.readDataset(), ds);

			DicomImageReader reader = new DicomImageReader(null);
			try (ImageInputStream iis = ImageIO.createImageInputStream(f)) {
				reader.setInput(iis);
				DicomImageReadParam param = (DicomImageReadParam) reader.getDefaultReadParam();
				for (int i = 0; i < reader.getNumImages(false); i++) {
					BufferedImage bi = reader.read(i, param);
					// Palette-colour frames are converted to RGB, so later code gets direct colour
					// pixels.
					if (bi.getColorModel() instanceof PaletteColorModel)
						bi = ImgProc.convert(bi, BufferedImage.TYPE_INT_RGB);
					res.add(new DicomImage(bi, ds, f.getAbsolutePath()));
				}
			}
			reader.dispose();
		} catch (Exception e) {
			// Frames decoded before a failure stay in the list, so the result can be partial
			// rather than empty.
			log.warn("loadImgs failed {}", f, e);
		}
		return res;
	}
}
