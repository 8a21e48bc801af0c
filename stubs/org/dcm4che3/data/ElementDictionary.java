// Stand-in replacement of dcm4che's ElementDictionary: only the members this project calls.
package org.dcm4che3.data;

import java.util.HashMap;
import java.util.Map;

/** The one tag table of the stand-in: tag, VR and keyword. */
public final class ElementDictionary {
	private static final Map<Integer, String[]> DICT = new HashMap<>();
	static {
		String t = """
			00020000 UL FileMetaInformationGroupLength
			00020001 OB FileMetaInformationVersion
			00020002 UI MediaStorageSOPClassUID
			00020003 UI MediaStorageSOPInstanceUID
			00020010 UI TransferSyntaxUID
			00020012 UI ImplementationClassUID
			00020013 SH ImplementationVersionName
			00020016 AE SourceApplicationEntityTitle
			00080005 CS SpecificCharacterSet
			00080008 CS ImageType
			00080016 UI SOPClassUID
			00080018 UI SOPInstanceUID
			00080020 DA StudyDate
			00080021 DA SeriesDate
			0008002A DT AcquisitionDateTime
			00080030 TM StudyTime
			00080031 TM SeriesTime
			00080050 SH AccessionNumber
			00080060 CS Modality
			00080064 CS ConversionType
			00080070 LO Manufacturer
			00080080 LO InstitutionName
			00080090 PN ReferringPhysicianName
			00081030 LO StudyDescription
			0008103E LO SeriesDescription
			00081070 PN OperatorsName
			00081115 SQ ReferencedSeriesSequence
			00081140 SQ ReferencedImageSequence
			00082144 IS RecommendedDisplayFrameRate
			00100010 PN PatientName
			00100020 LO PatientID
			00100030 DA PatientBirthDate
			00100040 CS PatientSex
			00101010 AS PatientAge
			00180015 CS BodyPartExamined
			00180050 DS SliceThickness
			00181063 DS FrameTime
			00185101 CS ViewPosition
			0020000D UI StudyInstanceUID
			0020000E UI SeriesInstanceUID
			00200011 IS SeriesNumber
			00200013 IS InstanceNumber
			00200032 DS ImagePositionPatient
			00200037 DS ImageOrientationPatient
			00200062 CS ImageLaterality
			00201041 DS SliceLocation
			00280002 US SamplesPerPixel
			00280004 CS PhotometricInterpretation
			00280006 US PlanarConfiguration
			00280008 IS NumberOfFrames
			00280009 AT FrameIncrementPointer
			00280010 US Rows
			00280011 US Columns
			00280030 DS PixelSpacing
			00280100 US BitsAllocated
			00280101 US BitsStored
			00280102 US HighBit
			00280103 US PixelRepresentation
			00280106 US SmallestImagePixelValue
			00280107 US LargestImagePixelValue
			00280301 CS BurnedInAnnotation
			00281050 DS WindowCenter
			00281051 DS WindowWidth
			00281052 DS RescaleIntercept
			00281053 DS RescaleSlope
			00281101 US RedPaletteColorLookupTableDescriptor
			00281102 US GreenPaletteColorLookupTableDescriptor
			00281103 US BluePaletteColorLookupTableDescriptor
			00281201 OW RedPaletteColorLookupTableData
			00281202 OW GreenPaletteColorLookupTableData
			00281203 OW BluePaletteColorLookupTableData
			00420010 ST DocumentTitle
			00420011 OB EncapsulatedDocument
			00420012 LO MIMETypeOfEncapsulatedDocument
			7FE00010 OW PixelData
			""";
		for (String line : t.split("\n")) {
			String[] f = line.trim().split(" ");
			if (f.length == 3)
				DICT.put(Integer.parseUnsignedInt(f[0], 16), new String[] { f[1], f[2] });
		}
	}

	/** keyword of a tag, "" when unknown (privateCreator is ignored) */
	public static String keywordOf(int tag, String privateCreator) {
		// Only the tags in the table above have a keyword here, so any other standard tag gives
		// "", unlike dcm4che, whose dictionary covers the whole standard; the private creator is
		// not used to look up a private dictionary either.
		String[] e = DICT.get(tag);
		return e == null ? "" : e[1];
	}

	/** VR for Implicit VR parsing: table, group length UL, private creator LO, else UN */
	public static VR vrOf(int tag, String privateCreator) {
		// A standard tag missing from the table falls through to UL, LO or UN here, where dcm4che
		// would give its dictionary VR.
		String[] e = DICT.get(tag);
		if (e != null)
			return VR.valueOf(e[0]);
		if ((tag & 0xFFFF) == 0)
			return VR.UL;
		if ((tag & 0x10000) != 0 && (tag & 0xFF00) == 0 && (tag & 0xFF) >= 0x10)
			return VR.LO;
		return VR.UN;
	}

	private ElementDictionary() {}
}
