package elbelor.dcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Keyword;
import org.dcm4che3.util.TagUtils;

/**
 * A DICOM data set flattened into a list of elements in tag order, nested items inline.
 */
public class DcmDataSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<DcmDataElement> elements = new ArrayList<>();

	/**
	 * Adds the elements of attr to dds (a new set when null), nested items inline; a null attr
	 * leaves dds as it is.
	 */
	public static DcmDataSet retrieveDataSet(Attributes attr, DcmDataSet dds) {
		if (dds == null)
			dds = new DcmDataSet();
		if (attr == null)
			return dds;
		// A sequence is not added as an element. The elements of its first item appear in its
		// place, in tag order.
		for (int tag : attr.tags()) {
			Attributes nested = attr.getNestedDataset(tag);
			if (nested != null) {
				retrieveDataSet(nested, dds);
				continue;
			}
			String val = attr.getString(tag);
			// vl is the string length before '^' is removed, so "DOE^JOHN" gives vl 8 and the
			// value "DOEJOHN".
			dds.add(new DcmDataElement(Keyword.valueOf(tag), String.valueOf(TagUtils.groupNumber(tag)), String.valueOf(TagUtils.elementNumber(tag)), attr.getVR(tag).toString(), val == null ? 0 : val.length(), val == null ? null : val.replace("^", "")));
		}
		return dds;
	}

	public void add(DcmDataElement de) {
		elements.add(de);
	}

	/** The first value under the keyword, or def when it is missing or null. */
	public String findValue(String keyword, String def) {
		// Linear scan where the first match wins, so a top-level element shadows a later nested
		// one with the same keyword.
		for (DcmDataElement de : elements) {
			if (keyword.equals(de.getName()))
				return de.getValue() != null ? de.getValue() : def;
		}
		return def;
	}
}
