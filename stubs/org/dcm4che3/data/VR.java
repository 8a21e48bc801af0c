// Stand-in replacement of dcm4che's VR: only the members this project calls.
package org.dcm4che3.data;

/** DICOM value representations; toString() gives the 2-letter code. */
public enum VR {
	AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OL, OV, OW, PN, SH, SL, SQ, SS, ST, SV, TM, UC, UI, UL, UN, UR, US, UT, UV;

	/** explicit-VR header has 2 reserved bytes and a 4-byte length */
	public boolean isLong() {
		return "OB OD OF OL OV OW SQ SV UC UN UR UT UV".contains(name());
	}

	/** value is character data (space padded, '\' separated) */
	public boolean isText() {
		return "AE AS CS DA DS DT IS LO LT PN SH ST TM UC UI UR UT".contains(name());
	}

	/** byte size of one binary value, for byte swapping */
	public int unit() {
		switch (this) {
			case AT: case OW: case SS: case US: return 2;
			case FL: case OF: case OL: case SL: case UL: return 4;
			case FD: case OD: case OV: case SV: case UV: return 8;
			default: return 1;
		}
	}
}
