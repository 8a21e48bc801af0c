/*
 * Bundles the patient and study tags of one study with its image models. All values are fixed by
 * the constructor, and only the image list is read back out.
 */
package mview.plugin.ctr;

import java.util.List;

/**
 * A study: patient and study tags with its image models.
 */
public class BiRadsStudyModel {
	private String patientName;
	private String patientId;
	private String patientSex;
	private String patientAge;
	private String modality;
	private String bodyPart;
	private String studyDate;
	private String refPhysicianName;
	private String institutionName;
	private final List<BiRadsImageModel> listImgModel;

	/** listImgModel is kept, not copied. */
	public BiRadsStudyModel(String patientName, String patientId, String patientSex, String patientAge, String modality, String bodyPart, String studyDate, String refPhysicianName, String institutionName, List<BiRadsImageModel> listImgModel) {
		this.patientName = patientName;
		this.patientId = patientId;
		this.patientSex = patientSex;
		this.patientAge = patientAge;
		this.modality = modality;
		this.bodyPart = bodyPart;
		this.studyDate = studyDate;
		this.refPhysicianName = refPhysicianName;
		this.institutionName = institutionName;
		this.listImgModel = listImgModel;
	}

	/**
	 * Returns the list passed to the constructor, which SmartReportDataModel(BiRadsStudyModel)
	 * also adopts, so both holders see the same additions and removals.
	 */
	public List<BiRadsImageModel> getListImgModel() {
		return listImgModel;
	}
}
