package elbelor.dcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A DICOM data set flattened into a list of elements in tag order, nested items inline.
 */
public class DcmDataSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<DcmDataElement> elements = new ArrayList<>();

	public void add(DcmDataElement de) {
		elements.add(de);
	}

	/** The first value under the keyword, or def when it is missing or null. */
	public String findValue(String keyword, String def) {
		for (DcmDataElement de : elements) {
			if (keyword.equals(de.getName()))
				return de.getValue() != null ? de.getValue() : def;
		}
		return def;
	}
}
