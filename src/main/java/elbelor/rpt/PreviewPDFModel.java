/*
 * Loads a PDF with PDFBox and renders its pages as AWT or JavaFX images for preview, and
 * separately wraps a PDF file into a DICOM Encapsulated PDF object built from a study model. The
 * document and renderer are shared state set by loadPDF and cleared by close, and each render
 * method returns null while nothing is loaded. loadPDF must succeed before any page is rendered,
 * and close releases the PDFBox document when done. Pdf2dcm is static, uses none of that state,
 * and turns failures during the write into a false result.
 */
package elbelor.rpt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import elbelor.util.VideoUtil;
import elbelor.vm.StudyModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewPDFModel {
	/**
	 * Slf4j logger
	 */
	protected static Logger log = LoggerFactory.getLogger(PreviewPDFModel.class);
	/**
	 * PDF user space is 72 units per inch, so zoom 1 renders a page at its natural size.
	 */
	final float DEFAULT_DPI = 72;

	private PDDocument document = null;
	private PDFRenderer renderer = null;
	/**
	 * Tracks whether loadPDF last succeeded; close clears it.
	 */
	boolean bLoaded = false;

	public PreviewPDFModel() {
	}

	public PreviewPDFModel(String path) {
		loadPDF(path);
	}

	public int numPages() {
		if (document == null)
			return 0;
		return document.getPages().getCount();
	}

	/**
	 * Calling it again after a close does nothing beyond clearing the flag. A failing document
	 * close is only printed, and the fields are cleared either way.
	 */
	public void close() {
		if (renderer != null){
			renderer=null;
		}
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			document = null;
		}
		bLoaded = false;
	}

	public BufferedImage getBufferedImage(int pageNumber) {
		if (renderer == null)
			return null;
		try {
			// Page numbers are zero-based and renderImage uses 72 DPI. Render failures become
			// UncheckedIOException, so callers need no checked handling.
			return renderer.renderImage(pageNumber);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new UncheckedIOException(
					"PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
		}
	}

	/**
	 * Builds a placeholder thumbnail: page 0 with a PDF icon drawn at its centre and a hint text
	 * below it.
	 */
	public BufferedImage getFirstpageBufferedImage( ) {
		if (renderer == null)
			return null;
		try {
			BufferedImage pageImage = renderer.renderImage(0);
	        Graphics2D g = (Graphics2D)pageImage.getGraphics();
	        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g.setColor(Color.black);

	        // The icon is loaded from the classpath resource res/img/pdf.png.
	        var urlImage = getClass().getClassLoader().getResource("res/img/pdf.png");
	        BufferedImage imgPdfIcon = ImageIO.read(urlImage);

			// Centring example: a 612-pixel-wide page and a 100-pixel icon give x = 256.
			int centerx = (int)((pageImage.getWidth( ) - imgPdfIcon.getWidth(null)) / 2.0);
			int centery = (int)((pageImage.getHeight( ) - imgPdfIcon.getHeight(null)) / 2.0);
	        g.drawImage(imgPdfIcon, centerx, centery, null);
	        // The text box starts at twice the icon height from the top and spans the rest of the
	        // page.
	        VideoUtil.drawCenteredString( g,
	        		"Use the right-click menu \nto open with external viewer",
	        		new Rectangle(0,imgPdfIcon.getHeight(null)*2,pageImage.getWidth(),pageImage.getHeight() - imgPdfIcon.getHeight(null)*2),
	        		new Font("Arial", Font.PLAIN, 24) );

	        // Drawing goes directly into the rendered page, which is returned after the graphics
	        // context is released.
	        g.dispose();
			return pageImage;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new UncheckedIOException(
					"PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
		}
	}

	public Image getImage(int pageNumber, float zoom) {
		if (renderer == null)
			return null;
		BufferedImage pageImage;
		try {
			// Zoom scales the 72 DPI base; for example, zoom 1.5 renders at 108 DPI.
			pageImage = renderer.renderImageWithDPI(pageNumber, zoom * DEFAULT_DPI);
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new UncheckedIOException(
					"PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
		}
		// Passing null lets SwingFXUtils allocate a new WritableImage.
		return SwingFXUtils.toFXImage(pageImage, null);
	}

	public VBox getImageViewer(int pageNumber, float zoom) {
		ImageView imageView = new ImageView( );
		imageView.setPreserveRatio(true);
		Image image = getImage(pageNumber, zoom);
		imageView.setImage(image);
		// The fit size equals the rendered size, so the view shows the page at its rendered
		// pixels; this method expects a loaded document.
		imageView.setFitWidth(image.getWidth( ));
		imageView.setFitHeight(image.getHeight( ));
		VBox vbox = new VBox( );
		vbox.getChildren( ).add(imageView);
		return vbox;
	}

	/**
	 * Any earlier document is closed first, so on failure nothing stays loaded when the unchecked
	 * exception is thrown.
	 */
	public void loadPDF(String path) {
		try {
			close();
			document = PDDocument.load(new File(path));
			renderer = new PDFRenderer(document);
			bLoaded = true;
		} catch (java.io.IOException ex) {
			close();
			throw new UncheckedIOException(String.format("PreviewPDFModel throws IOException. path = %s", path), ex);
		}
	}

	/**
	 * Each validation failure returns false with a trace log before the output stream is opened.
	 */
	public static boolean Pdf2dcm(final StudyModel smo, final String strSeriesUid, final int maxSeriesNo,final String strPDFpath, final String strDCMpath) {
		if (smo == null) {
			log.trace("pdf2dcm : smo is null");
			return false;
		}
		if (strSeriesUid == null || strSeriesUid.isBlank()) {
			log.trace("pdf2dcm : series uid is empty");
			return false;
		}
		if (strPDFpath == null || strPDFpath.isBlank()) {
			log.trace("pdf2dcm : pdf file path is empty");
			return false;
		}
		File srcFile = new File(strPDFpath);
		if (!srcFile.exists()) {
			log.trace("pdf2dcm : pdf file is not exist");
			return false;
		}

		File destFile = new File(strDCMpath);

		try (DicomOutputStream dos = new DicomOutputStream(destFile);) {
			Attributes dcm = new Attributes();
			// ISO_IR 192 declares UTF-8, so names may hold non-ASCII text.
			dcm.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
			dcm.setString(Tag.PatientID, VR.LO, smo.getPid());
			dcm.setString(Tag.PatientName, VR.PN, smo.getPnm());
			dcm.setString(Tag.PatientBirthDate, VR.DA, smo.getBirthdate());
			dcm.setString(Tag.PatientSex, VR.CS, smo.getSex());

			String sdate = smo.getStddt(); // yyyy-MM-dd
			String stime = smo.getStdtm(); // HH:mm

			SimpleDateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat fmtDicomDate = new SimpleDateFormat("yyyyMMdd");
			// Converts the date to the DICOM DA form without separators; if parsing fails, the raw
			// study date is stored unchanged.
			try {
				Date date = fmtDate.parse(sdate);
				dcm.setString(Tag.StudyDate, VR.DA, fmtDicomDate.format(date));
			}catch(Exception dateError) {
				dateError.printStackTrace();
				dcm.setString(Tag.StudyDate, VR.DA, sdate);
			}

			SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm");
			SimpleDateFormat fmtDicomTime = new SimpleDateFormat("HHmmss.000000");
			// HH:mm becomes DICOM TM with zero seconds and a literal six-digit fraction; for
			// example, 09:30 gives 093000.000000. Input that cannot be parsed is stored as given.
			try {
				Date time = fmtTime.parse(stime);
				dcm.setString(Tag.StudyTime, VR.TM, fmtDicomTime.format(time));
			}catch(Exception timeError) {
				timeError.printStackTrace();
				dcm.setString(Tag.StudyTime, VR.TM, stime);
			}

			dcm.setString(Tag.ReferringPhysicianName, VR.PN, smo.getRefPhysicianName());
			dcm.setString(Tag.AccessionNumber, VR.SH, smo.getAcsno());
			dcm.setString(Tag.StudyInstanceUID, VR.UI, smo.getStdinstuid());

			dcm.setString(Tag.SeriesInstanceUID, VR.UI, strSeriesUid);
			// A new SOP Instance UID is generated on every call, so converting the same PDF twice
			// yields two distinct instances.
			String strSopIUid = UIDUtils.createUID( );
			dcm.setString(Tag.SOPInstanceUID, VR.UI, strSopIUid);
			// Uses one past the highest existing series number, with a floor of 1: 3 gives 4,
			// while -5 gives 1.
			dcm.setString(Tag.SeriesNumber, VR.IS, Integer.toString(Integer.max(maxSeriesNo + 1, 1)));

			dcm.setString(Tag.Modality, VR.CS, smo.getModality());
			dcm.setString(Tag.OperatorsName, VR.PN, smo.getOperatorName());

			dcm.setString(Tag.Manufacturer, VR.LO, smo.getManufacturer());
			dcm.setString(Tag.ConversionType, VR.CS, "SD");

			dcm.setString(Tag.MIMETypeOfEncapsulatedDocument, VR.LO, "application/pdf");
			dcm.setString(Tag.SOPClassUID, VR.UI, UID.EncapsulatedPDFStorage);
			dcm.setString(Tag.InstanceNumber, VR.IS, "1");

			// The title embeds the patient ID, the name and the conversion time, so it differs on
			// every run.
			String timeStamp   = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			var strTitle = "BUS Report " + smo.getPid( ) + " " + smo.getPnm( ) + " " + timeStamp;
			dcm.setString(Tag.DocumentTitle, VR.ST, strTitle);

			dcm.setString(Tag.BurnedInAnnotation, VR.CS, "YES");

			// References are built only when the study has an image list.
			if(smo.getSis() != null && smo.getSis().getSims() != null) {
				var prevSrsUID = "Undefined";
				Sequence seqRefSrs = dcm.newSequence(Tag.ReferencedSeriesSequence, 0);
				Sequence seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
				Attributes attRefSrsItem = new Attributes( );
				for(var sim : smo.getSis().getSims()) {
					var ds = sim.getDs( );
					// Missing attributes fall back to empty strings.
					var srsUID = ds.findValue("SeriesInstanceUID", "");
					// A new referenced-series item starts whenever the series UID differs from the
					// previous image's, and the starting value ensures the first image opens one.
					// Consecutive images therefore share an item: A, A, B gives two items, the
					// first listing two images. A series that reappears after another gets a
					// further item.
					if(srsUID.equals(prevSrsUID) == false) {
							prevSrsUID = srsUID;
							attRefSrsItem = new Attributes( );
							attRefSrsItem.setString(Tag.SeriesInstanceUID, VR.UI, srsUID);
							seqRefImg = attRefSrsItem.newSequence(Tag.ReferencedImageSequence, 0);
							seqRefSrs.add(attRefSrsItem);
					}

					Attributes attRefImgItem = new Attributes();
					attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID", ""));
					attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID", ""));
					seqRefImg.add(attRefImgItem);
				} //for(var sim : smo.getSis( ).getSims( )) {

				// A second pass lists every image, across all series, in a top-level Referenced
				// Image Sequence.
				seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
				for(var sim : smo.getSis().getSims()) {
					var ds = sim.getDs( );
					Attributes attRefImgItem = new Attributes( );
					attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID", ""));
					attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID", ""));
					seqRefImg.add(attRefImgItem);
				}

			} // if(smo.getSis() != null && smo.getSis().getSims() != null) {


			// The whole PDF is read into memory and stored as the encapsulated document bytes.
			dcm.setBytes(Tag.EncapsulatedDocument, VR.OB, Files.readAllBytes(srcFile.toPath( )));
			// Written as a Part-10 file: preamble, "DICM" and the file meta header, then the dataset
			// in Explicit VR Little Endian.
			dos.writeDataset(dcm.createFileMetaInformation(UID.ExplicitVRLittleEndian), dcm);
		} catch (Exception ex) {
			ex.printStackTrace( );
			log.warn("pdf2dcm : DicomOutputStream erro. {}", ex);
			// Any failure inside the block, including reading the PDF or writing the file, is
			// logged and reported as false.
			return false;
		}

		return true;
	}
}
