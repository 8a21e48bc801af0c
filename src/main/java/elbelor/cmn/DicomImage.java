package elbelor.cmn;

import java.awt.image.BufferedImage;

import elbelor.dcm.DcmDataSet;

/**
 * A decoded image with its DICOM data set (null for plain image files) and file path.
 */
public class DicomImage {
	private BufferedImage bi;
	private DcmDataSet ds;
	private String filePath;

	public DicomImage(BufferedImage bi, DcmDataSet ds, String filePath) {
		this.bi = bi;
		this.ds = ds;
		this.filePath = filePath;
	}

	public BufferedImage getBi() {
		return bi;
	}

	public DcmDataSet getDs() {
		return ds;
	}

	public String getFilePath() {
		return filePath;
	}

	public boolean isValid() {
		// False when decoding gave no pixels, even though a data set may be present.
		return bi != null;
	}

	/** Empty without a data set. */
	public String getSopInstUid() {
		return ds != null ? ds.findValue("SOPInstanceUID", "") : "";
	}
}
