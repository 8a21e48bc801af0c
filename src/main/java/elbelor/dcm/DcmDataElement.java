package elbelor.dcm;

import java.io.Serializable;

/**
 * One flattened DICOM element: keyword, group and element numbers, VR, value length and value.
 */
public class DcmDataElement implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String group;
	private String element;
	private String vr;
	private int vl;
	private String value;

	/**
	 * Everything is stored as given. vl is not checked against value.
	 */
	public DcmDataElement(String name, String group, String element, String vr, int vl, String value) {
		this.name = name;
		this.group = group;
		this.element = element;
		this.vr = vr;
		this.vl = vl;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
