package example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.rpt.PreviewPDFModel;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

/**
 * How the host viewer calls the elbelor library: one subcommand a job.
 */
public class LibraryExample {

	static final ProgressListener listener = msg -> System.out.println("  progress: " + msg);

	public static void main(String[] args) throws Exception {
		switch (args.length > 0 ? args[0] : "") {
		case "dcm" -> dcm(new File(args[1]), new File(args[2]));
		case "pdf" -> pdf(args[1], args[2], args[3]);
		default -> System.out.println("usage: dcm <file.dcm> <outdir> | pdf <file.pdf> <study.dcm> <outdir>");
		}
		System.exit(0);
	}

	static void save(List<DicomImage> imgs, File dir, String name) throws Exception {
		System.out.println(name + ": " + imgs.size() + " image(s)");
		for (int i = 0; i < imgs.size(); i++) {
			BufferedImage bi = imgs.get(i).getBi();
			File f = new File(dir, name + "_" + i + ".png");
			ImageIO.write(bi, "png", f);
			System.out.println("  " + f + " " + bi.getWidth() + "x" + bi.getHeight());
		}
	}

	/** Loads a DICOM file every way the viewer does, and re-saves it. */
	static void dcm(File f, File dir) throws Exception {
		dir.mkdirs();
		DcmVtkLib lib = new DcmVtkLib(f);
		System.out.println("isDcmFile: " + lib.isDcmFile() + " (" + lib.getLastErrMsg() + ")");
		DcmDataSet ds = lib.loadDataSet();
		for (String k : new String[] { "SOPInstanceUID", "Modality", "PatientName", "NumberOfFrames", "ImageLaterality", "ViewPosition" })
			System.out.println("  " + k + " = " + ds.findValue(k, ""));
		List<DicomImage> imgs = lib.loadImgs(ds);
		save(imgs, dir, "frames");
		save(lib.loadMultiFrame(ds, dir.getPath(), listener), dir, "multiframe_center");
		save(lib.loadVideo(ds, dir.getPath(), true, listener), dir, "video_frames");
		save(lib.loadPdf(ds, dir.getPath(), listener), dir, "pdf_pages");
		System.out.println("external file: " + lib.getExternalPath());
		if (imgs.isEmpty()) return;
		File gray = new File(dir, "gray.dcm");
		DcmVtkLib.saveDcmWithBi(imgs.get(0).getBi(), f, gray);
		System.out.println("saveDcmWithBi: " + gray + " " + gray.length() + " bytes");
		SeriesImageModel sim = new SeriesImageModel();
		sim.setDcmImg(imgs.get(0));
		File rgb = new File(dir, "rgb.dcm");
		DcmVtkLib.saveDcmWithDataSet(sim, f, rgb);
		System.out.println("saveDcmWithDataSet: " + rgb + " " + rgb.length() + " bytes");
	}

	/** Previews a PDF and stores it as an encapsulated-PDF DICOM file of the given study. */
	static void pdf(String pdf, String studyDcm, String outdir) throws Exception {
		new File(outdir).mkdirs();
		PreviewPDFModel m = new PreviewPDFModel(pdf);
		System.out.println("pages: " + m.numPages());
		for (int i = 0; i < m.numPages(); i++)
			ImageIO.write(m.getBufferedImage(i), "png", new File(outdir, "page_" + i + ".png"));
		ImageIO.write(m.getFirstpageBufferedImage(), "png", new File(outdir, "firstpage_icon.png"));
		javafx.application.Platform.startup(() -> {
		});
		System.out.println("zoom 2: " + m.getImage(0, 2f).getWidth() + " wide, zoom 1: " + m.getImage(0, 1f).getWidth());
		m.close();

		DcmVtkLib lib = new DcmVtkLib(new File(studyDcm));
		DcmDataSet ds = lib.loadDataSet();
		StudyModel smo = new StudyModel();
		smo.setStdinstuid(ds.findValue("StudyInstanceUID", ""));
		smo.setPid(ds.findValue("PatientID", ""));
		SeriesImageModel sim = new SeriesImageModel();
		sim.setDcmImg(lib.loadImgs(ds).get(0));
		smo.getSis().getSims().add(sim);
		String out = outdir + File.separator + "report_pdf.dcm";
		System.out.println("Pdf2dcm: " + PreviewPDFModel.Pdf2dcm(smo, "1.2.826.0.1.3680043.2.1125.9", 1, pdf, out) + " -> " + out);
	}
}
