/*
 * Runs one command-line job per run against the elbelor library. The jobs load and re-save DICOM
 * files, render a PDF and store it in a study, open DICOM send dialogs, set up and run OCR, upload
 * and delete reports, edit a study on the PACS, and show an editable report area. Jobs that need a
 * window start the JavaFX toolkit themselves and block the main thread on a CountDownLatch until
 * that window is hidden; main then ends the JVM. The OCR jobs write their engine choice into the
 * Config singleton before they call OCREngine.
 */
package example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.google.gson.JsonObject;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.ctr.PopDcmSendCdImportedController;
import elbelor.ctr.PopDcmSendController;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.OCREngine;
import elbelor.mod.ReportArchiver;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.EditableArea;
import elbelor.rpt.LoadedReport;
import elbelor.rpt.RMItem;
import elbelor.rpt.PreviewPDFModel;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

/**
 * How the host viewer calls the elbelor library: one subcommand a job.
 */
public class LibraryExample {

	/**
	 * Shared progress callback for the multi-frame, video and PDF loads of dcm; it only echoes
	 * each message to standard output.
	 */
	static final ProgressListener listener = msg -> System.out.println("  progress: " + msg);

	public static void main(String[] args) throws Exception {
		// A missing first argument becomes the empty string and falls to the usage text; the other
		// arguments are read by position, so each job needs as many as its usage shows.
		switch (args.length > 0 ? args[0] : "") {
		case "dcm" -> dcm(new File(args[1]), new File(args[2]));
		case "pdf" -> pdf(args[1], args[2], args[3]);
		case "send" -> send(new File(args[1]), false);
		case "sendcd" -> send(new File(args[1]), true);
		case "ocrwindow" -> ocrwindow();
		case "ocrsearch" -> ocrsearch(args.length > 1 ? args[1] : null);
		case "ocrbatch" -> ocrbatch(args[1], Arrays.copyOfRange(args, 2, args.length));
		case "report" -> report(args[1], args[2], args[3]);
		case "pacs" -> pacs(args[1], args[2], args[3]);
		case "editarea" -> editarea(args[1]);
		default -> System.out.println("usage: dcm <file.dcm> <outdir> | pdf <file.pdf> <study.dcm> <outdir> | send <dcmdir> | sendcd <dcmdir>"
				+ " | ocrwindow | ocrsearch [engine] | ocrbatch <engine>[:apiversion] <image...>"
				+ " | report <studyUid> <writer> <text> | pacs <sopUid> <studyUid> <patientName> | editarea <text>");
		}
		// Ends the JVM as soon as the job returns, whatever threads the library or the JavaFX
		// toolkit are still running.
		System.exit(0);
	}

	/**
	 * Writes each image as a PNG named name_index in dir, e.g. frames_0.png and frames_1.png for
	 * two frames, and prints its size; an empty list only prints the count.
	 */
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
		// The loaders below are also handed this folder's path.
		dir.mkdirs();
		DcmVtkLib lib = new DcmVtkLib(f);
		System.out.println("isDcmFile: " + lib.isDcmFile() + " (" + lib.getLastErrMsg() + ")");
		DcmDataSet ds = lib.loadDataSet();
		// An attribute the data set lacks prints as an empty string, through the "" default of
		// findValue.
		for (String k : new String[] { "SOPInstanceUID", "Modality", "PatientName", "NumberOfFrames", "ImageLaterality", "ViewPosition" })
			System.out.println("  " + k + " = " + ds.findValue(k, ""));
		// The plain frames are decoded once, and this list is reused below for both re-saves.
		List<DicomImage> imgs = lib.loadImgs(ds);
		save(imgs, dir, "frames");
		// Each special loader gets the same data set, output folder and listener, and saves under
		// its own name, so the results of all four loaders sit side by side.
		save(lib.loadMultiFrame(ds, dir.getPath(), listener), dir, "multiframe_center");
		save(lib.loadVideo(ds, dir.getPath(), true, listener), dir, "video_frames");
		save(lib.loadPdf(ds, dir.getPath(), listener), dir, "pdf_pages");
		System.out.println("external file: " + lib.getExternalPath());
		// Both re-saves need a first decoded frame, so a file without any frame ends the job here.
		if (imgs.isEmpty()) return;
		File gray = new File(dir, "gray.dcm");
		// Writes the first frame's image into gray.dcm, passing the input file f alongside it.
		DcmVtkLib.saveDcmWithBi(imgs.get(0).getBi(), f, gray);
		System.out.println("saveDcmWithBi: " + gray + " " + gray.length() + " bytes");
		// saveDcmWithDataSet takes a SeriesImageModel, so the first frame is wrapped in one before
		// the second save.
		SeriesImageModel sim = new SeriesImageModel();
		sim.setDcmImg(imgs.get(0));
		File rgb = new File(dir, "rgb.dcm");
		DcmVtkLib.saveDcmWithDataSet(sim, f, rgb);
		System.out.println("saveDcmWithDataSet: " + rgb + " " + rgb.length() + " bytes");
	}

	/** Previews a PDF and stores it as an encapsulated-PDF DICOM file of the given study. */
	static void pdf(String pdf, String studyDcm, String outdir) throws Exception {
		// Output folder for the page PNGs and for the DICOM result.
		new File(outdir).mkdirs();
		PreviewPDFModel m = new PreviewPDFModel(pdf);
		System.out.println("pages: " + m.numPages());
		// One PNG per page, starting at page_0.png; the first-page icon is written separately
		// below.
		for (int i = 0; i < m.numPages(); i++)
			ImageIO.write(m.getBufferedImage(i), "png", new File(outdir, "page_" + i + ".png"));
		ImageIO.write(m.getFirstpageBufferedImage(), "png", new File(outdir, "firstpage_icon.png"));
		// Starts the JavaFX toolkit, with nothing to run, before the zoomed renders of getImage.
		// Platform.startup may be called only once per JVM, which main's one-job-per-run layout
		// allows.
		javafx.application.Platform.startup(() -> {
		});
		System.out.println("zoom 2: " + m.getImage(0, 2f).getWidth() + " wide, zoom 1: " + m.getImage(0, 1f).getWidth());
		// The model is closed before the DICOM part, which reads the PDF again by its path.
		m.close();

		DcmVtkLib lib = new DcmVtkLib(new File(studyDcm));
		DcmDataSet ds = lib.loadDataSet();
		StudyModel smo = new StudyModel();
		// The study model takes its study UID and patient ID from the reference file, so the PDF
		// is stored into that study.
		smo.setStdinstuid(ds.findValue("StudyInstanceUID", ""));
		smo.setPid(ds.findValue("PatientID", ""));
		SeriesImageModel sim = new SeriesImageModel();
		// The first decoded frame of the reference file fills the study's one series image; the
		// file needs at least one frame, or get(0) throws.
		sim.setDcmImg(lib.loadImgs(ds).get(0));
		smo.getSis().getSims().add(sim);
		String out = outdir + File.separator + "report_pdf.dcm";
		System.out.println("Pdf2dcm: " + PreviewPDFModel.Pdf2dcm(smo, "1.2.826.0.1.3680043.2.1125.9", 1, pdf, out) + " -> " + out);
	}

	/**
	 * Opens the DICOM send dialog (cd: its CD-imported variant) for the .dcm files of a folder,
	 * sending to the servers of Servers.json in the working folder.
	 */
	static void send(File dir, boolean cd) throws Exception {
		List<String> files = new ArrayList<>();
		// Only names ending in .dcm are taken; listFiles returns null for a path that is not a
		// readable folder.
		for (File f : dir.listFiles((d, n) -> n.endsWith(".dcm")))
			files.add(f.getPath());
		// Sorted in natural string order so that the same file comes first on each run; that file
		// supplies the study attributes below, so at least one .dcm file is needed.
		files.sort(null);
		DcmDataSet ds = new DcmVtkLib(new File(files.get(0))).loadDataSet();
		StudyModel smo = new StudyModel();
		smo.setStdinstuid(ds.findValue("StudyInstanceUID", ""));
		smo.setPid(ds.findValue("PatientID", ""));
		smo.setBodypart(ds.findValue("BodyPartExamined", ""));
		smo.setModality(ds.findValue("Modality", ""));
		// The CD dialog reads the file paths from the model, while the plain dialog gets the list
		// directly.
		smo.getLocalPaths().addAll(files);
		System.out.println(files.size() + " file(s) of study " + smo.getStdinstuid());
		// Released by the stage's onHidden handler; the main thread waits on it at the end.
		CountDownLatch closed = new CountDownLatch(1);
		Platform.startup(() -> {
		});
		// The stage and its controller are built on the FX thread, so this work is queued there
		// after the toolkit starts.
		Platform.runLater(() -> {
			Stage stg = new Stage();
			stg.setTitle(cd ? "Send CD-imported study" : "Send to DICOM servers");
			String vw = cd ? "/elbelor/vw/PopDcmSendCdImported.fxml" : "/elbelor/vw/PopDcmSend.fxml";
			// Loads the FXML view chosen above into the new stage; its controller is used as a
			// PopDcmSendController for both views.
			PopDcmSendController ctr = (PopDcmSendController) MyFxSceneController.create(LibraryExample.class.getResource(vw), stg, 520, cd ? 520 : 420, null, false);
			// The CD view gets the whole study model and then setOriginalValues; the plain view
			// gets only the study UID and the file list.
			if (cd) {
				ctr.setSmo(smo);
				((PopDcmSendCdImportedController) ctr).setOriginalValues();
			} else
				ctr.setFilelist(smo.getStdinstuid(), files);
			// On close, the controller's onHidden runs first; only then does the latch open and
			// let main end the JVM.
			stg.setOnHidden(e -> {
				ctr.onHidden();
				closed.countDown();
			});
			// afterInit runs after the data is set and before the stage is shown.
			ctr.afterInit();
			// showAndWait runs a nested event loop, so this queued task stays open until the stage
			// closes.
			stg.showAndWait();
		});
		closed.await();
	}

	/** Shows the host viewer's window holding node, then runs then; the latch opens when it is closed. */
	static CountDownLatch host(String title, Supplier<Node> node, Consumer<Stage> then) {
		// Counted down once, by the stage's onHidden handler.
		CountDownLatch done = new CountDownLatch(1);
		// The runnable runs on the FX thread once the toolkit is up; because host calls
		// Platform.startup, it can serve only one job per JVM.
		Platform.startup(() -> {
			Stage st = new Stage();
			st.setTitle(title);
			// The node is built here on the FX thread and placed in a 320 by 90 scene.
			st.setScene(new Scene(new StackPane(node.get()), 320, 90));
			st.setOnHidden(e -> done.countDown());
			st.show();
			// then is queued after show, so it runs in a later FX task while the stage is already
			// showing.
			Platform.runLater(() -> then.accept(st));
		});
		// Returned at once; callers await it to block until the window is hidden.
		return done;
	}

	static void printOcrSettings() {
		Config cfg = Config.getInstance();
		// Prints the three capture keys under mView/ocr/capture/pid/; a key that is not set prints
		// as null.
		for (String k : new String[] { "targetprogram", "targetprocess", "rc" })
			System.out.println("  " + k + " = " + cfg.getString("mView/ocr/capture/pid/" + k));
	}

	/** OCR set-up: window list, then the capture-area dialog; done when both are closed. */
	static void ocrwindow() throws Exception {
		host("OCR set-up (host)", () -> new Label("pick a window, mark its area, confirm"), st -> {
			// Hands the host stage to OCREngine, which brings up the set-up windows from it.
			OCREngine.setOCRWindow(st);
			// ends once the window list (closed after the area dialog) is gone
			Window.getWindows().addListener((ListChangeListener<Window>) c -> {
				// Fires on each change of the open-window list. Once the host stage is the only
				// window left, its close is queued, and closing it opens the latch.
				if (Window.getWindows().size() == 1)
					Platform.runLater(st::close);
			});
		}).await();
		// Prints the settings file in the working folder, which Config reads and saves unless
		// -Delbelor.config names another.
		System.out.println("settings (" + new File("elbelor.properties").getAbsolutePath() + "):");
		printOcrSettings();
	}

	/** OCR search (capture and read of the configured area) on click, its crop previewed on right-click; close to end. */
	static void ocrsearch(String engine) throws Exception {
		// Without an engine argument, the configured mView/ocr/type stays; the change lives only
		// in memory until Config.Save.
		if (engine != null)
			Config.getInstance().setString("mView/ocr/type", engine);
		printOcrSettings();
		host("OCR search (host)", () -> {
			Button btn = new Button("OCR Patient ID");
			// Adds the right-click menu for the crop preview.
			OCREngine.setOCRContextMenu(btn);
			btn.setOnAction(e -> {
				// The capture and read run inside the click handler on the FX thread; the text is
				// printed with the engine type and shown on the button.
				String pid = OCREngine.doOCR4Search("example");
				System.out.println(Config.getInstance().getString("mView/ocr/type", "tesseract") + " read: '" + pid + "'");
				btn.setText("OCR Patient ID: " + pid);
			});
			// then does nothing; the job ends when the user closes the window.
			return btn;
		}, st -> {
		}).await();
	}

	/** Batched OCR of image files with one engine; "selvasLegacy:0" picks the legacy API version. */
	static void ocrbatch(String engine, String[] files) throws Exception {
		Config cfg = Config.getInstance();
		// Splits "name:version" at the colon, e.g. "abc:0" sets apiversion to 0 and the type to
		// abc; a bare name leaves apiversion as configured.
		String[] e = engine.split(":");
		if (e.length > 1)
			cfg.setString("bus/ocr/apiversion", e[1]); // read when OCREngine makes its engines
		// The type is set under both the bus and the search keys, so both connection checks below
		// test this engine.
		cfg.setString("bus/ocr/type", e[0]);
		cfg.setString("mView/ocr/type", e[0]);
		System.out.println("checkConnection4search: " + OCREngine.checkConnection4search());
		System.out.println("checkConnection4bus: " + OCREngine.checkConnection4bus());
		System.out.println("getURL4bus: " + OCREngine.getURL4bus());
		List<BufferedImage> imgs = new ArrayList<>();
		for (String f : files)
			imgs.add(ImageIO.read(new File(f)));
		List<String> res = OCREngine.doOCRBatched("example", imgs);
		// Results are printed against the file names by index, so the i-th result is taken as that
		// of the i-th file.
		for (int i = 0; i < res.size(); i++)
			System.out.println("  " + files[i] + ": '" + res.get(i) + "'");
	}

	/** Uploads a report of the study (legacy, v1 and general), lists, checks and deletes. */
	static void report(String uid, String writer, String text) {
		ReportArchiver ra = new ReportArchiver("example");
		// The bare writer/finding object goes to the legacy upload as a JSON string; the v1 and
		// general uploads get it wrapped under report_data.
		JsonObject data = new JsonObject();
		data.addProperty("writer", writer);
		data.addProperty("finding", text);
		JsonObject rep = new JsonObject();
		rep.add("report_data", data);
		System.out.println("upload legacy: " + ra.uploadReport_legacy(uid, data.toString()));
		System.out.println("upload v1: " + ra.uploadReport(uid, rep, null, null));
		System.out.println("upload general: " + ra.uploadGeneralReport(uid, rep, null, null));
		// Lists every stored report of the study after the three uploads.
		List<LoadedReport> all = ra.downloadReport(uid);
		for (LoadedReport r : all)
			System.out.println("  " + r.getCreated() + " " + r.getVersion() + " by " + r.getReportWriter());
		System.out.println("last v1: " + ra.downloadLastReport_v1(uid).getCreated());
		System.out.println("general: " + ra.downloadGeneralReport(uid).size() + ", last " + ra.downloadLastGeneralReport_v1(uid).getCreated());
		// The legacy and v1 checks get the study UID plus a second UID, "0.0"; the general check
		// gets the study UID alone.
		System.out.println("exist (legacy, v1, general): " + ra.checkExistReport(List.of(uid, "0.0")) + ", " + ra.checkExistReport_v1(List.of(uid, "0.0")) + ", "
				+ ra.checkExistGeneralReport_v1(List.of(uid)));
		// Taken before the deletes; this line and all.get(0) need at least one listed report, or
		// the list access throws.
		LoadedReport oldest = all.get(all.size() - 1);
		// Deletes the v1 report created at the first entry's time and the last general report by
		// its created time, printing getK of each result.
		System.out.println("delete v1 " + all.get(0).getCreated() + ": " + ra.deleteReports_v1(uid, all.get(0).getCreated()).getK()
				+ ", delete general: " + ra.deleteGeneralReports_v1(uid, ra.downloadLastGeneralReport_v1(uid).getCreated()).getK()
				+ ", oldest left: " + oldest.getVersion());
	}

	/** Asks the PACS web server to delete an image and to rename the study's patient. */
	static void pacs(String sop, String uid, String name) {
		Attributes attr = new Attributes();
		// One PatientName element, with VR PN, carries the new name; modifyStudy is given only
		// this change.
		attr.setString(Tag.PatientName, VR.PN, name);
		// Each call's result is printed through getK and getV; the rename is sent before the image
		// is deleted.
		var mod = DcmVtkLib.modifyStudy("example", uid, attr);
		System.out.println("modifyStudy: " + mod.getK() + " " + mod.getV());
		var del = DcmVtkLib.deleteImage("example", sop);
		System.out.println("deleteImage: " + del.getK() + " " + del.getV());
	}

	/** A report text the user can edit by clicking it; OK stores the change in the report maker. */
	static void editarea(String text) throws Exception {
		BaseReportMaker rm = new BaseReportMaker();
		RMItem item = new RMItem(text);
		// The key "finding" matches the user data that the area gets below.
		rm.Add("finding", item);
		// b is the new value; it is printed with the item's additional_text, which shows what the
		// edit stored.
		rm.needUpdate.addListener((o, a, b) -> System.out.println("needUpdate: " + b + ", text: '" + item.additional_text.get() + "'"));
		host("Report (host)", () -> {
			EditableArea ea = new EditableArea(text);
			ea.setUserData("finding");
			ea.setReportMaker(rm);
			ea.setEditable(true);
			ea.setFirstlineIndent(2);
			return ea;
		}, st -> {
		}).await();
	}
}
