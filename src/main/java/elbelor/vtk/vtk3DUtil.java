package elbelor.vtk;

import elbelor.cmn.Enums.MGViewPosition;

public class vtk3DUtil {

	/** DICOM ImageLaterality (R/L) and ViewPosition (CC/MLO/AP) to a view position. */
	public static MGViewPosition getmgViewPosition(String laterality, String viewPosition) {
		try {
			// Both are trimmed, upper-cased and joined, so " r " and "mlo" look up RMLO; null or
			// no match gives Undefined.
			return MGViewPosition.valueOf(laterality.trim().toUpperCase() + viewPosition.trim().toUpperCase());
		} catch (Exception e) {
			return MGViewPosition.Undefined;
		}
	}
}
