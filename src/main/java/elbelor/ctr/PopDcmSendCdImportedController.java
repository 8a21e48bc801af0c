/*
 * Dialog for sending a CD-imported study to chosen query/retrieve servers, with optional new
 * patient id, body part and modality values. On upload it writes a copy of each study file with
 * the three tags replaced and the '_cdImported' suffix added. It then stores which servers were
 * ticked as their isUsed flags in the server JSON and passes the copy paths to
 * uploadItemsSequentially. The body part and modality combo boxes list comma-separated values from
 * Config. An entry of the form "NAME=kw1|kw2" is shown as NAME with its keywords in a tooltip. The
 * echo button toggles between testing every listed server and clearing the results.
 */
package elbelor.ctr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Pair;
import javafx.util.StringConverter;

import elbelor.cmn.Config;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.vm.StudyModel;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

public class PopDcmSendCdImportedController extends PopDcmSendController {
	@FXML CheckBox patientIdCheckBox;
	@FXML CheckBox bodyPartCheckBox;
	@FXML CheckBox modalityCheckBox;
	@FXML TextField patientIdTextField;
	@FXML ComboBox<String> bodyPartComboBox;
	@FXML ComboBox<String> modalityComboBox;
	@FXML Label originalPatientIdLabel;
	@FXML Label originalBodyPartLabel;
	@FXML Label originalModalityLabel;
	@FXML ListView<ServerItem> fxServerListView;
	/**
	 * Appended to each original path to name its copy; the upload handler builds its paths with
	 * the same suffix, so the two must stay equal.
	 */
	private final static String stringAfterUpdated = "_cdImported";
	private boolean echoed = false;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		initialize_multisearch_combobox();
		
		// Each saved server becomes one list row, with its stored isUsed flag as the initial tick.
		QRServers svrs = QRServers.getInstance();	
		svrs.loadJson();
		for (QRServerModel svr : svrs.getAll()) {
			ServerItem serverItem = new ServerItem(svr.getIsUsed(), svr.toString(), new ImageView(), svr, new Text());
			fxServerListView.getItems().add(serverItem);
		}
		
		fxCloseBtn.setOnAction(e->{
			Stage stg = (Stage) getRoot().getScene().getWindow();
			stg.close();
		});
		
		fxEchoBtn.setOnAction(e->{
			if( echoed == false )
			{
				// The tests are queued on the FX thread for every row, while the button label and
				// the echoed flag switch at once; a second press clears the results instead.
				Platform.runLater(()->{
					for(ServerItem si : fxServerListView.getItems()) {
						echoTest(si);
					}
				});
				
				fxEchoBtn.setText("Clear");
				echoed = true;
			}
			else
			{
				clearAllEchoes();
				fxEchoBtn.setText("Echo");
				echoed = false;	
			}
		});
		
		Config cfg = Config.getInstance();
		String strModality = cfg.getString("common/dicom/type/modality");
		// Only the first "All" entry is removed, because indexOf finds a single position.
		String[] modalityTypes = strModality.split(",");
		modalityComboBox.getItems().addAll(modalityTypes);
		int idx = modalityComboBox.getItems().indexOf("All");
		if (idx >= 0)
			modalityComboBox.getItems().remove(idx);
		
		String strBodypart = cfg.getString("common/dicom/type/bodypart");
		String[] bodypartTypes = strBodypart.split(",");
		bodyPartComboBox.getItems().addAll(bodypartTypes);
		int idx1 = bodyPartComboBox.getItems().indexOf("All");
		if (idx1 >= 0)
			bodyPartComboBox.getItems().remove(idx1);
		
		// Each input stays disabled until its checkbox is ticked; the three listeners below mirror
		// the tick onto the disabled state.
		patientIdTextField.setDisable(true);
		modalityComboBox.setDisable(true);
		bodyPartComboBox.setDisable(true);
		
		patientIdCheckBox.selectedProperty().addListener((observable, oldValue, newValue)->{
			if( newValue == true )
			{
				patientIdTextField.setDisable(false);
			}
			else
			{
				patientIdTextField.setDisable(true);
			}
		});
		
		bodyPartCheckBox.selectedProperty().addListener((observable, oldValue, newValue)->{
			if( newValue == true )
			{
				bodyPartComboBox.setDisable(false);
			}
			else
			{
				bodyPartComboBox.setDisable(true);
			}
		});
		
		modalityCheckBox.selectedProperty().addListener((observable, oldValue, newValue)->{
			if( newValue == true )
			{
				modalityComboBox.setDisable(false);
			}
			else
			{
				modalityComboBox.setDisable(true);
			}
		});
		
		fxUploadBtn.setOnAction(e->{
			// Disabled until the upload chain ends, so the copies are not rewritten while sent.
			fxUploadBtn.setDisable(true);
			//first, modify dicom tags using 'updateDicomFileToNewTags' ftn
			updateDicomFileToNewTags(smo);
			
			//second, get all param needed for our uploadItemsSequentially ftn
			
			List<ServerItem> selectedServerItemList = new ArrayList<>();
			for(ServerItem serverItem : fxServerListView.getItems()) {
				if(serverItem.isSelected() == true) {
					selectedServerItemList.add(serverItem);
				}
			}
			
			// Every saved server is first set to unused and then marked used when its toString
			// equals a ticked row's name, so the JSON reflects the current ticks at the next
			// opening. Two servers with the same text would get the same flag.
			for(QRServerModel svr : svrs.getAll()) {
				String savedServerItemName = svr.toString();
				svr.setIsUsed(false);
				for(ServerItem serverItem : selectedServerItemList) {
					String selectedServerItemName = serverItem.getServerName();
					if(savedServerItemName.equals(selectedServerItemName)) {
						svr.setIsUsed(true);
					}
				}
			}
			
			// Built from the same local paths in the same order as the copies; a path whose copy
			// was not written still appears in this list.
			List<String> tagUpdatedDicomPaths = new ArrayList<String>();
			for(String s : smo.getLocalPaths()) {
				tagUpdatedDicomPaths.add(s+stringAfterUpdated);
			}
			
			svrs.saveJson();
			// Counts target servers, not files.
			totalUploads = selectedServerItemList.size();
			uploadItemsSequentially(selectedServerItemList, tagUpdatedDicomPaths, successCount);
			
		});
		
		// A fresh row is built on every update; the checkbox listener writes the tick back to the
		// item, and the item's own echo and send-result nodes are placed in the row, so later
		// changes to them show up there.
		fxServerListView.setCellFactory(param -> new ListCell<ServerItem>() {
			@Override
			protected void updateItem(ServerItem item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
				} else {
					HBox row = new HBox(10);
					CheckBox checkBox = new CheckBox();
					checkBox.setSelected(item.isSelected());
					checkBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
						item.setSelected(isSelected);
					});
					Text serverName = new Text(item.getServerName());
					ImageView imageView = item.echoResult;
					Text text = item.getSendResult();
						
					row.getChildren().addAll(checkBox, serverName, imageView, text);
					setGraphic(row);
				}
			}
		});
		
		fxServerListView.setFocusTraversable(false);
	}
	
	/**
	 * Both combo boxes get the same rules. "CT=ct|computed" is shown as "CT" plus a zero-width
	 * space, with the tooltip "CT - ct,computed". An entry with no "=" or with two, or one like
	 * "CT=" (whose split has length 1), is shown unchanged.
	 */
	private void initialize_multisearch_combobox() {
		modalityComboBox.setCellFactory(p -> {
			return new ListCell<>() {
				@Override
				public void updateItem(String name, boolean empty) {
					super.updateItem(name, empty);
					if (empty == false) {
						if (name.contains("=") && name.split("=").length == 2) {
							String[] substrs = name.split("=");
							setText(substrs[0] + "\u200b");
							String keywords = substrs[1].replace("|", ",");
							setTooltip(new Tooltip(substrs[0] + " - " + keywords));
						} else {
							setText(name);
							setTooltip(new Tooltip(name));
						}
					}
				}
			};
		});
		// The editor shows only the text before the first "=" plus the zero-width space;
		// fromString returns the text unchanged.
		modalityComboBox.getEditor().setTextFormatter(new TextFormatter<String>(new StringConverter<String>() {
			@Override
			public String fromString(String arg0) {
				return arg0;
			}
			@Override
			public String toString(String arg0) {
				if (arg0 == null)
					return "";
				if (arg0.contains("=")) {
					String[] substrs = arg0.split("=");
					return substrs[0] + "\u200b";
				} else {
					return arg0;
				}
			}
		}));

		bodyPartComboBox.setCellFactory(p -> {
			return new ListCell<>() {
				@Override
				public void updateItem(String name, boolean empty) {
					super.updateItem(name, empty);
					if (empty == false) {
						if (name.contains("=") && name.split("=").length == 2) {
							String[] substrs = name.split("=");
							setText(substrs[0] + "\u200b");
							String keywords = substrs[1].replace("|", ",");
							setTooltip(new Tooltip(substrs[0] + " - " + keywords));
						} else {
							setText(name);
							setTooltip(new Tooltip(name));
						}
					}
				}
			};
		});
		bodyPartComboBox.getEditor().setTextFormatter(new TextFormatter<String>(new StringConverter<String>() {
			@Override
			public String fromString(String arg0) {
				return arg0;
			}
			@Override
			public String toString(String arg0) {
				if (arg0 == null)
					return "";
				if (arg0.contains("=")) {
					String[] substrs = arg0.split("=");
					return substrs[0] + "\u200b";
				} else {
					return arg0;
				}
			}
		}));
	}
	
	/**
	 * Reads smo, so the study has to be set before this is called.
	 */
	public void setOriginalValues() {
		originalPatientIdLabel.setText(smo.getPid());
		originalBodyPartLabel.setText(smo.getBodypart());
		originalModalityLabel.setText(smo.getModality());
	}
	
	/**
	 * Collects the new (or original) patient id, body part and modality values and
	 * writes a copy of every DICOM file of the study with those tags replaced,
	 * named after the original file plus '_cdImported'.
	 */
	private void updateDicomFileToNewTags(StudyModel smo) {
		List<String> smoDcmFileList = smo.getLocalPaths();
		List<Pair<String, String>> tagValuePairList = new ArrayList<Pair<String, String>>();
		
		// An unticked field falls back to the study's current value, so each copy gets all three
		// tags rewritten unless a value is blank.
		if( patientIdCheckBox.isSelected() == true )
		{
			Pair<String, String> p = new Pair<>("PatientId", patientIdTextField.getText());
			tagValuePairList.add(p);
		}
		else
		{
			Pair<String, String> p = new Pair<>("PatientId", smo.getPid());
			tagValuePairList.add(p);
		}
		
		if( bodyPartCheckBox.isSelected() == true )
		{
			String strBodyPart = bodyPartComboBox.getSelectionModel().getSelectedItem();
			// Strips a keyword list after "=" and the zero-width space added for display; no
			// selection becomes empty, and an empty value leaves the tag unchanged.
			strBodyPart = strBodyPart == null ? "" : strBodyPart.split("=")[0].replace("\u200B", "");
			Pair<String, String> p = new Pair<>("BodyPart", strBodyPart);
			tagValuePairList.add(p);
		}
		else
		{
			Pair<String, String> p = new Pair<>("BodyPart", smo.getBodypart());
			tagValuePairList.add(p);
		}
		
		if( modalityCheckBox.isSelected() == true )
		{
			String strModality = modalityComboBox.getSelectionModel().getSelectedItem();
			// Same cleanup as the body part value; for example "MR=mri" becomes "MR".
			strModality = strModality == null ? "" : strModality.split("=")[0].replace("\u200B", "");
			Pair<String, String> p = new Pair<>("Modality", strModality);
			tagValuePairList.add(p);
		}
		else
		{
			Pair<String, String> p = new Pair<>("Modality", smo.getModality());
			tagValuePairList.add(p);
		}
		// list to Map -> mapList
		updateAllTagsInPaths(smoDcmFileList, tagValuePairList);
	}
	
	/**
	 * For each existing file this builds a list of tag, value representation and new value, in the
	 * order of tagAndValues, and hands it to editEveryDicomTagValues, which writes the copy.
	 */
	private void updateAllTagsInPaths(List<String> dcmFileList, List<Pair<String, String>> tagAndValues)
	{
		//check dcm file one by one
		for(String s : dcmFileList)
		{
			File dicomFile = new File(s); //will use this file in editEveryDicomTagValues below
			if(dicomFile.exists() == false)
			{
				// A missing file gets no copy, and an earlier one is not sent in its place; the
				// later files still get theirs.
				new File(s + stringAfterUpdated).delete();
				continue;
			}
			else
			{
				List<Map<String, Object>> intTagVrNewValueMapList = new ArrayList<>();
				for(Pair<String, String> p : tagAndValues) {
					//check if value in p is empty or not - if not, we gon' change it / if empty, we won't touch it
					if(p.getValue().replace(" ", "").length() > 0)
					{
						int intTag = 0;
						VR vr = null;
						//we need to apply vr accordingly, for tag modification
						switch(p.getKey())
						{
						case "PatientId":
							//if patientId not empty -> change it
							intTag = Tag.PatientID;
							vr = VR.LO;
							break;
						case "BodyPart":
							//if bodyPart not empty -> change it
							intTag = 0x180015;
							vr = VR.CS;
							break;
						case "Modality":
							intTag = Tag.Modality;
							vr = VR.CS;
							break;
						}
						String newValue = p.getValue();
						
						Map<String, Object> map = new HashMap<>();
						map.put("intTag", intTag);
						map.put("vr", vr);
						map.put("newValue", newValue);
						
						intTagVrNewValueMapList.add(map);
					}
				}
				
				//let's change tag values once we'be got 3 types of group of info : 1.dir 2.tags 3.new values
				editEveryDicomTagValues(dicomFile, intTagVrNewValueMapList);
				
			}
		}
	}
	
	/**
	 * Reads the dataset, sets each listed tag as a string with its value representation, and
	 * writes the result to the original path plus the suffix, replacing any earlier copy.
	 */
	private void editEveryDicomTagValues(File dicomFile, List<Map<String, Object>> mapList)
	{
		try {
            // Create input stream to read the DICOM file
            try (DicomInputStream dis = new DicomInputStream(dicomFile)) {
                Attributes dicomAttributes = dis.readDataset();
                for (Map<String, Object> map : mapList) {
                    int intTag = (int) map.get("intTag");
                    VR vr = (VR) map.get("vr");
                    String newValue = (String) map.get("newValue");
                    dicomAttributes.setString(intTag, vr, newValue);
                }
                // Write the modified DICOM file
                File tagUpdatedDicomFile = new File(dicomFile.toString() + stringAfterUpdated);
                try (DicomOutputStream dos = new DicomOutputStream(tagUpdatedDicomFile)) {
                    // The file meta information is rebuilt from the source transfer syntax, so the
                    // copy is written with the same encoding as the source.
                    dos.writeDataset(dicomAttributes.createFileMetaInformation(dis.getTransferSyntax()), dicomAttributes);
                }
                log.trace("DICOM tag modified successfully");
            }
        } catch (IOException e) {
        	log.trace("error occured while modifying dicom tag");
            e.printStackTrace();
            // No earlier copy is left to be sent in its place; the upload counts it as not stored.
            new File(dicomFile.toString() + stringAfterUpdated).delete();
        }
	}

}
