/*
 * Carries a DicomImage's image, data set and path through Java serialization, with the image
 * wrapped in SerializableBi.
 */
package elbelor.cmn;

import java.io.Serializable;

import elbelor.dcm.DcmDataSet;
import elbelor.img.SerializableBi;

/**
 * A DicomImage that can travel over RMI.
 */
public class SerializableDicomImage implements Serializable {
	private static final long serialVersionUID = 1L;

	private SerializableBi sbi;
	private DcmDataSet ds;
	private String filePath;

	public SerializableDicomImage(DicomImage img) {
		// A null image stays null here and in getDcmImg.
		sbi = img.getBi() != null ? new SerializableBi(img.getBi()) : null;
		ds = img.getDs();
		filePath = img.getFilePath();
	}

	public DicomImage getDcmImg() {
		// Builds a new DicomImage on each call.
		return new DicomImage(sbi != null ? sbi.getBi() : null, ds, filePath);
	}
}
