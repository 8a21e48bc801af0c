/*
 * Runs report archiving against the local server on StandIn.PORT: legacy, current and general
 * uploads, downloads in newest-first order, existence checks, deletion by creation time, and PACS
 * study and image edits through DcmVtkLib. Each test builds a UID from System.nanoTime, so records
 * left by other tests or runs can't collide with its own. The EditableArea tests start JavaFX
 * themselves, build nodes on the FX thread and hand results back through a CompletableFuture, so
 * the test thread never reads scene objects while the FX thread may be changing them.
 */
package test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import com.google.gson.JsonObject;

import elbelor.dcm.DcmVtkLib;
import elbelor.etc.Pair;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.ReportArchiver;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.EditableArea;
import elbelor.rpt.LoadedReport;
import elbelor.rpt.RMItem;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportTest {

	@BeforeAll
	static void start() throws Exception {
		StandIn.ensure();
	}

	/**
	 * Puts the writer and finding under report_data, the shape every upload in these tests sends.
	 */
	static JsonObject report(String writer, String text) {
		JsonObject data = new JsonObject();
		data.addProperty("writer", writer);
		data.addProperty("finding", text);
		JsonObject rep = new JsonObject();
		rep.add("report_data", data);
		return rep;
	}

	@Test
	void uploadDownloadDelete() throws Exception {
		String uid = "1.2.3." + System.nanoTime();
		ReportArchiver ra = new ReportArchiver("session1");
		Assertions.assertNotNull(ra.uploadReport_legacy(uid, "{\"writer\":\"old\"}"));
		// The pauses of just over a second give each upload its own created time at the seconds
		// resolution the delete call's time strings use, which the newest-first order and
		// delete-by-time depend on.
		Thread.sleep(1100);
		Assertions.assertNotNull(ra.uploadReport(uid, report("kim", "first"), "sig", "pem"));
		Thread.sleep(1100);
		Assertions.assertNotNull(ra.uploadReport(uid, report("lee", "second"), null, null));
		Assertions.assertNotNull(ra.uploadGeneralReport(uid, report("park", "general"), null, null));

		// v1 and legacy together, newest first
		List<LoadedReport> all = ra.downloadReport(uid);
		// Three, not four: the general report is kept apart, and the legacy upload joins the two
		// v1 ones; index 0 is the last upload, 2 the legacy one, so the signed report sits at 1.
		Assertions.assertEquals(3, all.size());
		Assertions.assertEquals("lee", all.get(0).getReportWriter());
		Assertions.assertEquals("old", all.get(2).getReportWriter());
		Assertions.assertEquals("sig", all.get(1).getSignature());
		Assertions.assertEquals("lee", ra.downloadLastReport_v1(uid).getReportWriter());
		Assertions.assertEquals("park", ra.downloadGeneralReport(uid).get(0).getReportWriter());
		Assertions.assertEquals("park", ra.downloadLastGeneralReport_v1(uid).getReportWriter());

		// Each check answers with the UID in the list that has a report, or an empty string when
		// none of them has one.
		Assertions.assertEquals(uid, ra.checkExistReport_v1(List.of("9.9.9", uid)));
		Assertions.assertEquals(uid, ra.checkExistGeneralReport_v1(List.of(uid)));
		Assertions.assertEquals("", ra.checkExistReport_v1(List.of("9.9.9")));

		// Deleting at the newest report's created time makes the earlier v1 report the last one. A
		// time no report has gives false, while an empty time gives null instead of a pair, as an
		// empty UID does on upload.
		Assertions.assertTrue(ra.deleteReports_v1(uid, all.get(0).getCreated()).getK());
		Assertions.assertEquals("kim", ra.downloadLastReport_v1(uid).getReportWriter());
		Assertions.assertFalse(ra.deleteReports_v1(uid, "2000-01-01 00:00:00").getK());
		Assertions.assertNull(ra.deleteReports_v1(uid, ""));
		Assertions.assertNull(ra.uploadReport("", report("x", "y"), null, null));

		// PACS: a study with a report can be modified, an unknown one can't
		Attributes attr = new Attributes();
		attr.setString(Tag.PatientName, VR.PN, "Doe^John");
		// The study was given a report above, so it can be modified; an unknown UID fails.
		Assertions.assertTrue(DcmVtkLib.modifyStudy("session1", uid, attr).getK());
		Assertions.assertFalse(DcmVtkLib.modifyStudy("session1", "8.8.8", attr).getK());
	}

	@Test
	void patientNameReachesThePacsAsSet() {
		String uid = "1.2.5." + System.nanoTime();
		Assertions.assertNotNull(new ReportArchiver("session1").uploadReport(uid, report("kim", "x"), null, null));
		Attributes attr = new Attributes();
		// A non-ASCII name is sent and then read back from the server, so any loss in encoding
		// shows up as a mismatch.
		attr.setString(Tag.PatientName, VR.PN, "박^서연");
		Assertions.assertTrue(DcmVtkLib.modifyStudy("session1", uid, attr).getK());
		// an empty change answers with the stored attributes
		JsonObject q = new JsonObject();
		q.addProperty("StudyInstanceUID", uid);
		q.add("modifyData", new JsonObject());
		JsonObject stored = new HttpPostMessenger("http://127.0.0.1:" + StandIn.PORT, "/v1/pacs/modify-study").requestPost(q).getAsJsonObject();
		Assertions.assertEquals("박^서연", stored.getAsJsonObject("attributes").get("PatientName").getAsString());
	}

	@Test
	void deleteImageOfTheArchive() {
		String sop = "1.2.4." + System.nanoTime();
		JsonObject rec = new JsonObject();
		rec.addProperty("SOPId", sop);
		// The record is created through /segmentAdd first, so the first delete has something to
		// remove; the second fails and explains why in the pair's second value.
		Assertions.assertNotNull(new HttpPostMessenger("http://127.0.0.1:" + StandIn.PORT, "/segmentAdd").requestPost(rec));
		Assertions.assertTrue(DcmVtkLib.deleteImage("session1", sop).getK());
		Pair<Boolean, String> again = DcmVtkLib.deleteImage("session1", sop);
		Assertions.assertFalse(again.getK());
		Assertions.assertFalse(again.getV().isEmpty());
	}

	/** Clicks the area, then answers the edit dialog with the given button after typing text. */
	static String edit(EditableArea ea, BaseReportMaker rm, ButtonType answer, String text) throws Exception {
		// Two nested runLater calls order the work on the FX thread: the inner one is queued from
		// inside the outer one, so it runs only after the click has been fired and the edit dialog
		// is listed among the windows. The first text area yields the current text and the last
		// one gets the new text before the answer button fires; the isDone guard stops any later
		// dialog from overwriting the result.
		CompletableFuture<String> original = new CompletableFuture<>();
		Platform.runLater(() -> {
			Platform.runLater(() -> {
				// A copy, because firing the button closes the dialog and changes the window list
				// while it is being walked.
				for (Window w : List.copyOf(Window.getWindows()))
					if (w.getScene().getRoot() instanceof DialogPane dp && !original.isDone()) {
						original.complete(((TextArea) dp.lookupAll(".text-area").iterator().next()).getText());
						List<TextArea> tas = dp.lookupAll(".text-area").stream().map(n -> (TextArea) n).toList();
						tas.get(tas.size() - 1).setText(text);
						((Button) dp.lookupButton(answer)).fire();
					}
			});
			ea.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
		});
		// A dialog that never shows ends the test with a TimeoutException after ten seconds.
		return original.get(10, TimeUnit.SECONDS);
	}

	@Test
	void editableAreaStoresOnlyOk() throws Exception {
		try {
			// Startup throws IllegalStateException when another test has already started JavaFX;
			// that case is ignored.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// already running
		}
		BaseReportMaker rm = new BaseReportMaker();
		RMItem item = new RMItem("No mass is seen.");
		rm.Add("finding", item);
		CompletableFuture<EditableArea> made = new CompletableFuture<>();
		Platform.runLater(() -> {
			EditableArea ea = new EditableArea("No mass is seen.");
			// The area's user data matches the key the item was added under in the report maker.
			ea.setUserData("finding");
			ea.setReportMaker(rm);
			ea.setEditable(true);
			new javafx.stage.Stage() {
				{
					setScene(new javafx.scene.Scene(new javafx.scene.layout.StackPane(ea), 300, 200));
					show();
				}
			};
			made.complete(ea);
		});
		EditableArea ea = made.get(10, TimeUnit.SECONDS);

		// Cancel returns the original text but leaves the item and the update flag untouched; the
		// short sleep lets the FX thread finish handling the answer before the properties are
		// read.
		Assertions.assertEquals("No mass is seen.", edit(ea, rm, ButtonType.CANCEL, "ignored"));
		Thread.sleep(300);
		Assertions.assertEquals("", item.additional_text.get());
		Assertions.assertFalse(rm.needUpdate.get());

		// OK stores the typed text as the item's additional text and marks the report maker as
		// needing an update.
		edit(ea, rm, ButtonType.OK, "A 5 mm cyst.");
		Thread.sleep(300);
		Assertions.assertEquals("A 5 mm cyst.", item.additional_text.get());
		Assertions.assertTrue(rm.needUpdate.get());
	}

	@Test
	void editableAreaIndentsEveryWrappedParagraph() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// already running
		}
		CompletableFuture<String> shown = new CompletableFuture<>();
		Platform.runLater(() -> {
			// the default first-line indent of -2 hangs two spaces on every line after the first
			EditableArea ea = new EditableArea();
			// A 200 px maximum width forces the long sentence to wrap, so the text splits into
			// more than two lines on the platform separator, each after the heading starting with
			// exactly two spaces.
			ea.setMaxWidth(200);
			ea.setOriginalText("Impression:\nA round mass in the upper outer quadrant of the left breast with smooth margins.");
			shown.complete(ea.getText());
		});
		String[] lines = shown.get(10, TimeUnit.SECONDS).split(System.lineSeparator());
		Assertions.assertEquals("Impression:", lines[0]);
		Assertions.assertTrue(lines.length > 2);
		for (int n = 1; n < lines.length; n++)
			Assertions.assertTrue(lines[n].startsWith("  ") && !lines[n].startsWith("   "), lines[n]);
	}

	@Test
	void equalReportsHashAlike() {
		// The two differ only in the extra status entry, yet must be equal and collapse to one
		// element in a HashSet.
		LoadedReport a = new LoadedReport(new HashMap<>(Map.of("writer", "kim", "created", "2024-03-01 10:00:00", "ReportData", "{}")));
		LoadedReport b = new LoadedReport(new HashMap<>(Map.of("writer", "kim", "created", "2024-03-01 10:00:00", "ReportData", "{}", "status", "final")));
		Assertions.assertEquals(a, b);
		Assertions.assertEquals(1, new HashSet<>(List.of(a, b)).size());
	}
}
