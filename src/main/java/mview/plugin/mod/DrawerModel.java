package mview.plugin.mod;

import java.util.ArrayList;
import java.util.List;

import elbelor.geom.Rc;

/**
 * What is sent with an image to the report server: user, patient, study time, tag,
 * manufacturer, source file and the crop rectangles (roi1, roi2).
 */
public class DrawerModel {
	/**
	 * Every string starts as "", so a getter returns null only if a setter was given null.
	 */
	private String userId = "";
	private String patientId = "";
	private String patientName = "";
	private String patientAge = "";
	private String dicomTime = "";
	private String tag = "";
	private String manufacturer = "";
	private String filePath = "";
	private String fileName = "";
	/**
	 * The list is final and never replaced, so references from getCropRcList stay valid for this
	 * model's whole life.
	 */
	private final List<Rc> cropRcList = new ArrayList<Rc>();

	/** Live list; the callers add to it. */
	public List<Rc> getCropRcList() {
		return cropRcList;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientAge(String patientAge) {
		this.patientAge = patientAge;
	}

	public String getPatientAge() {
		return patientAge;
	}

	/** yyyyMMdd or yyyy-MM-dd HH:mm[:ss] */
	public void setDicomTime(String dicomTime) {
		// Stored as given; neither format is checked here.
		this.dicomTime = dicomTime;
	}

	public String getDicomTime() {
		return dicomTime;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
