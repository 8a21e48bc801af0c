/*
 * Tests DICOM sending against real storescp processes. start() launches four of them on free
 * ports, two plain, refuser with --refuse and implicitOnly with +xi, reserves a port with no
 * listener, and saves the two KEPT files so stop() can put them back. UI tests open the PopDcmSend
 * dialogs as the host viewer does, give them studies made by study(), press Echo or Upload through
 * run() on the FX thread and poll the status label with until(). Rule tests call CEchoSCU and
 * CltFileSender2 directly. Each server's output folder gives its store count; clean() empties the
 * folders and hides all windows after every test, and the counter n feeds both server ids and SOP
 * instance UIDs.
 */
package test;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.layout.HBox;
import javafx.stage.*;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.ctr.*;
import elbelor.ctr.PopDcmSendController.ServerItem;
import elbelor.dcm.*;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.*;
import elbelor.vm.StudyModel;

/** DICOM send (jobs B4-B6) against dcmtk storescp servers started on free ports. */
class DcmSendTest {
	/**
	 * study() alternates these two transfer syntaxes; the re-encoding test checks that
	 * implicitOnly received IMPLICIT.
	 */
	static final String STUDY = "2.25.88", IMPLICIT = "1.2.840.10008.1.2", EXPLICIT = "1.2.840.10008.1.2.1";
	static final String SEND = "/elbelor/vw/PopDcmSend.fxml";
	static final int BODY_PART = 0x00180015, REF_SOP = 0x00081155;
	// written by the dialogs: put back after
	static final Path[] KEPT = { Path.of(System.getProperty("user.dir"), "Servers.json"), Path.of(System.getProperty("elbelor.config", "elbelor.properties")) };
	/**
	 * Each entry holds a KEPT file's bytes, or null when it did not exist, so stop() deletes files
	 * the tests created instead of leaving them.
	 */
	static final byte[][] kept = new byte[2][];

	record Scp(Process p, int port, File dir) {
		/**
		 * Counts the entries in the output folder, which clean() empties between tests.
		 */
		int stored() { return dir.list().length; }
	}

	@TempDir
	static File tmp;
	static Scp a, b, refuser, implicitOnly;
	/**
	 * dead is a port nothing listens on; n counts up for server ids and SOP instance UIDs.
	 */
	static int dead, n;

	@BeforeAll
	static void start() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) { // started by another test
		}
		Platform.setImplicitExit(false);
		for (int i = 0; i < 2; i++)
			kept[i] = Files.exists(KEPT[i]) ? Files.readAllBytes(KEPT[i]) : null;
		a = scp("a");
		b = scp("b");
		refuser = scp("r", "--refuse");
		implicitOnly = scp("i", "+xi");
		// The socket from freePort() is already closed, so connections to dead fail.
		dead = freePort();
	}

	@AfterAll
	static void stop() throws Exception {
		for (Scp s : new Scp[] { a, b, refuser, implicitOnly })
			if (s != null) s.p.destroy();
		for (int i = 0; i < 2; i++)
			if (kept[i] == null) Files.deleteIfExists(KEPT[i]);
			else Files.write(KEPT[i], kept[i]);
	}

	@AfterEach
	void clean() throws Exception {
		// Copies the list first, since hiding a window removes it from Window.getWindows() during
		// the loop.
		run(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
		for (Scp s : new Scp[] { a, b, refuser, implicitOnly })
			for (File f : s.dir.listFiles())
				f.delete();
	}

	@Test
	void b4EchoThenUploadToTickedServers() throws Exception {
		// DEAD is unticked and REFUSER ticked, so only A and B can succeed.
		servers(svr("A", a.port, true), svr("B", b.port, true), svr("DEAD", dead, false), svr("REFUSER", refuser.port, true));
		List<String> files = study(3);
		PopDcmSendController c = open(SEND);
		run(() -> {
			c.setFilelist(STUDY, files);
			((Button) node(c, "fxEchoBtn")).fire(); // echoes in a runLater, so before the next fx call
		});
		// Rows follow the order the servers were given; an echo counts as good only when its image
		// is green.png.
		assertEquals(List.of(true, true, false, false), rows(c, i -> i.getEchoResult().getImage().getUrl().endsWith("green.png")));
		// Both rounds must report 2/3, so the count restarts on each Upload instead of adding up.
		for (int round = 0; round < 2; round++) // the count starts again on each Upload
			assertEquals("upload status : 2/3 upload completed", upload(c));
		// DEAD was never sent to, so its result stays blank.
		assertEquals(List.of("succeed", "succeed", "", "failed"), rows(c, i -> i.getSendResult().getText()));
		// After two rounds A and B still hold 3 files each, so resent copies of the same instances
		// add none.
		assertEquals(List.of(3, 3, 0), List.of(a.stored(), b.stored(), refuser.stored()));
	}

	@Test
	void b5CdImportedCopiesCarryTheNewValues() throws Exception {
		servers(svr("A", a.port, true));
		List<String> files = study(2);
		PopDcmSendController c = openCd(files);
		run(() -> {
			((PopDcmSendCdImportedController) c).setOriginalValues();
			for (String id : new String[] { "patientIdCheckBox", "bodyPartCheckBox", "modalityCheckBox" })
				((CheckBox) node(c, id)).setSelected(true);
			((TextField) node(c, "patientIdTextField")).setText("NEWPID");
			ComboBox<String> bp = node(c, "bodyPartComboBox"), mo = node(c, "modalityComboBox");
			bp.getSelectionModel().select("CHEST");
			mo.getSelectionModel().select("MG");
		});
		assertEquals("upload status : 1/1 upload completed", upload(c));
		assertEquals(2, a.stored());
		// Every stored copy has all three new values.
		for (File f : a.dir.listFiles())
			assertEquals("NEWPID CHEST MG", values(read(f)));
		// The file on disk keeps its old values; only the sent copies change.
		assertEquals("PID001 BREAST US", values(read(new File(files.get(0))))); // the original

		// ticked but empty, or unticked: the study's value stays
		run(() -> {
			((TextField) node(c, "patientIdTextField")).setText("");
			((CheckBox) node(c, "modalityCheckBox")).setSelected(false);
		});
		upload(c);
		// The copy written beside the second file keeps PID001 because the ticked id field is
		// empty, CHEST because body part is still ticked, and US because modality is unticked.
		assertEquals("PID001 CHEST US", values(read(new File(files.get(1) + "_cdImported"))));
	}

	@Test
	void b4UploadPressedAgainWhileSendingSendsOnce() throws Exception {
		servers(svr("A", a.port, true), svr("B", b.port, true));
		List<String> files = study(3);
		PopDcmSendController c = open(SEND);
		run(() -> c.setFilelist(STUDY, files));
		Button up = node(c, "fxUploadBtn");
		Label st = node(c, "fxStatusLbl");
		run(() -> {
			up.fire();
			// Fired twice in one FX call, so the second press comes before the first upload can
			// finish.
			up.fire(); // while the first upload sends
		});
		until(() -> st.getText().endsWith("completed"));
		// Gives a second upload time to overwrite the label before it is read.
		Thread.sleep(1000); // a second upload would end later
		assertEquals("upload status : 2/2 upload completed", fx(st::getText));
		assertEquals(List.of("succeed", "succeed"), rows(c, i -> i.getSendResult().getText()));
		assertEquals(List.of(3, 3), List.of(a.stored(), b.stored()));
		// The button must be enabled again after the upload ends.
		assertFalse(fx(up::isDisabled));
	}

	@Test
	void b5KeywordEntriesWriteTheBareName() throws Exception {
		Config cfg = Config.getInstance();
		// The old values are put back in the finally block.
		String mo = "common/dicom/type/modality", bp = "common/dicom/type/bodypart", oldMo = cfg.getString(mo), oldBp = cfg.getString(bp);
		// Entries take the form NAME=alias|alias; the test selects these and expects only the name
		// before "=" in the stored files.
		cfg.setString(mo, "All,US,MG=mammo|mammography");
		cfg.setString(bp, "All,BREAST,CHEST=thorax|lung");
		try {
			servers(svr("A", a.port, true));
			PopDcmSendController c = openCd(study(1));
			run(() -> {
				((CheckBox) node(c, "bodyPartCheckBox")).setSelected(true);
				((CheckBox) node(c, "modalityCheckBox")).setSelected(true);
				ComboBox<String> bpc = node(c, "bodyPartComboBox"), moc = node(c, "modalityComboBox");
				bpc.getSelectionModel().select("CHEST=thorax|lung");
				moc.getSelectionModel().select("MG=mammo|mammography");
			});
			assertEquals("upload status : 1/1 upload completed", upload(c));
			assertEquals("PID001 CHEST MG", values(read(a.dir.listFiles()[0])));
		} finally {
			cfg.setString(mo, oldMo);
			cfg.setString(bp, oldBp);
		}
	}

	@Test
	void b5MissingOrUnreadableFileSendsNoEarlierCopy() throws Exception {
		servers(svr("A", a.port, true));
		List<String> files = study(3);
		PopDcmSendController c = openCd(files);
		run(() -> {
			((CheckBox) node(c, "patientIdCheckBox")).setSelected(true);
			((TextField) node(c, "patientIdTextField")).setText("OLDPID");
		});
		// First upload with OLDPID; its stored copies are then removed.
		assertEquals("upload status : 1/1 upload completed", upload(c));
		for (File f : a.dir.listFiles())
			f.delete();
		// then the first file is gone and the second cut short; the third still takes the new id
		new File(files.get(0)).delete();
		Files.write(Path.of(files.get(1)), Arrays.copyOf(Files.readAllBytes(Path.of(files.get(1))), 100));
		run(() -> ((TextField) node(c, "patientIdTextField")).setText("NEWPID"));
		// 0/1 because A did not get all three files.
		assertEquals("upload status : 0/1 upload completed", upload(c));
		assertEquals(1, a.stored());
		// The one stored file carries NEWPID, so no copy from the earlier OLDPID upload was
		// resent.
		assertEquals("NEWPID BREAST US", values(read(a.dir.listFiles()[0])));
	}

	@Test
	void b6TickedServersComeBackTicked() throws Exception {
		// Both servers start unticked.
		servers(svr("A", a.port, false), svr("B", b.port, false));
		List<String> files = study(1);
		PopDcmSendController c = open(SEND);
		run(() -> c.setFilelist(STUDY, files));
		// Retries until the list cells are drawn, then ticks B's box, the first child of the
		// cell's HBox.
		until(() -> { // the user ticks B's box once the rows are drawn
			for (Node nd : c.getRoot().lookupAll(".list-cell"))
				if (nd instanceof ListCell<?> lc && lc.getItem() instanceof ServerItem si && si.getServerName().startsWith("[B]")) {
					((CheckBox) ((HBox) lc.getGraphic()).getChildren().get(0)).fire();
					return true;
				}
			return false;
		});
		assertEquals("upload status : 1/1 upload completed", upload(c));
		// A newly opened dialog shows B still ticked and A unticked.
		assertEquals(List.of(false, true), rows(open(SEND), ServerItem::isSelected));
	}

	// ---- rules ----

	@Test
	void echoOkClosedPortAndRefusal() throws Exception {
		// "MVIEW" is the calling AE title; the echo to A must return without an exception.
		CEchoSCU scu = new CEchoSCU("MVIEW");
		String aet = "STORESCP", ip = "127.0.0.1";
		scu.echo(aet, ip, a.port);
		assertThrows(IOException.class, () -> scu.echo(aet, ip, dead));
		// Refusal surfaces as an IOException whose message contains A-ASSOCIATE-RJ.
		assertTrue(assertThrows(IOException.class, () -> scu.echo(aet, ip, refuser.port)).getMessage().contains("A-ASSOCIATE-RJ"));
	}

	@Test
	void senderEndsOnceWithTheFilesNotStored() throws Exception {
		List<String> files = study(3);
		File txt = new File(tmp, "notes.txt");
		Files.writeString(txt.toPath(), "not DICOM");
		files.add(txt.getPath());
		// Only notes.txt fails on A, so err is 1 and A stores the three DICOM files.
		assertEquals(1, send(a.port, files, false));
		assertEquals(3, a.stored());
		// Refuser and dead store nothing, so all four files count as errors.
		assertEquals(4, send(refuser.port, files, false));
		assertEquals(4, send(dead, files, false));
		// reset aborts: still one end, and err counts what did not arrive
		assertEquals(4, send(b.port, files, true) + b.stored());
	}

	@Test
	void explicitFileIsReencodedForAnImplicitOnlyServer() throws Exception {
		// An explicit-VR file holding a sequence, plus the path for its dcmconv copy.
		File f = dcm(new File(tmp, "sq.dcm"), EXPLICIT, true), fixed = new File(tmp, "sq_deflen.dcm");
		// dcmtk rewrites the sequence with defined lengths, which the re-encoding must undo
		assertEquals(0, new ProcessBuilder("dcmconv", f.getPath(), fixed.getPath()).start().waitFor());
		// err 0 means the single file was stored.
		assertEquals(0, send(implicitOnly.port, List.of(fixed.getPath()), false));
		try (DicomInputStream in = new DicomInputStream(implicitOnly.dir.listFiles()[0])) {
			Attributes ds = in.readDataset();
			assertEquals(IMPLICIT, in.getTransferSyntax());
			assertEquals("PID001 BREAST US", values(ds));
			// The sequence item's referenced SOP must survive the re-encoding.
			assertEquals("1.2.3.4", ds.getNestedDataset(Tag.ReferencedImageSequence).getString(REF_SOP));
		}
	}

	static Scp scp(String name, String... opts) throws Exception {
		File dir = new File(tmp, name);
		dir.mkdirs();
		int port = freePort();
		List<String> cmd = new ArrayList<>(List.of(opts));
		// The AE title, the output folder and the options come before the port, which goes last.
		cmd.addAll(0, List.of("storescp", "-aet", "STORESCP", "-od", dir.getPath()));
		cmd.add("" + port);
		// The server's output goes to a .log file beside its folder.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir + ".log")).start();
		// Polls about 5 s until a TCP connect succeeds; the Socket is closed by
		// try-with-resources.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			try (Socket s = new Socket("127.0.0.1", port)) {
				return new Scp(p, port, dir);
			} catch (IOException e) { // not listening yet
			}
		// Stops the process when it never listened.
		p.destroy();
		throw new IOException("storescp did not start");
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	static QRServerModel svr(String qrn, int port, boolean used) {
		return new QRServerModel(qrn, "STORESCP", "127.0.0.1", port, Enums.QRProtocol.Get, used, n++);
	}

	static void servers(QRServerModel... m) {
		// Replaces the whole server list, then saves it.
		QRServers.getInstance().setAll(List.of(m));
		QRServers.getInstance().saveJson();
	}

	static File dcm(File f, String ts, boolean seq) throws IOException {
		Attributes d = new Attributes();
		d.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		// ++n gives each file its own SOP instance UID within study STUDY.
		d.setString(Tag.SOPInstanceUID, VR.UI, STUDY + ".9." + (++n));
		d.setString(Tag.StudyInstanceUID, VR.UI, STUDY);
		d.setString(Tag.PatientID, VR.LO, "PID001");
		d.setString(BODY_PART, VR.CS, "BREAST");
		d.setString(Tag.Modality, VR.CS, "US");
		if (seq) {
			Attributes item = new Attributes();
			item.setString(REF_SOP, VR.UI, "1.2.3.4");
			d.newSequence(Tag.ReferencedImageSequence, 1).add(item);
		}
		// 16 zero bytes of pixel data keep each file small.
		d.setBytes(Tag.PixelData, VR.OB, new byte[16]);
		try (DicomOutputStream o = new DicomOutputStream(f)) {
			o.writeDataset(d.createFileMetaInformation(ts), d);
		}
		return f;
	}

	/** count files of one study, explicit and implicit VR mixed */
	static List<String> study(int count) throws IOException {
		// A new folder for each call keeps one study's files apart from another's.
		File dir = Files.createTempDirectory(tmp.toPath(), "study").toFile();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < count; i++)
			l.add(dcm(new File(dir, "img" + i + ".dcm"), i % 2 == 0 ? EXPLICIT : IMPLICIT, false).getPath());
		return l;
	}

	static Attributes read(File f) throws IOException {
		try (DicomInputStream in = new DicomInputStream(f)) { return in.readDataset(); }
	}

	static String values(Attributes d) {
		// Joins patient id, body part and modality with spaces, for example "PID001 BREAST US".
		return d.getString(Tag.PatientID) + " " + d.getString(BODY_PART) + " " + d.getString(Tag.Modality);
	}

	/** Sends and returns err; beg and end must come once. */
	static int send(int port, List<String> files, boolean reset) throws Exception {
		// err starts at -1, so an end that never comes cannot pass for 0 errors.
		AtomicInteger beg = new AtomicInteger(), end = new AtomicInteger(), err = new AtomicInteger(-1);
		CountDownLatch done = new CountDownLatch(1);
		CltFileSender2 s = new CltFileSender2("STORESCP", "127.0.0.1", port);
		s.send(files, false, new CltFileSender2.ICltFileSenderListener() {
			public void beg() { beg.incrementAndGet(); }

			public void end(int e) {
				err.set(e);
				end.incrementAndGet();
				done.countDown();
			}
		});
		// reset is called right after send returns, while the transfer runs.
		if (reset) s.reset();
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// Waits 300 ms more, so a second end call would be counted before both counts are checked.
		Thread.sleep(300);
		assertEquals(List.of(1, 1), List.of(beg.get(), end.get()));
		return err.get();
	}

	/** Opens a view as the host viewer does. */
	static PopDcmSendController open(String view) throws Exception {
		return fx(() -> {
			Stage stg = new Stage();
			// Created on the FX thread with a 520 by 520 stage.
			PopDcmSendController c = (PopDcmSendController) MyFxSceneController.create(DcmSendTest.class.getResource(view), stg, 520, 520, null, true);
			// Ties hiding the stage to the controller's onHidden.
			stg.setOnHidden(e -> c.onHidden());
			c.afterInit();
			return c;
		});
	}

	/** The CD-imported dialog for the files of study STUDY (PID001, BREAST, US). */
	static PopDcmSendController openCd(List<String> files) throws Exception {
		// The study's values match what dcm() writes, so unchanged fields read PID001, BREAST and
		// US.
		StudyModel smo = new StudyModel();
		smo.setStdinstuid(STUDY);
		smo.setPid("PID001");
		smo.setBodypart("BREAST");
		smo.setModality("US");
		smo.getLocalPaths().addAll(files);
		PopDcmSendController c = open("/elbelor/vw/PopDcmSendCdImported.fxml");
		run(() -> c.setSmo(smo));
		return c;
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(PopDcmSendController c, String id) {
		return (T) c.getRoot().lookup("#" + id);
	}

	static List<ServerItem> items(PopDcmSendController c) {
		ListView<ServerItem> l = node(c, "fxServerListView");
		return l.getItems();
	}

	static <R> List<R> rows(PopDcmSendController c, java.util.function.Function<ServerItem, R> f) throws Exception {
		return fx(() -> items(c).stream().map(f).toList());
	}

	/** Presses Upload; the status line once all have answered. */
	static String upload(PopDcmSendController c) throws Exception {
		Label st = node(c, "fxStatusLbl");
		run(() -> {
			// Clearing the label first makes until() wait for this upload's status, not the
			// previous one's.
			st.setText("");
			((Button) node(c, "fxUploadBtn")).fire();
		});
		until(() -> st.getText().endsWith("completed"));
		return fx(st::getText);
	}

	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		// Waits at most 30 s; a failure in the task comes back as ExecutionException.
		return t.get(30, TimeUnit.SECONDS);
	}

	static void run(Runnable r) throws Exception {
		fx(() -> {
			r.run();
			return null;
		});
	}

	static void until(Callable<Boolean> c) throws Exception {
		// Up to 300 checks 100 ms apart, about 30 s, each run on the FX thread.
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			if (fx(c)) return;
		throw new AssertionError("timed out");
	}
}
