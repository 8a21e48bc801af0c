// Stand-in replacement of dcm4che's Tag: only the members this project calls.
package org.dcm4che3.data;

/** Tag numbers (group << 16 | element); keywords and VRs are in ElementDictionary. */
public final class Tag {
	/**
	 * Only these tags are declared, unlike dcm4che's Tag, which has a constant for every standard
	 * attribute.
	 */
	public static final int FileMetaInformationGroupLength = 0x00020000;
	public static final int FileMetaInformationVersion = 0x00020001;
	public static final int MediaStorageSOPClassUID = 0x00020002;
	public static final int MediaStorageSOPInstanceUID = 0x00020003;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int ImplementationClassUID = 0x00020012;
	public static final int ImplementationVersionName = 0x00020013;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int StudyDate = 0x00080020;
	public static final int StudyTime = 0x00080030;
	public static final int AccessionNumber = 0x00080050;
	public static final int Modality = 0x00080060;
	public static final int ConversionType = 0x00080064;
	public static final int Manufacturer = 0x00080070;
	public static final int ReferringPhysicianName = 0x00080090;
	public static final int OperatorsName = 0x00081070;
	public static final int ReferencedSeriesSequence = 0x00081115;
	public static final int ReferencedImageSequence = 0x00081140;
	public static final int PatientName = 0x00100010;
	public static final int PatientID = 0x00100020;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientSex = 0x00100040;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int SeriesNumber = 0x00200011;
	public static final int InstanceNumber = 0x00200013;
	public static final int SamplesPerPixel = 0x00280002;
	public static final int PhotometricInterpretation = 0x00280004;
	public static final int PlanarConfiguration = 0x00280006;
	public static final int NumberOfFrames = 0x00280008;
	public static final int Rows = 0x00280010;
	public static final int Columns = 0x00280011;
	public static final int BitsAllocated = 0x00280100;
	public static final int BitsStored = 0x00280101;
	public static final int PixelRepresentation = 0x00280103;
	public static final int SmallestImagePixelValue = 0x00280106;
	public static final int LargestImagePixelValue = 0x00280107;
	public static final int BurnedInAnnotation = 0x00280301;
	public static final int WindowCenter = 0x00281050;
	public static final int WindowWidth = 0x00281051;
	public static final int RescaleIntercept = 0x00281052;
	public static final int RescaleSlope = 0x00281053;
	public static final int RedPaletteColorLookupTableDescriptor = 0x00281101;
	public static final int RedPaletteColorLookupTableData = 0x00281201;
	public static final int DocumentTitle = 0x00420010;
	public static final int EncapsulatedDocument = 0x00420011;
	public static final int MIMETypeOfEncapsulatedDocument = 0x00420012;
	public static final int PixelData = 0x7FE00010;
	public static final int Item = 0xFFFEE000;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SequenceDelimitationItem = 0xFFFEE0DD;

	private Tag() {}
}
