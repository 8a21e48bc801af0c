/*
 * Lists stored segmentation records from a report server, lets the user tag, open, remove and
 * batch-process them, and uploads or exports DICOM folders. Calls to the report and dice endpoints
 * are JSON POSTs through one HttpPostMessenger per endpoint. Listing goes through loadList, whose
 * filters come from search_mode, processed_flag, latestDate and the serial range fields;
 * addPersons appends each page of up to 100 rows to items, which the table shows. Check boxes
 * share one BooleanProperty per row through checkedRows, which load_seg_button_clicked and
 * removeData read. Selecting a row loads its image and outlines on a worker thread and draws them
 * as a thumbnail on the FX thread. Each batch job creates a fresh prgsiStkpn, runs on a background
 * thread, posts UI updates through Platform.runLater and stops its loop once isActive() turns
 * false.
 */
package mview.plugin.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmDataSet;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.img.ImgProc;
import elbelor.img.SerializableBi;
import elbelor.mod.HttpPostMessenger;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.vm.StudyModel;

import mview.plugin.mod.AiDataReceiver;
import mview.plugin.mod.Config;
import mview.plugin.mod.CropTool;
import mview.plugin.mod.DrawerModel;
import mview.plugin.mod.OCRBot;
import mview.plugin.mod.PrgsIndStkPn;
import mview.plugin.mod.RecursiveDiagLogWriter;
import mview.plugin.mod.Segmentation;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Keyword;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSegmentListController implements Initializable {

	protected Logger log = LoggerFactory.getLogger(getClass());

	/* Initializing methods & variables */
	public Config cfg = Config.getInstance();
	/**
	 * One messenger per endpoint; the five report endpoints share cfg.getReportAddress(), while
	 * _iPostDice goes to the AI server address. This one serves the paged searches built by
	 * loadList.
	 */
	private HttpPostMessenger _iPostCustomSeg = new HttpPostMessenger(cfg.getReportAddress(), "/segmentFind");
	private HttpPostMessenger _iPostCustomSeg2 = new HttpPostMessenger(cfg.getReportAddress(), "/segmentResult");			// post & load
	private HttpPostMessenger _iPostCustomSeg3 = new HttpPostMessenger(cfg.getReportAddress(), "/segmentAdd");			// data(Add) save to server
	private HttpPostMessenger _iPostCustomSeg4 = new HttpPostMessenger(cfg.getReportAddress(), "/segmentRemove");		// data(remove) save to server
	private HttpPostMessenger _iPostCustomSeg5 = new HttpPostMessenger(cfg.getReportAddress(), "/tagUpdate");			// data(tag) save to server
	private HttpPostMessenger _iPostDice = new HttpPostMessenger(cfg.getAiServerAddress(), "/detect3");	

	/**
	 * Runs the AI diagnosis during upload and export when checkBox2 is selected;
	 * loadAllDataForExport sets its model number from comboBox3 before an export starts.
	 */
	private AiDataReceiver aiDataReceiver = new AiDataReceiver(cfg.getAiServerAddress(), cfg.getAiTestAddress());

	/**
	 * autoCrop_v2 from this tool supplies the first and optional second region of each DICOM
	 * image, which become the roi1 and roi2 strings.
	 */
	private CropTool cropTool = new CropTool();


	/* Table List variables*/
	ObservableList<CustomSegModel> items = FXCollections.observableArrayList();
	/**
	 * Reused by each load_seg_button_clicked call, which replaces its image and diagnosis lists
	 * before handing it to the editor window.
	 */
	SmartReportDataModel smtDataModel = new SmartReportDataModel();
	/**
	 * One BooleanProperty per row, shared by the check-box cells, the check-all box and the batch
	 * actions; updateChecked rebuilds it after each page so rows cleared from the table drop out.
	 */
	Map<CustomSegModel, BooleanProperty> checkedRows = new HashMap<>();
	/**
	 * The single thumbnail view; draw_thumbnail swaps its image and update_thumbnail blanks it
	 * while the next record loads.
	 */
	ImageView imgView = new ImageView();
	@FXML 	private AnchorPane fxContApn;
	@FXML	private AnchorPane fxContApn1;

	@FXML 	TableView<CustomSegModel> table;
	@FXML 	private TableColumn<CustomSegModel, Boolean> lineColumnCheck;

	@FXML	private TableColumn<CustomSegModel, String> patientIdCol;
	@FXML	private TableColumn<CustomSegModel, String> patientNameCol;
	@FXML 	private TableColumn<CustomSegModel, String> patientAgeCol;
	@FXML 	private TableColumn<CustomSegModel, String> studyTimeCol;
	@FXML 	private TableColumn<CustomSegModel, String> createTimeCol;
	@FXML 	private TableColumn<CustomSegModel, String> serialNumberCol;
	@FXML   private TableColumn<CustomSegModel, String> tagCol;
	@FXML   private TableColumn<CustomSegModel, String> tag2Col;
	/**
	 * Record currently drawn as the thumbnail. It is replaced only on the FX thread, and
	 * update_thumbnail detaches its outlines before the next load starts.
	 */
	BiRadsImageModel imgModel = null;

	/* Search variables */
	@FXML	private TextField textField1;
	@FXML	private TextField textField2;
	@FXML	private TextField textField3;
	@FXML	private TextField textField4;
	@FXML	private ComboBox<String> comboBox1;
	@FXML	private ComboBox<String> comboBox2;
	@FXML	private ComboBox<String> comboBox3;

	@FXML	private CheckBox checkBox1;
	@FXML	private CheckBox checkBox2;

	/**
	 * Chooses the filter key loadList sends: 1 patient id, 2 patient name, 3 tag, 4 tag2, 5 serial
	 * range only. Starting at 2 with an empty search_string means the first load filters by an
	 * empty name.
	 */
	int search_mode = 2;
	/**
	 * 0 sends no userConfirmFlag (all rows), 1 sends false (new items), 2 sends true (modified
	 * items).
	 */
	int processed_flag = 0;
	boolean latestDate = true;												// list sorting
	String search_string = "";
	/**
	 * Set by saveDiceData from textField4, always strictly between 0 and 1, with 0.5 as the
	 * fallback.
	 */
	double dice_th = 0.5;

	/**
	 * Each batch job replaces this with a new pane; the worker threads read the field on every
	 * step to advance it and to check isActive().
	 */
	protected PrgsIndStkPn prgsiStkpn = null;
	public PrgsIndStkPn getPrgsIndStkPn() { return prgsiStkpn; }

	/**
	 * Folder picked in loadAllDataForExport; excel_create opens the export CSV there when it
	 * writes its first line.
	 */
	String excelExportPath = "";

	RecursiveDiagLogWriter _csvWriter = new RecursiveDiagLogWriter();		// csv writer for export ai save from DB
	RecursiveDiagLogWriter _csvWriter2 = new RecursiveDiagLogWriter();		// csv writer for dice export

	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources)
	{

		/* Initialize comboBoxes */
		comboBox1.getItems().add("ID");
		// The labels double as keys: search_button_clicked and saveAllData compare the selected
		// text to pick search_mode, and any label not matched, ID included, gives mode 1.
		comboBox1.getItems().add("Name");
		comboBox1.getItems().add("Tag");
		comboBox1.getItems().add("Tag2");
		comboBox1.getItems().add("Serial number");
		comboBox1.setValue("ID");

		// These labels are mapped to processed_flag by text in the listener below.
		comboBox2.getItems().add("ALL");
		comboBox2.getItems().add("New Item");
		comboBox2.getItems().add("Modified Item");
		comboBox2.setValue("ALL");
		comboBox2.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {

			if(newValue == "ALL") processed_flag = 0;
			else if(newValue == "New Item") processed_flag = 1;
			else processed_flag = 2;

			// By the time a user changes the filter, the table shows items (bound in the deferred
			// block below), so clearing it empties items and addPersons asks again from skip 0.
			table.getItems().clear();
			addPersons();

		});

		// Offers model numbers 0 to 2; loadAllDataForExport parses the chosen text and passes it
		// to aiDataReceiver.setModelNumber.
		for(int i=0; i<3; i++) {
			comboBox3.getItems().add(Integer.toString(i));
		}
		comboBox3.setValue("0");

		// The first page lands in items before the table is bound to it; the deferred block below
		// binds it.
		addPersons();

		// Deferred to a later FX pulse. setBar finds the scroll bar by style-class lookup, which
		// finds nothing until the table has a skin; in that case the scroll listener is never
		// added and only a trace is logged.
		Platform.runLater(()-> {

			table.setItems(items);

			/* CheckBox */
			CheckBox checkAll = new CheckBox();						// 전체 선택 / 해제를 위한 체크박스
			// Checking creates or reuses the property of each shown row and sets it; unchecking
			// clears only properties already in checkedRows, which holds every row that has been
			// checked.
			checkAll.setOnAction(e -> {
				if (checkAll.isSelected()) {
					table.getItems().forEach(p -> checkedRows.computeIfAbsent(p, row -> row.getChecked()).set(true));	// checks all the checkboxes
				} else {
					checkedRows.values().stream().forEach(checked -> checked.set(false));									// uncheck all checkboxes when 'check all' is unchecked
				}
			});	

			// The callback receives a row index and returns the property the cell binds to.
			lineColumnCheck.setCellFactory(CheckBoxTableCell.forTableColumn(new Callback<Integer, ObservableValue<Boolean>>() {
				@Override
				public ObservableValue<Boolean> call(Integer param) {
					CustomSegModel tm = table.getItems().get(param);
					tm.getChecked().addListener((arg, oldVal, newVal) -> tm.setChecked(new SimpleBooleanProperty(newVal)));

					// computeIfAbsent keeps the first property handed out for a row, so the cell,
					// the check-all box and removeData all read and write the same object.
					return checkedRows.computeIfAbsent(table.getItems().get(param), p -> p.getChecked());
				}
			}));

			lineColumnCheck.setGraphic(checkAll);

			/* Setting colunms */
			patientIdCol.setCellValueFactory(cellData -> cellData.getValue().getPatientId_P());
			patientNameCol.setCellValueFactory(cellData -> cellData.getValue().getPatientName_P());
			patientAgeCol.setCellValueFactory(cellData -> cellData.getValue().getPatientAge_P());
			studyTimeCol.setCellValueFactory(cellData -> cellData.getValue().getStudyTime_P());
			createTimeCol.setCellValueFactory(cellData -> cellData.getValue().getCreateTime_P());
			serialNumberCol.setCellValueFactory(cellData -> cellData.getValue().getSerialNumber_P());
			tagCol.setCellValueFactory(cellData -> cellData.getValue().getTag_P());
			tag2Col.setCellValueFactory(cellData -> cellData.getValue().getTag2_P());

			/* Setting editable cells */
			tagCol.setCellFactory(col-> new TagCell());
			tag2Col.setCellFactory(col-> new TagCell());

			/* Setting mouse events */
			patientIdCol.setCellFactory(col-> new MyCell());
			patientNameCol.setCellFactory(col-> new MyCell());
			createTimeCol.setCellFactory(col-> new MyCell());

			// Enter in the search field runs the same search as the button.
			textField1.setOnKeyPressed(new EventHandler<KeyEvent>() {
				public void handle(KeyEvent event) {
					if(event.getCode().equals(KeyCode.ENTER)) {
						search_button_clicked();
					}
				}});

			// One error alert, built once and shown by both tag-cancel handlers.
			Alert alert = new Alert (AlertType.ERROR);
			if (EtcUtil.getOwner()!=null)
				alert.initOwner(EtcUtil.getOwner());
			alert.setResizable(true);
			alert.setTitle("Cancel");
			alert.setHeaderText("Canceled typing");
			alert.setContentText("작업 취소. 원래값으로 돌아갑니다");

			// newSelection is null when the selection is cleared, for instance when a search
			// empties the table, and then the thumbnail is left as it is.
			table.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
				if (newSelection != null) {
					update_thumbnail(newSelection);
				}
			});

			// Unchecking sets latestDate to false, which makes loadList send sort 2; either way
			// the list reloads from the first row.
			checkBox1.selectedProperty().addListener((ov, old_val, new_val) -> {
				latestDate =new_val;
				table.getItems().clear();
				addPersons();
			});

			// Tag1 column
			tagCol.setOnEditCommit(t -> {

				String newValue = t.getNewValue();

				table.getItems().get(t.getTablePosition().getRow())
				.setTag_S(newValue);

				String sop_id = table.getItems().get(t.getTablePosition().getRow()).getSOPId();
				String tag = newValue;
				table.getItems().get(t.getTablePosition().getRow()).setTag_S(newValue);

				// Taken from the row so the request carries both tags; the server receives the
				// full pair after an edit of either one.
				String tag2 = table.getItems().get(t.getTablePosition().getRow()).getTag2_S();
				update_tags(sop_id, tag, tag2);
			});

			tagCol.setOnEditCancel(t -> {
				// Cancel writes the row's stored tag back onto itself and refreshes, so the cell
				// redraws with the value it had before editing, then the alert explains it.
				String oldValue = table.getItems().get(t.getTablePosition().getRow()).getTag_S();
				table.getItems().get(t.getTablePosition().getRow()).setTag_S(oldValue);
				table.refresh();
				alert.showAndWait();
			});

			// Tag2 column
			tag2Col.setOnEditCommit(t -> {

				String newValue = t.getNewValue();

				table.getItems().get(t.getTablePosition().getRow())
				.setTag2_S(newValue);

				String sop_id = table.getItems().get(t.getTablePosition().getRow()).getSOPId();
				// Mirror of the tag handler: the row's tag goes with the new tag2 so both are
				// posted together.
				String tag = table.getItems().get(t.getTablePosition().getRow()).getTag_S();
				String tag2 = newValue;
				table.getItems().get(t.getTablePosition().getRow()).setTag2_S(newValue);

				update_tags(sop_id, tag, tag2);
			});

			tag2Col.setOnEditCancel(t -> {
				String oldValue = table.getItems().get(t.getTablePosition().getRow()).getTag2_S();
				table.getItems().get(t.getTablePosition().getRow()).setTag2_S(oldValue);
				table.refresh();
				alert.showAndWait();
			});

			/* Set the behavior of the scroll bar */
			setBar();

		});
	}

	public void update_tags(String sop_id, String tag, String tag2) {

		// Posts the SOP id with both tags to the tag-update endpoint, on the calling thread.
		JsonObject jsoRequest = new JsonObject();

		jsoRequest.addProperty("SOPId", sop_id);
		jsoRequest.addProperty("tag", tag);
		jsoRequest.addProperty("tag2", tag2);

		JsonObject strResponse = null;

		strResponse = JsonUtil.jse2json_array_or_object(_iPostCustomSeg5.requestPost(jsoRequest));
	}

	public JsonObject find_tags(String sop_id) {

		return null;
	}

	public void getlist() {

		JsonObject jsoRequest = new JsonObject();
		
		jsoRequest.addProperty("SOPId", "1.3.46.670589.14.2000.303.2.120137.20180718014611.3.0");
		jsoRequest.addProperty("readImageFlag", false);
		
		JsonObject strResponse = null;

		strResponse = JsonUtil.jse2json_array_or_object(_iPostCustomSeg.requestPost(jsoRequest));
		String id = "abc";
		
		jsoRequest.addProperty("SOPId", id);

	}

	private JsonObject loadList(int start, int limit)
	{
		// Builds one search request; the paging values come from the caller and every other field
		// from the controller's search state.
		JsonObject jsoRequest = new JsonObject();

		// Each mode sends its own key with search_string, and all five also send textField2 and
		// textField3 as the serial range, as raw text without parsing. Mode 5 sends only the
		// range; any other value sends no filter at all.
		if(search_mode == 1) {
			jsoRequest.addProperty("patient_id", search_string);
			jsoRequest.addProperty("start_serial_num", textField2.getText());
			jsoRequest.addProperty("end_serial_num", textField3.getText());
		}
		else if (search_mode == 2) {
			jsoRequest.addProperty("patient_name", search_string);
			jsoRequest.addProperty("start_serial_num", textField2.getText());
			jsoRequest.addProperty("end_serial_num", textField3.getText());
		}
		else if (search_mode == 3) {
			jsoRequest.addProperty("tag", search_string);
			jsoRequest.addProperty("start_serial_num", textField2.getText());
			jsoRequest.addProperty("end_serial_num", textField3.getText());
		}
		else if (search_mode == 4) {
			jsoRequest.addProperty("tag2", search_string);
			jsoRequest.addProperty("start_serial_num", textField2.getText());
			jsoRequest.addProperty("end_serial_num", textField3.getText());
		}
		else if (search_mode == 5) {
			jsoRequest.addProperty("start_serial_num", textField2.getText());
			jsoRequest.addProperty("end_serial_num", textField3.getText());
		}

		// processed_flag 0 leaves userConfirmFlag out, so no confirmation filter is requested.
		if(processed_flag == 2) {
			jsoRequest.addProperty("userConfirmFlag", true);
		}
		else if(processed_flag == 1) {
			jsoRequest.addProperty("userConfirmFlag", false);
		}

		log.trace("start: " + start + " / limit: " + limit);

		System.out.println("start : " + start);
		System.out.println("limit : " + limit);

		// addPersons passes items.size() as skip, so each page starts after the rows already held;
		// the batch jobs pass 0 and 99999 to fetch a whole result in one call.
		jsoRequest.addProperty("skip", start); // total list에서 보내주는 시작위치로 전송
		jsoRequest.addProperty("limit", limit); // 전송하는 개수
		// With latestDate true no sort key is sent and the server's default order applies.
		if( latestDate == false) {
			jsoRequest.addProperty("sort", 2); // 정렬 기준(ex.시간순 정렬)
		}

		System.out.println("jsoRequest : " + jsoRequest);
		System.out.println("_iPostCustomSeg : " + _iPostCustomSeg);
		
		System.out.println(".\n.\n.");
		System.out.println(_iPostCustomSeg.requestPost(jsoRequest));

		return JsonUtil.jse2json_array_or_object(_iPostCustomSeg.requestPost(jsoRequest));
	}

	private void addPersons()
	{
		JsonObject strResponse = null;

		// Example: with 200 rows held this asks for skip 200 and limit 100.
		strResponse = loadList(items.size(), 100);

		try {

			// The server returns parallel arrays, one value per record at the same index, and
			// SOPId_list sets the count. A null response or a missing array throws
			// NullPointerException before that row is added, and it is caught below.
			JsonArray sopIdArr = strResponse.getAsJsonArray("SOPId_list");
			JsonArray patientIdArr = strResponse.getAsJsonArray("patient_id_list");
			JsonArray patientNameArr = strResponse.getAsJsonArray("patient_name_list");
			JsonArray ageArr = strResponse.getAsJsonArray("age_list");
			JsonArray dicomTimeArr = strResponse.getAsJsonArray("dicom_time_list");
			JsonArray createTimeArr = strResponse.getAsJsonArray("create_time_list");
			JsonArray serialNumberArr = strResponse.getAsJsonArray("serial_number_list");
			JsonArray tagArr = strResponse.getAsJsonArray("tag_list");
			JsonArray tag2Arr = strResponse.getAsJsonArray("tag2_list");

			System.out.println("arr.size() : " + sopIdArr.size());

			for(int i=0; i<sopIdArr.size(); i++) {
				CustomSegModel model = new CustomSegModel();

				model.setSOPId(sopIdArr.get(i).getAsString());
				model.setPatientId_S(patientIdArr.get(i).getAsString());
				model.setPatientName_S(patientNameArr.get(i).getAsString());
				model.setPatientAge_S(ageArr.get(i).getAsString());
				model.setStudyTime_S(dicomTimeArr.get(i).getAsString());
				model.setCreateTime_S(createTimeArr.get(i).getAsString());
				model.setSerialNumber_S(serialNumberArr.get(i).getAsString());
				model.setTag_S(tagArr.get(i).getAsString());
				model.setTag2_S(tag2Arr.get(i).getAsString());

				items.add(model);
			}

			// On the first call from initialize the table is not yet bound to items, so this
			// leaves checkedRows empty and the cell factory fills it row by row later.
			updateChecked();    // update all checkboxes of added items
		}catch(NullPointerException e) {
			System.err.println("List load fail");
		}

	}

	private void setBar() {
		// The paging listener is added only if the table's vertical bar can be found.
		ScrollBar bar = getVerticalScrollbar(table);
		if ( bar != null) {
			bar.valueProperty().addListener(this::scrolled);
		}else{
			log.trace("ScrollBar Error !!!");
		}
	}

	private ScrollBar getVerticalScrollbar(TableView<?> table) {
		// Returns the last vertical bar found among the table's scroll bars, or null when none
		// exist yet.
		ScrollBar result = null;
		for (Node n : table.lookupAll(".scroll-bar")) {
			if (n instanceof ScrollBar) {
				ScrollBar bar = (ScrollBar)n;
				if (bar.getOrientation().equals(Orientation.VERTICAL)) {
					result = bar;
				}
			}
		}
		return result;
	}

	void scrolled(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		double value = newValue.doubleValue();
		ScrollBar bar = getVerticalScrollbar(table);

		// load the next page when the scroll bar reaches the bottom
		if(value == bar.getMax()) {
			// Converts the position to a row count before loading. Example: value 1.0 with 100
			// rows gives 100; once the page arrives and there are 200 rows, the bar is set to 100
			// / 200 = 0.5, leaving the view at the row the user had reached.
			double targetValue = value * items.size();
			addPersons();

			Platform.runLater(()->{
				bar.setValue(targetValue/items.size());
				log.trace("target : " + targetValue + " / size : " + items.size());
			});
		}

	}

	/* Dicom */
	public JsonObject load_one_seg_server(String sop_id, boolean readImageFlag) {

		// readImageFlag true asks for the base64 image as well; loadAllData3 passes false because
		// it needs only the stored outline lists. The call goes through the locked
		// requestPostWrap2.
		JsonObject jsoRequest = new JsonObject();
		jsoRequest.addProperty("SOPId", sop_id);
		jsoRequest.addProperty("readImageFlag", readImageFlag);

		return requestPostWrap2(jsoRequest);

	}

	public List<BiRadsImageModel> loadOneSeg(List<SingleDiagInfoModel> listDiag, String sop_id)
	{
		// Wraps the single record in a list for load_seg_button_clicked, which appends it to its
		// own list.
		List<BiRadsImageModel> returnBiList = new ArrayList<BiRadsImageModel>();
		returnBiList.add(load_one_seg(listDiag, sop_id));

		return returnBiList;
	}

	public BiRadsImageModel load_one_seg(List<SingleDiagInfoModel> listDiag, String sop_id)
	{
		// An empty diagnosis entry is added to listDiag on every return path, so each call adds
		// one image model and one diagnosis entry and the two lists stay index-aligned.
		SingleDiagInfoModel diag_info = new SingleDiagInfoModel();
		BiRadsImageModel imgModel = new BiRadsImageModel();
		JsonObject strResponse = null;

		strResponse = load_one_seg_server(sop_id, true);

		// A failed request yields an empty model with no image, no outlines and empty metadata.
		if(strResponse == null) {
			if(listDiag != null) listDiag.add(diag_info);
			return imgModel;
		}

		// The "image" key must be present; an empty string decodes to zero bytes and leaves image
		// null.
		String sImgData = strResponse.get("image").getAsString();
		byte[] decodeBytes = Base64.getDecoder().decode(sImgData);
		BufferedImage image = null;

		if(decodeBytes.length>0) {
			try (ByteArrayInputStream bais = new ByteArrayInputStream(decodeBytes)) 
			{
				image = ImageIO.read(bais);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		imgModel.setImg(image);
		// A primitive in place of the outline array means no automatic outlines: the model returns
		// with its image set, but custom outlines and metadata are not read.
		if(strResponse.get("auto_seg_list").isJsonPrimitive()) {
			if(listDiag != null) listDiag.add(diag_info);
			return imgModel;
		}

		JsonArray autoSegList = strResponse.getAsJsonArray("auto_seg_list");
		// Each entry holds parallel x and y arrays for one polygon; point j pairs x[j] with y[j].
		// The scale is set to 1.0 on both axes.
		for(int i=0; i<autoSegList.size(); i++) {

			JsonArray seg_x = autoSegList.get(i).getAsJsonObject().getAsJsonArray("x");
			JsonArray seg_y = autoSegList.get(i).getAsJsonObject().getAsJsonArray("y");
			List<Pt> list_pt = new ArrayList<>();

			for(int j=0; j<seg_x.size(); j++) {
				list_pt.add(new Pt(seg_x.get(j).getAsFloat(), seg_y.get(j).getAsFloat()));
			}
			Segmentation seg = new Segmentation();
			seg.setVtx(list_pt);
			seg.setPt2(1.0,  1.0);

			// Automatic outlines are wrapped in BiRadsDataModel, while custom ones below go
			// straight into getListCustomSeg typed "Custom"; draw_thumbnail attaches the two lists
			// with different calls.
			BiRadsDataModel dataModel = new BiRadsDataModel();
			dataModel.setSegmentation(seg);
			imgModel.getListBiRadsDataModel().add(dataModel);
		}

		JsonArray customSegList = strResponse.getAsJsonArray("custom_seg_list");
		for(int i=0; i<customSegList.size(); i++) {

			JsonArray seg_x = customSegList.get(i).getAsJsonObject().getAsJsonArray("x");
			JsonArray seg_y = customSegList.get(i).getAsJsonObject().getAsJsonArray("y");
			List<Pt> list_pt = new ArrayList<>();

			for(int j=0; j<seg_x.size(); j++) {
				list_pt.add(new Pt(seg_x.get(j).getAsFloat(), seg_y.get(j).getAsFloat()));
			}

			Segmentation seg = new Segmentation();
			seg.setVtx(list_pt);
			seg.setType("Custom");
			seg.setPt2(1.0,  1.0);

			imgModel.getListCustomSeg().add(seg);
		}

		// Each metadata key is optional; a missing key gives an empty string.
		imgModel.setStrSopInstUid((strResponse.get("SOPId")==null)?"":strResponse.get("SOPId").getAsString());
		imgModel.setStrTag((strResponse.get("tag")==null)?"":strResponse.get("tag").getAsString());
		imgModel.setStrManufacturer((strResponse.get("manufacturer")==null)?"":strResponse.get("manufacturer").getAsString());

		DrawerModel dm = imgModel.getDrawerModel();
		dm.setUserId((strResponse.get("user_id")==null)?"":strResponse.get("user_id").getAsString());
		dm.setPatientId((strResponse.get("patient_id")==null)?"":strResponse.get("patient_id").getAsString());
		dm.setPatientName((strResponse.get("patient_name")==null)?"":strResponse.get("patient_name").getAsString());
		dm.setPatientAge((strResponse.get("age")==null)?"":strResponse.get("age").getAsString());
		dm.setDicomTime((strResponse.get("dicom_time")==null)?"":strResponse.get("dicom_time").getAsString());
		dm.setTag((strResponse.get("tag")==null)?"":strResponse.get("tag").getAsString());
		dm.setFilePath((strResponse.get("file_path")==null)?"":strResponse.get("file_path").getAsString());
		dm.setFileName((strResponse.get("file_name")==null)?"":strResponse.get("file_name").getAsString());

		// roi1 and roi2 hold four comma-separated integers, in the order loadAllData2 writes them.
		String roi1_str = "";
		String roi2_str = "";

		if( strResponse.get("roi1")!=null && !strResponse.get("roi1").isJsonNull() ) {
			roi1_str = strResponse.get("roi1").getAsString();
		}
		if( strResponse.get("roi2")!=null && !strResponse.get("roi2").isJsonNull() ) {
			roi2_str = strResponse.get("roi2").getAsString();
		}

		String [] strArr1 = roi1_str.split("[,]");
		String [] strArr2 = roi2_str.split("[,]");

		// The crop list always gets a first entry: the parsed roi1, or Rc(0,0,0,0) when it is
		// missing or malformed. Example: "" splits into one empty part, so length 1 fails the
		// check and the zero placeholder is added; "10,20,300,400" gives Rc(10,20,300,400).
		boolean parsing_ok = false;
		if( strArr1.length == 4 ) {
			try {
				dm.getCropRcList().add(new Rc(Integer.parseInt(strArr1[0]), Integer.parseInt(strArr1[1]), Integer.parseInt(strArr1[2]), Integer.parseInt(strArr1[3])));
				parsing_ok = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if( !parsing_ok ) {
			dm.getCropRcList().add(new Rc(0,0,0,0));
		}

		// roi2 is added only when it parses, so the crop list holds one or two entries.
		if( strArr2.length == 4 ) {
			try {
				dm.getCropRcList().add(new Rc(Integer.parseInt(strArr2[0]), Integer.parseInt(strArr2[1]), Integer.parseInt(strArr2[2]), Integer.parseInt(strArr2[3])));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(listDiag != null) listDiag.add(diag_info);
		return imgModel;
	}

	public void refreshTable(String sopid, String tag) {

		// Every row whose SOP id matches gets the tag; refresh then redraws the cells from the
		// updated models.
		for(int j=0; j<table.getItems().size(); j++)
		{
			String tableSopid = table.getItems().get(j).getSOPId();
			if( tableSopid.equals(sopid)) {
				table.getItems().get(j).setTag_S(tag);
			}
		}
		table.refresh();
	}

	public void load_seg_button_clicked() {

		List<SingleDiagInfoModel> _listDiag = new ArrayList<>();
		List<BiRadsImageModel> listImgModel = new ArrayList<>();
		boolean found = false;

		// Sorted by serial number as text, so "10" comes before "9".
		List<CustomSegModel> keyList = new ArrayList<>(checkedRows.keySet());
		Collections.sort(keyList, (s1, s2) -> s1.getSerialNumber_S().compareTo(s2.getSerialNumber_S()));

		int modelIdx = 0;
		for(CustomSegModel model : keyList)
		{	
			if(model.getChecked().get()) {
				// Each checked row adds its image, beside its diagnosis entry in _listDiag.
				listImgModel.addAll(loadOneSeg(_listDiag, model.getSOPId()));
				found = true;
				modelIdx++;
			}
			// Checked after every row, loaded or not, so the loop stops once 101 records are
			// loaded: the 101st raises modelIdx to 101, which passes the test.
			if(modelIdx > 100) break;	// listImgModel size limit
		}

		// Nothing checked: warn and leave the list window as it is.
		if(!found) {
			Alert alert = new Alert (AlertType.WARNING);
			if (EtcUtil.getOwner()!=null)
				alert.initOwner(EtcUtil.getOwner());
			alert.setResizable(true);
			alert.setTitle("Warning!!!"); 
			alert.setContentText("Please select");
			alert.showAndWait();
			return;
		}

		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/SmartReport_wide_edit.fxml"));
		Parent root1;
		try {
			root1 = fxmlLoader.load();

			SmartReportController smtCon = fxmlLoader.getController();
			// The model gets both lists before the controller receives it; convertDataModel3 runs
			// only after the new window is shown.
			smtDataModel.setListImgModel(listImgModel);	
			smtDataModel.setListDiag(_listDiag);

			// The list window is hidden rather than closed and handed to the editor as its parent.
			Stage stage = (Stage)fxContApn1.getScene().getWindow();
			smtCon.setSmtDataModel(smtDataModel);
			smtCon.setParent(stage);
			smtCon.setController(this);

			stage.hide();

			Stage stage2 = new Stage();
			stage2.setTitle("Segment Drawer");
			stage2.setMaximized(true);

			Scene sc = new Scene(root1);
			sc.getStylesheets().add(getClass().getResource("/imageListView.css").toExternalForm());

			stage2.setScene(sc);
			stage2.show();

			smtCon.convertDataModel3();	

		} catch (IOException e) {
			// A loading failure happens before the hide, so the list window stays visible and only
			// the stack trace is printed.
			e.printStackTrace();
		}
	}

	/* Dice */
	public JsonObject get_dice_from_server(List<String> list, double th) {

		// Sends the SOP ids as one array together with the threshold, which the request names
		// disease_score.
		JsonObject req = new JsonObject();
		JsonArray array = new JsonArray();
		for(int i=0; i<list.size(); i++) array.add(list.get(i));

		req.addProperty("db_address", "mongodb://192.168.0.212:27017/");
		req.add("SOPId", array);
		req.addProperty("disease_score", th);
		
		return JsonUtil.jse2json_array_or_object(_iPostDice.requestPost(req));
	}

	public void parse_dice_data(JsonObject obj) {

		// Each object in "result" becomes one CSV row in the order serial, dice, dice2, disease,
		// malignant, tag, file name. The first five keys must be present; tag and file_name
		// default to empty.
		JsonArray array = (JsonArray)obj.get("result");

		for(int i=0; i<array.size(); i++) {
			JsonObject obj2 = (JsonObject)array.get(i);

			String serial = obj2.get("serialNumber").getAsString();
			String dice = obj2.get("dice").getAsString();
			String dice2 = obj2.get("dice2").getAsString();
			String disease = obj2.get("disease").getAsString();
			String malignant = obj2.get("malignant").getAsString();
			String tag = obj2.has("tag")? obj2.get("tag").getAsString(): "";

			String filename = obj2.has("file_name")? obj2.get("file_name").getAsString(): "";
			String disease_score = obj2.has("disease_score")? obj2.get("disease_score").getAsString(): "";

			if(i==0) {
				log.trace("return disease threshold : " + disease_score);
			}
			excel_create2(serial, dice, dice2, disease, malignant, tag, filename);
		}
	}

	public Viewport loadAttach2(StudyModel smo, BufferedImage bi, AnchorPane pane)
	{
		// The viewport takes the pane's preferred size, not its current size; save_dual_image_file
		// sets the preferred size to the image size before calling.
		double w = pane.getPrefWidth();
		double h = pane.getPrefHeight();

		Viewport vp = new Viewport(smo, w, h);

		// Without a study the image carries no DICOM data set; both callers pass null.
		DcmDataSet ds = null;
		if ( smo != null && smo.getSis() != null )
			ds = smo.getSis().get1stDs();
		vp.setDcmImg(new DicomImage(bi, ds, null), false);

		return vp;
	}

	void draw_thumbnail()
	{
		// Draws only when a record with an image has loaded; otherwise the pane keeps the blank
		// view.
		if(imgModel != null)
			if(imgModel.getImg() != null) {
				Image imgDcm = SwingFXUtils.toFXImage(imgModel.getImg(), null);

				// The image is fitted into 400 by 300.
				imgView.setFitWidth( 400 );
				imgView.setFitHeight( 300 );
				imgView.setImage(imgDcm);

				// setAll drops the previous children before the new outline nodes are attached.
				fxContApn1.getChildren().setAll(imgView);	

				// Outlines are positioned through this viewport, sized from the pane's preferred
				// size.
				Viewport vp1 = loadAttach2(null, imgModel.getImg(), fxContApn1);

				for (BiRadsDataModel dm : imgModel.getListBiRadsDataModel())
				{
					if (dm.getSegmentation() != null) dm.getSegmentation().attachGui2(fxContApn1, vp1, false);	
				}

				for (Segmentation seg : imgModel.getListCustomSeg()) {
					seg.attachGui(fxContApn1, vp1);	
				}
			}
	}

	void update_thumbnail(CustomSegModel model) {

		System.out.println(model.getSOPId());

		// Outlines of the previous record are detached first; they belong to that model and would
		// otherwise stay on the pane.
		if(imgModel != null) {
			for(int i=0; i<imgModel.getListBiRadsDataModel().size(); i++)
				imgModel.getListBiRadsDataModel().get(i).getSegmentation().detachGui();

			for(int i=0; i<imgModel.getListCustomSeg().size(); i++)
				imgModel.getListCustomSeg().get(i).detachGui();
		}
		// The view is blank while the next record loads.
		imgView.setImage(null);

		// Loads on a worker thread and draws on the FX thread, only if the row is still selected,
		// so fast clicks that finish out of order do not draw a stale one.
		new Thread(() -> {
			BiRadsImageModel loaded = load_one_seg(null, model.getSOPId());
			Platform.runLater(() -> {
				if(table.getSelectionModel().getSelectedItem() != model) return;
				imgModel = loaded;
				draw_thumbnail();
			});
		}).start();
	}

	/* Search */
	public void search_button_clicked() {

		// The table shows items, so clearing it makes addPersons load from skip 0 with the new
		// filter.
		search_string = textField1.getText();
		table.getItems().clear();

		// Matched by label text; "ID" and anything unmatched give mode 1.
		if(comboBox1.getValue() == "Tag") search_mode = 3;
		else if (comboBox1.getValue() == "Name") search_mode = 2;
		else if (comboBox1.getValue() == "Tag2") search_mode = 4;
		else if (comboBox1.getValue() == "Serial number") search_mode = 5;
		else search_mode = 1;

		try {
			addPersons();
		}catch(NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both wrappers lock this controller, so a record fetch and an upload never run at the same
	 * time on different threads; a thumbnail fetch waits behind a running upload and the other way
	 * round.
	 */
	public synchronized JsonObject requestPostWrap2(JsonObject input) {
		return JsonUtil.jse2json_array_or_object(_iPostCustomSeg2.requestPost(input));
	}

	/**
	 * Upload to the add endpoint; shares the lock with requestPostWrap2.
	 */
	public synchronized JsonObject requestPostWrap3(JsonObject input) {		
		return JsonUtil.jse2json_array_or_object(_iPostCustomSeg3.requestPost(input));
	}

	public void saveAllData() {

		int start_index = 0;
		int start_index2 = 0;
		int stop_index = 0;
		int req_size = 0;

		try
		{
			start_index = Integer.parseInt(textField2.getText());
			stop_index = Integer.parseInt(textField3.getText());
			search_string = textField1.getText();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The fields are rewritten with what was parsed; text that failed comes back as 0, and
		// since stop_index then stays 0 the method returns below.
		textField2.setText(Integer.toString(start_index));
		textField3.setText(Integer.toString(stop_index));

		// Example: start 5 with stop 3 returns; start 0 with stop 10 goes on.
		if( stop_index ==0 || start_index > stop_index) {
			return;
		}
		start_index = (start_index>0)? start_index-1: 0;

		JsonObject strResponse = null;
		List<String> sop_id_list = new ArrayList<>();
		start_index2 = start_index + sop_id_list.size();
		req_size = stop_index - start_index2;
		if(req_size > 100) req_size = 100;

		// An empty search string forces mode 5, so the job covers the serial range alone. The mode
		// stays changed for later page loads.
		if(!search_string.isEmpty()) {
			if(comboBox1.getValue() == "Tag") search_mode = 3;
			else if (comboBox1.getValue() == "Name") search_mode = 2;
			else if (comboBox1.getValue() == "Tag2") search_mode = 4;
			else if (comboBox1.getValue() == "Serial number") search_mode = 5;
			else search_mode = 1;
		}
		else {
			search_mode = 5;
		}

		// One request for the whole result, from skip 0 with limit 99999.
		strResponse = loadList(0, 99999);
		JsonArray sopIdArr = strResponse.getAsJsonArray("SOPId_list");
		for(int i=0; i<sopIdArr.size(); i++) sop_id_list.add(sopIdArr.get(i).getAsString());

		log.trace("sop_id_list size = {}", sop_id_list.size());

		// Shows the record count and waits for confirmation on the FX thread.
		Alert alert2 = new Alert (AlertType.WARNING, "The number of files is " + sop_id_list.size() + ".\nDo you want to proceed?", ButtonType.OK, ButtonType.CANCEL);
		if (EtcUtil.getOwner()!=null)
			alert2.initOwner(EtcUtil.getOwner());
		alert2.setResizable(true);
		alert2.setTitle("Warning");
		Optional<ButtonType> result = alert2.showAndWait();
		if (result.get() == ButtonType.CANCEL){
			return;
		}

		// A new progress pane is created for this job and sized to the record count before the
		// worker starts.
		prgsiStkpn = new PrgsIndStkPn(fxContApn, 300, 300);
		prgsiStkpn.hide();
		prgsiStkpn.show();	
		prgsiStkpn.waiting();

		prgsiStkpn.setText("Saving files...");
		prgsiStkpn.setTot(sop_id_list.size());

		log.trace("search_mode: " + search_mode);

		new Thread(() -> {
			
			// Records are handled in batches of 100; each batch queues its snapshot tasks on the
			// FX thread and waits for all of them before the next batch, so at most one batch of
			// rendered panes is pending.
			int batchSize = 100;
	        int sopIdListSize = sop_id_list.size();
	        
	        for (int startIndex = 0; startIndex < sopIdListSize; startIndex += batchSize) {
	            int endIndex = Math.min(startIndex + batchSize, sopIdListSize);
	            
	            // 현재 100개의 작업을 위한 FutureTask 리스트를 생성합니다.
	            List<FutureTask<Void>> futureList = new ArrayList<>();
	            
	            for (int i = startIndex; i < endIndex; i++) {
	            	// Runs on the worker thread. A null response makes save_dual_image_file return
	            	// null, and the item is logged as failed by its SOP id.
	            	JsonObject obj = load_one_seg_server(sop_id_list.get(i), true);
	            	
	                // Fetching and node layout happen on this worker; only the snapshot and the
	                // file write run on the FX thread.
	                FutureTask<Void> future = save_dual_image_file(obj);
	                if(future != null) {
	                	futureList.add(future);
	                } else {
	                	log.trace("Save Fail: " + sop_id_list.get(i));
	                }
	                
	                // A false isActive() ends the current batch; in later batches
	                // save_dual_image_file returns null while the pane is inactive, so nothing
	                // more is saved.
	                if(!prgsiStkpn.isActive()) break;
		                
	                Platform.runLater(() -> {
						prgsiStkpn.inc();
					});
	            }
	            
	            // 현재 100개의 작업을 완료할 때까지 기다립니다.
	            for (FutureTask<Void> future : futureList) {
	                // get() blocks until the FX thread has run the task; an exception from it is
	                // printed and the next task is awaited.
	                try {
	                    future.get(); // 이 부분이 모든 작업이 완료될 때까지 기다립니다.
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        }
			
			// Sets the bar to the full count at the end, cancelled or not.
			Platform.runLater(() -> {
				prgsiStkpn.setCur(sop_id_list.size());
			});

		}).start();  

	}

	public void saveDiceData() {

		int start_index = 0;
		int stop_index = 0;

		try
		{
			// A parse failure leaves 0 in both; the fields are rewritten below, and a stop of 0
			// returns after the threshold has been stored.
			start_index = Integer.parseInt(textField2.getText());
			stop_index = Integer.parseInt(textField3.getText());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		textField2.setText(Integer.toString(start_index));
		textField3.setText(Integer.toString(stop_index));

		double th = 0;
		try
		{
			th = EtcUtil.safeCastDbl(textField4.getText());
		}
		catch (Exception e)
		{}

		// Values at or beyond either bound fall back to 0.5. Example: "1.2" and "0" both give 0.5,
		// "0.7" stays 0.7, and a parse exception leaves th at 0, which also gives 0.5.
		if(th <= 0) th = 0.5;
		else if(th >= 1) th = 0.5;
		textField4.setText(Double.toString(th));
		dice_th = th;

		if( stop_index ==0 || start_index > stop_index) {
			return;
		}

		start_index = (start_index>0)? start_index-1: 0;

		JsonObject strResponse = null;
		List<String> sop_id_list = new ArrayList<>();
		List<String> serial_number_list = new ArrayList<>();

		// Uses the current search_mode unchanged, whereas saveAllData recomputes it from
		// comboBox1.
		strResponse = loadList(0, 99999);

		// The two arrays are index-aligned, one serial number per SOP id.
		JsonArray sopIdArr = strResponse.getAsJsonArray("SOPId_list");
		JsonArray serialNumberArr = strResponse.getAsJsonArray("serial_number_list");
		for(int i=0; i<sopIdArr.size(); i++)  {
			sop_id_list.add(sopIdArr.get(i).getAsString());
			serial_number_list.add(serialNumberArr.get(i).getAsString());
		}

		log.trace("sop_id_list size = {}", sop_id_list.size());

		Alert alert2 = new Alert (AlertType.WARNING, "The number of files is " + sop_id_list.size() + ".\nDo you want to proceed?", ButtonType.OK, ButtonType.CANCEL);
		if (EtcUtil.getOwner()!=null)
			alert2.initOwner(EtcUtil.getOwner());
		alert2.setResizable(true);
		alert2.setTitle("Warning");
		Optional<ButtonType> result = alert2.showAndWait();
		if (result.get() == ButtonType.CANCEL){
			return;
		}

		prgsiStkpn = new PrgsIndStkPn(fxContApn, 300, 300);
		prgsiStkpn.hide();
		prgsiStkpn.show();	
		prgsiStkpn.waiting();
		prgsiStkpn.setText("Saving files...");
		prgsiStkpn.setTot(sop_id_list.size());

		new Thread(() -> {

			List<String> sop_id_list2 = new ArrayList<>();
			List<String> serial_number_list2 = new ArrayList<>();
			int start_idx = 0;
			int end_idx = 0;

			// The header row opens a new dice CSV, since excel_create2 opens one when its writer
			// has no directory.
			excel_create2("Serial number", "Dice", "Dice2", "Disease", "Malignant", "Tag", "Filename");

			// Ids go to the dice endpoint 20 at a time. Example: 45 ids give the ranges 0 to 20,
			// 20 to 40 and 40 to 45.
			while(end_idx < sop_id_list.size()) {

				sop_id_list2.clear();
				serial_number_list2.clear();
				end_idx += 20;
				if(end_idx >= sop_id_list.size()) end_idx = sop_id_list.size();

				for(int j=start_idx; j<end_idx; j++) {
					sop_id_list2.add(sop_id_list.get(j));
					serial_number_list2.add(serial_number_list.get(j));
				}

				// A failed request returns null, and its chunk is left out of the CSV.
				JsonObject obj = get_dice_from_server(sop_id_list2, dice_th);
				if(obj != null) parse_dice_data(obj);

				start_idx = end_idx;

				if(!prgsiStkpn.isActive()) break;

				// Each chunk advances the bar by 20; setCur at the end sets the exact total.
				Platform.runLater(() -> {
					for(int j=0; j<20; j++) prgsiStkpn.inc();
				});
			}

			// Closes the dice CSV whether the loop finished or was cancelled.
			excel_save2();

			Platform.runLater(() -> {
				prgsiStkpn.setCur(sop_id_list.size());
			});

		}).start();

	}

	// renders the image with its segmentations side by side and saves it as png, returns the save task
	public FutureTask<Void> save_dual_image_file(JsonObject json) 
	{	
		// A failed fetch gives null, which the caller logs as a failed save.
		if(json == null) return null;
		
		// Decoding and reading match load_one_seg; an empty or unreadable image leaves image null.
		String sImgData = json.get("image").getAsString();
	    byte[] decodeBytes = Base64.getDecoder().decode(sImgData);
	    BufferedImage image = null;

	    if(decodeBytes.length>0) {
	        try (ByteArrayInputStream bais = new ByteArrayInputStream(decodeBytes)) 
	        {
	            image = ImageIO.read(bais);
	        }catch(Exception ex) {
	            ex.printStackTrace();
	        }
	    }

	    String roi1_str = "";
	    String roi2_str = "";
	    if( json.get("roi1")!=null && !json.get("roi1").isJsonNull() ) {
	        roi1_str = json.get("roi1").getAsString();
	    }
	    if( json.get("roi2")!=null && !json.get("roi2").isJsonNull() ) {
	        roi2_str = json.get("roi2").getAsString();
	    }

	    int x1 = 0;
	    int x2 = 0;
	    int y1 = 0;
	    int y2 = 0;
	    String [] strArr1 = roi1_str.split("[,]");
	    String [] strArr2 = roi2_str.split("[,]");

	    if( strArr1.length == 4 ) {
	        try
	        {
	            x1 = Integer.parseInt(strArr1[0]);
	            y1 = Integer.parseInt(strArr1[1]);
	            x2 = Integer.parseInt(strArr1[2]);
	            y2 = Integer.parseInt(strArr1[3]);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }

	    // Only y1 from roi1 survives: x1, x2 and y2 are overridden, and CropAndCopy clamps 10000
	    // to the last column and row. Example: roi1 "50,80,400,500" on an 800 by 600 image keeps
	    // rows 80 to 599 across the full width and turns rows 0 to 79 black, size unchanged. If
	    // roi1 does not parse, y1 is 0 and the whole image is copied.
	    x1 = 0;
	    x2 = 10000;
	    y2 = 10000;
	    BufferedImage img = CropAndCopy(image, x1, x2, y1, y2);

	    // roi2's y1 is applied the same way on the already masked image, blacking out the rows
	    // above it.
	    if( strArr2.length == 4 ) {
	        try
	        {
	            x1 = Integer.parseInt(strArr2[0]);
	            y1 = Integer.parseInt(strArr2[1]);
	            x2 = Integer.parseInt(strArr2[2]);
	            y2 = Integer.parseInt(strArr2[3]);

	            x1 = 0;
	            x2 = 10000;
	            y2 = 10000;
	            img = CropAndCopy(img, x1, x2, y1, y2);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	    }

	    // Both panes and image views take the image's size, so the snapshot is twice the image
	    // width.
	    int width = img.getWidth();
	    int height = img.getHeight();

	    Image imgDcm = SwingFXUtils.toFXImage(img, null);
	    ImageView ivw_org = new ImageView();
	    ImageView ivw = new ImageView();
	    AnchorPane pane_l = new AnchorPane();
	    AnchorPane pane_r = new AnchorPane();
	    HBox hBox = new HBox();

	    ivw_org.setFitWidth(width);
	    ivw_org.setFitHeight(height);
	    ivw.setFitWidth(width);
	    ivw.setFitHeight(height);
	    pane_l.setPrefWidth(width);
	    pane_l.setPrefHeight(height);
	    pane_r.setPrefWidth(width);
	    pane_r.setPrefHeight(height);

	    ivw_org.setImage(imgDcm);
	    Image imgDcm2 = SwingFXUtils.toFXImage(img, null);
	    ivw.setImage(imgDcm2);
	    pane_l.getChildren().setAll(ivw_org);
	    pane_r.getChildren().setAll(ivw);
	    hBox.getChildren().setAll(pane_l, pane_r);

	    // Outlines go only on the right pane, leaving the left one as the plain image.
	    Viewport vp2 = loadAttach2(null, img, pane_r);


	    // Without an outline array no file is written and the caller logs a failed save.
	    if( json.get("auto_seg_list").isJsonPrimitive()) {
	        return null;
	    }

	    JsonArray autoSegList = json.getAsJsonArray("auto_seg_list");

	    for(int i=0; i<autoSegList.size(); i++) {

	        JsonArray seg_x = autoSegList.get(i).getAsJsonObject().getAsJsonArray("x");
	        JsonArray seg_y = autoSegList.get(i).getAsJsonObject().getAsJsonArray("y");
	        List<Pt> list_pt = new ArrayList<>();

	        for(int j=0; j<seg_x.size(); j++) {
	            list_pt.add(new Pt(seg_x.get(j).getAsFloat(), seg_y.get(j).getAsFloat()));
	        }

	        Segmentation seg = new Segmentation();
	        seg.setVtx(list_pt);
	        seg.setPt2(1.0,  1.0);
	        seg.attachGui(pane_r, vp2);

	    }

	    JsonArray customSegList = json.getAsJsonArray("custom_seg_list");

	    for(int i=0; i<customSegList.size(); i++) {

	        JsonArray seg_x = customSegList.get(i).getAsJsonObject().getAsJsonArray("x");
	        JsonArray seg_y = customSegList.get(i).getAsJsonObject().getAsJsonArray("y");

	        List<Pt> list_pt = new ArrayList<>();

	        for(int j=0; j<seg_x.size(); j++) {
	            list_pt.add(new Pt(seg_x.get(j).getAsFloat(), seg_y.get(j).getAsFloat()));
	        }

	        // Custom outlines are typed "Custom" and attached to the same right pane as the
	        // automatic ones.
	        Segmentation seg = new Segmentation();
	        seg.setVtx(list_pt);
	        seg.setType("Custom");
	        seg.setPt2(1.0,  1.0);
	        seg.attachGui(pane_r, vp2);

	    }

	    // A record without serialNumber falls back to one fixed name, so every such record writes
	    // the same file and the last one saved remains.
	    String filename = (json.get("serialNumber")==null)? "abc" : json.get("serialNumber").getAsString();
	    log.trace(filename);
	    
	    // Cancelled jobs stop here, before anything is queued on the FX thread.
	    if(!prgsiStkpn.isActive()) return null;
	    // Runs on the FX thread, as JavaFX requires for Node.snapshot; returning the FutureTask
	    // lets the worker wait on it with get().
	    FutureTask<Void> img_save = new FutureTask<>(() -> {
			try {   
				// Relative to the working directory; mkdir creates just this one level.
				File folder = new File("saved images");
				if(!folder.exists()) folder.mkdir();
				
				File file = new File("saved images/"+filename+".png"); 
				// A name that resolves outside the folder, such as one containing "../", is not
				// written and only traced.
				if(!file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath())) {
					log.trace("Save Fail: invalid file name " + filename);
					return null;
				}
				// The HBox is in no scene; snapshot lays it out and renders both panes side by
				// side.
				WritableImage image2 = hBox.snapshot(new SnapshotParameters(), null); 
				ImageIO.write(SwingFXUtils.fromFXImage(image2, null), "png", file); 
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		});
	    Platform.runLater(img_save);
	    
	    return img_save;
	}

	// Image crop and copy, x1~x2: range
	public BufferedImage CropAndCopy(BufferedImage img, int x1, int x2, int y1, int y2){	

		// Bounds are inclusive pixel indices. Equal or reversed bounds return the same image
		// object; otherwise a new image of the same size is returned.
		int width = img.getWidth();
		int height = img.getHeight();
		if(x1==x2 || y1==y2) return img;
		if(x2 < x1 || y2 < y1) return img;
		// Ends past the image are clamped to the last column and row; starts are not checked.
		if(x2 >= width) x2 = width - 1;
		if(y2 >= height) y2 = height -1;

		// Copying through an int grid with getRGB and setRGB makes the result TYPE_INT_RGB, so any
		// alpha is dropped and pixels outside the box are black.
		int[][] img_array1 = new int[height][width];

		//======================image ini=========================
		for(int j=0; j<height; j++) {
			for(int i=0; i<width; i++) img_array1[j][i] = img.getRGB(i, j);
		}

		int[][] img_array2 = CropAndCopy(img_array1, x1, x2, y1, y2);

		BufferedImage img2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		//===================== image2 ini=========================
		for(int j=0; j<height; j++) {
			for(int i=0; i<width; i++)
				img2.setRGB(i, j, img_array2[j][i]);
		}

		return img2;
	}

	// Image crop and copy, x1~x2: range
	public int[][] CropAndCopy(int[][] src, int x1, int x2, int y1, int y2){	

		// Width comes from the first row, so the grid is taken as rectangular.
		int h = src.length;
		int w = (h>0)? src[0].length:0;

		int dst[][] = new int[h][w];

		// Both ends are inclusive, so x1=0 and x2=9 copy ten columns. Everything outside the box
		// stays 0.
		for(int j=y1; j<=y2; j++) {
			for(int i=x1; i<=x2; i++) {
				dst[j][i] = src[j][i];
			}
		}

		return dst;

	}

	private static BufferedImage convertPaletteToRGB(BufferedImage src)
	{
		// Only palette images are converted; any other color model is returned as it is.
		ColorModel pcm = src.getColorModel();

		if( !(pcm instanceof PaletteColorModel) ) {
			return src;
		}

		int width = src.getWidth();
		int height = src.getHeight();

		BufferedImage dst = null;
		if (dst == null) {
			// Builds a three-band, 8-bit sRGB image of the same size with no alpha.
			ColorModel cmodel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[]{8, 8, 8}, false, false, 1, 0);
			SampleModel sampleModel = cmodel.createCompatibleSampleModel(width, height);
			DataBuffer dataBuffer = sampleModel.createDataBuffer();
			WritableRaster rasterDst = Raster.createWritableRaster(sampleModel, dataBuffer, null);
			dst = new BufferedImage(cmodel, rasterDst, false, null);
		}

		WritableRaster rasterDst = dst.getRaster();
		WritableRaster raster = src.getRaster();
		// Each pixel's palette sample is converted by ImgProc and written at the same position.
		for ( int i=0; i<height; i++ ) {
			for ( int j=0; j<width; j++ ) {
				byte[] b = ImgProc.convertPixel_ColorModelTo3BytesColor(pcm, raster.getDataElements(j, i, null));
				rasterDst.setDataElements(j, i, b);
			}
		}

		return dst;
	}

	private DcmDataSet retrieveDataSet(Attributes attr, DcmDataSet dds)
	{
		// A null attribute set gives null; a null dds makes a new one, which is returned.
		if (attr == null)
			return null;

		if (dds == null)
			dds = new DcmDataSet();

		int[] iArrTag = attr.tags();

		// Elements that hold a nested data set are not added themselves; the nested elements go
		// into the same dds, so the result is flat.
		for ( int i=0; i<iArrTag.length; i++ ) {
			int iTag = iArrTag[i];

			Attributes attrNested = attr.getNestedDataset(iTag);
			if ( attrNested == null ) {
				String strGroup = String.valueOf(TagUtils.groupNumber(iTag));
				String strElement = String.valueOf(TagUtils.elementNumber(iTag));
				String nm = Keyword.valueOf(iTag);
				String vr = attr.getVR(iTag).toString();
				String sval = attr.getString(iTag);
				// PatientName is decoded from its raw bytes as EUC-KR instead of through the
				// declared character set.
				if (nm.equals("PatientName")) {
					sval = getStrFromBytes(attr, iTag, "euc-kr", "utf-8");
				}

				// vl is the length before carets are removed. Example: "A^B" stores vl 3 and the
				// value "AB".
				int vl = 0;
				if (sval != null) {
					vl = sval.length();
					sval = sval.replace("^", "");
				}

				DcmDataElement dde = new DcmDataElement(nm, strGroup, strElement, vr, vl, sval);
				dds.add(dde);

			} else
				retrieveDataSet(attrNested, dds);
		}

		return dds;
	}

	private static String getStrFromBytes(Attributes attr, int tag, String strCodeFrom, String strCodeTo)
	{
		// Missing bytes give an empty string; an unknown charset name throws
		// UnsupportedEncodingException, an IOException, which is printed.
		String strResult = "";
		try {
			if (attr.getBytes(tag) != null) {
				strResult = new String(attr.getBytes(tag), strCodeFrom);
				byte [] bytesUtf8 = strResult.getBytes(strCodeTo);
				strResult = new String(bytesUtf8, strCodeTo);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strResult;
	}

	private static String imgToBase64String(BufferedImage img, String formatName) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
		{
			// The encoder wraps the output stream; closing it at the end of this try writes the
			// final Base64 block, so the string is read only after that.
			try (OutputStream b64 = Base64.getEncoder().wrap(os)) { ImageIO.write(img, formatName, b64); }
			// Base64 output is plain ASCII, so decoding it as ISO-8859-1 maps each byte to one
			// character.
			return os.toString(StandardCharsets.ISO_8859_1.name());
		}
		catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	public BufferedImage readDicom( String path, DcmDataSet dds )
	{
		File dcmf = new File(path);
		List<BufferedImage> listBiResult = new ArrayList<BufferedImage>();
		DicomImageReader reader = null;
		ImageInputStream iis = null;
		DicomInputStream dcmInputStream = null;

		try {
			// With a null provider the reader is built directly, without an ImageIO service
			// lookup.
			reader = new DicomImageReader((org.dcm4che3.imageio.plugins.dcm.DicomImageReaderSpi)null);
			DicomImageReadParam param = (DicomImageReadParam) reader.getDefaultReadParam();

			iis = ImageIO.createImageInputStream(dcmf);
			reader.setInput(iis);

			// Every frame is read and converted, but only the first is returned.
			int	iImgCount = reader.getNumImages(false);

			for ( int i=0; i<iImgCount; i++ ) {
				BufferedImage bi = reader.read(i, param);
				listBiResult.add(convertPaletteToRGB(bi));
			}

			// The streams are closed here on the success path, and in finally after an exception.
			iis.close();
			reader.close();

			// The file is opened a second time, now for its metadata, which fills the caller's
			// dds.
			dcmInputStream =  new DicomInputStream( dcmf );

			Attributes attrMeta = dcmInputStream.readFileMetaInformation();
			Attributes attrHead = dcmInputStream.readDataset();

			// Meta header elements and data set elements go into one dds, meta first.
			retrieveDataSet(attrMeta, dds);
			retrieveDataSet(attrHead, dds);

			dcmInputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			log.trace("Error: couldn't read dicom image! " + e.getMessage());
		} catch (Error e) {
			e.printStackTrace();
			log.trace("Error: couldn't read dicom image! Check the dcm4che version.");
		} finally {
			// Closing a stream that is closed already throws, which is ignored.
			try { if ( iis != null ) iis.close(); } catch (IOException e) {}
			try { if ( dcmInputStream != null ) dcmInputStream.close(); } catch (IOException e) {}
			if ( reader != null ) reader.close();
		}

		// No frame read, including after any failure while reading images, gives null.
		if ( listBiResult.size() == 0 ) return null;

		SerializableBi sbi = new SerializableBi(listBiResult.get(0));

		return sbi.getBi();
	}

	public void loadAllData() {

		System.out.println("loadAllData...");

		Stage stage = (Stage)fxContApn1.getScene().getWindow();    
		DirectoryChooser directoryChooser = new DirectoryChooser();	
		directoryChooser.setInitialDirectory( new File("./") );   
		File selectedDirectory = directoryChooser.showDialog(stage);	

		if (selectedDirectory == null)
			return;

		log.trace(selectedDirectory.getAbsolutePath());

		List<String> fileLst = new ArrayList<>();  
		List<String> fileLst2 = new ArrayList<>();

		// Collects every file below the chosen folder, recursing into subfolders.
		scanDir(selectedDirectory.getAbsolutePath(), fileLst);

		for (String fullPath : fileLst)
		{
			String filename = Paths.get(fullPath).getFileName().toString().toLowerCase();	// 소문자로 치환
			log.trace(filename);

			// The limit -1 keeps trailing empty parts, so the extension is whatever follows the
			// last dot.
			String[] array=filename.split(("\\.")	,-1);
			// Examples: "img001" has no dot and counts as dcm; "scan.0003" passes as a number;
			// "a." ends in an empty extension and is dropped, as is "notes.txt".
			String filename_extension = (array.length>1)?array[array.length-1]:"dcm";

			boolean isInteger = false;
			try {
				Integer.parseInt(filename_extension);
				isInteger = true;
			}catch(NumberFormatException e) {}

			if(isInteger || filename_extension.equals("dcm")) {

				fileLst2.add(fullPath);
			}
		}

		// The tag entered here goes on every uploaded record; cancelling aborts, while an empty
		// tag is allowed.
		TextInputDialog dialog = new TextInputDialog("");
		dialog.setHeaderText("The number of files is " + fileLst2.size() + ".\nDo you want to proceed?");
		dialog.setTitle("Input Tag");
		dialog.setContentText("Tag : ");

		Optional<String> result = dialog.showAndWait();
		String tag = result.map(r -> r).orElse(null);

		if(tag == null) return;

		log.trace(tag);

		prgsiStkpn = new PrgsIndStkPn(fxContApn, 300, 300);
		prgsiStkpn.hide();
		prgsiStkpn.show();	
		prgsiStkpn.beg();

		prgsiStkpn.setText("Loading files...");
		prgsiStkpn.setTot(fileLst2.size());

		List<String> fileLstThread1 = new ArrayList<>();	
		List<String> fileLstThread2 = new ArrayList<>();
		List<String> fileLstThread3 = new ArrayList<>();
		List<String> fileLstThread4 = new ArrayList<>();

		for(int i=0; i<fileLst2.size(); i++) {
			if(i%4 == 0) fileLstThread1.add(fileLst2.get(i));
			else if(i%4 == 1) fileLstThread2.add(fileLst2.get(i));
			else if(i%4 == 2) fileLstThread3.add(fileLst2.get(i));
			else fileLstThread4.add(fileLst2.get(i));
		}

		boolean useMultiThread = false;

		if(useMultiThread) {
			log.trace("load from multi thread");
			loadAllDataThread(fileLstThread1, tag, 0);   
			loadAllDataThread(fileLstThread2, tag, 1);   
			loadAllDataThread(fileLstThread3, tag, 2);   
			loadAllDataThread(fileLstThread4, tag, 3);
		}else {
			log.trace("load from single thread");
			// th_num 0 makes this thread the one that waits for the bar to settle and shows the
			// final alert; it is also passed on to runDiag.
			loadAllDataThread(fileLst2, tag, 0);   
		}

	}

	public JsonObject loadAllData2(String path, int th_num) {

		// Builds one upload request from a DICOM file, or null when no image can be read.
		JsonObject json = new JsonObject();
		DcmDataSet dds = new DcmDataSet();
		BufferedImage bi = readDicom( path, dds );

		if(bi ==null) return null;
		// The first region is always used, the second only when autoCrop_v2 returns more than one.
		List<Rc> rc_list = cropTool.autoCrop_v2(bi, true);	 

		Rc rc1 = rc_list.get(0);

		// Written as "x,y,w,h" with each value truncated to int, the format load_one_seg and
		// save_dual_image_file parse back.
		String db_roi1 = String.format("%d,%d,%d,%d", (int)rc1.x, (int)rc1.y, (int)rc1.w, (int)rc1.h);
		String db_roi2 = "";

		if( rc_list.size() > 1)
		{
			Rc rc2 = rc_list.get(1);
			db_roi2 = String.format("%d,%d,%d,%d", (int)rc2.x, (int)rc2.y, (int)rc2.w, (int)rc2.h);
		}

		String db_user_id = "";
		String db_patient_id = dds.findValue("PatientID", "");
		String db_patient_name = dds.findValue("PatientName", "");
		// The "age" field carries the birth date as read from the file.
		String db_age = dds.findValue("PatientBirthDate", "");
		String db_SOPId =  dds.findValue("SOPInstanceUID", "");
		String s = dds.findValue("AcquisitionDateTime", "");
		// Without AcquisitionDateTime, the study date gets a zero time appended.
		if ( s.isEmpty() ) s = dds.findValue("StudyDate", "") + "000000";
		String db_dicom_time = "";
		// The first 14 characters, YYYYMMDDhhmmss, become "YYYY-MM-DD hh:mm:ss"; anything shorter,
		// such as "000000" from a file with neither date, leaves the time empty.
		if ( s.length() >= 14 ) {
			db_dicom_time = s.substring(0, 4) + "-" + s.substring(4, 6) + "-";
			db_dicom_time += s.substring(6, 8) + " " + s.substring(8, 10) + ":";
			db_dicom_time += s.substring(10, 12) + ":" + s.substring(12, 14);
		}
		// Upload time, formatted in the machine's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String db_create_time = sdf.format(new Date());

		String db_manufacturer = dds.findValue("Manufacturer", "");
		String db_image = imgToBase64String(bi, "png");		// img to base64 string
		String db_filename = Paths.get(path).getFileName().toString();

		JsonArray autoSegArr = new JsonArray();	// auto seg list add
		JsonArray customSegArr = new JsonArray();	// custom seg list add
		// custom_seg_list goes out empty; auto_seg_list is added last, after the optional
		// diagnosis fills it.
		json.add("custom_seg_list", customSegArr);

		json.addProperty("roi1", db_roi1);
		json.addProperty("roi2", db_roi2);
		json.addProperty("user_id", db_user_id);
		json.addProperty("SOPId", db_SOPId);
		json.addProperty("patient_id", db_patient_id);
		json.addProperty("patient_name", db_patient_name);
		json.addProperty("age", db_age);
		json.addProperty("dicom_time", db_dicom_time);
		json.addProperty("create_time", db_create_time);
		json.addProperty("image", db_image);
		json.addProperty("userConfirmFlag", false);
		json.addProperty("manufacturer", db_manufacturer);
		json.addProperty("tag", "");

		// only_create true marks a first upload; when the server reports the record exists,
		// loadAllData3 merges and sets it false.
		json.addProperty("only_create", true);
		json.addProperty("file_path", path);
		json.addProperty("file_name", db_filename);

		if(checkBox2.isSelected()) {

			// The region strings were formatted above, so this change reaches only the diagnosis
			// calls; each region is given x, y, x+w, y+h.
			for(Rc rc : rc_list) rc.resize(rc.x, rc.y, rc.x+rc.w, rc.y+rc.h);

			// One diagnosis per region; the second region's outlines are appended after those of
			// the first.
			JsonObject response = aiDataReceiver.runDiag(bi, rc_list.get(0), th_num);
			List<Segmentation> seg_list = new ArrayList<>();
			aiDataReceiver.findSegFromJson(response, seg_list, null);

			List<Segmentation> seg_list2 = new ArrayList<>();
			if(rc_list.size() > 1) { 
				JsonObject response2 = aiDataReceiver.runDiag(bi, rc_list.get(1), th_num);
				aiDataReceiver.findSegFromJson(response2, seg_list2, null);
			}

			for(int i=0; i<seg_list2.size(); i++)
				seg_list.add(seg_list2.get(i));		

			// Vertices are truncated to int and stored as parallel x and y arrays, the layout
			// load_one_seg reads.
			for(int i=0; i<seg_list.size(); i++) {
				JsonObject vtx_list = new JsonObject();
				JsonArray vtx_x_list = new JsonArray();
				JsonArray vtx_y_list = new JsonArray();

				for(int l=0; l< seg_list.get(i).getVtx().size(); l++ ) {
					vtx_x_list.add((int)seg_list.get(i).getVtx().get(l).x);
					vtx_y_list.add((int)seg_list.get(i).getVtx().get(l).y);
				}

				vtx_list.add("x",vtx_x_list);
				vtx_list.add("y",vtx_y_list);

				autoSegArr.add(vtx_list);
			}
		}
		json.add("auto_seg_list", autoSegArr);

		return json;
	}

	public JsonObject loadAllData3(JsonObject jsoUpload) {

		// Fetches the stored record without its image, as only its outline lists are used.
		JsonObject jsoStored = load_one_seg_server(jsoUpload.get("SOPId").getAsString(), false);

		JsonElement auto = jsoUpload.get("auto_seg_list");

		// New automatic outlines are kept when there is at least one; otherwise the stored ones
		// are carried over.
		if (auto.isJsonArray() && auto.getAsJsonArray().size() > 0);
		else {
			jsoUpload.remove("auto_seg_list");
			jsoUpload.add("auto_seg_list", jsoStored.get("auto_seg_list"));
		}

		// Custom outlines always come from the stored record, so outlines drawn by users survive a
		// re-upload.
		jsoUpload.remove("custom_seg_list");
		jsoUpload.add("custom_seg_list", jsoStored.get("custom_seg_list"));

		// Marks the merged request as not a first upload.
		jsoUpload.remove("only_create");
		jsoUpload.addProperty("only_create", false);

		return jsoUpload;
	}

	// for load add data to server
	public void loadAllDataThread(List<String> fileLst, String tag, int th_num) {

		new Thread(() -> {

			JsonObject jsoRequest;

			int err_cnt = 0;

			for (String fullPath : fileLst)
			{
				JsonObject strResponse = null;

				jsoRequest = loadAllData2(fullPath, th_num);
				// An unreadable DICOM file is skipped and not counted, so the run ends with an error.
				if(jsoRequest == null) continue;

				// Replaces the empty tag set by loadAllData2.
				jsoRequest.addProperty("tag", tag);

				// Checked before the upload, so a cancel stops after the file has already been
				// read.
				if(!prgsiStkpn.isActive()) break;

				// First attempt; a response with exist true triggers a merge with the stored
				// record and a second post.
				strResponse = requestPostWrap3(jsoRequest);

				if(strResponse!=null) {
					try {
						if(strResponse.get("exist").getAsBoolean()) {
							jsoRequest = loadAllData3(jsoRequest);
							strResponse = requestPostWrap3(jsoRequest);
						}
					}catch(Exception ex) {
						// A response without a readable "exist" flag posts the same request again.
						strResponse = requestPostWrap3(jsoRequest);
					}
				}

				// err_cnt is never reset, so five failed files in total, not necessarily in a row,
				// hide the pane and stop the loop.
				if(strResponse == null) {
					err_cnt++;

					if(err_cnt >= 5){
						prgsiStkpn.hide();	
						break;
					}
				}
				else {
					Platform.runLater(()->{
						prgsiStkpn.inc();
					});
				}
			}

			try {

				// Only the th_num 0 thread waits and reports.
				if(th_num == 0) {

					int last_number = prgsiStkpn.getCur();
					int cnt = 0;

					// Polls once a second, at most 50 times, until the pane is inactive, the count
					// reaches the total, or the count has not moved for five polls.
					for(int j=0; j<50; j++) {

						if(!prgsiStkpn.isActive()) break;
						if(cnt >= 5) break;
						if(prgsiStkpn.getCur() == prgsiStkpn.getTot()) break;
						Thread.sleep(1000);

						if(last_number == prgsiStkpn.getCur()) cnt++;
						else cnt = 0;
						last_number = prgsiStkpn.getCur();
					}

					// Reloads the list from the first row with the current filters.
					Platform.runLater(()->{
						search_button_clicked();
					});

					Platform.runLater(()->{

						// Success needs every file counted; any skipped or failed file leaves the
						// count short and shows the error alert.
						if(prgsiStkpn.getCur() == prgsiStkpn.getTot()) {

							prgsiStkpn.end();

							Alert alert2 = new Alert (AlertType.INFORMATION);
							if (EtcUtil.getOwner()!=null)
								alert2.initOwner(EtcUtil.getOwner());
							alert2.setResizable(true);
							alert2.setContentText("Upload Success");
							alert2.showAndWait();} 
						else {

							prgsiStkpn.hide();	
							Alert alert2 = new Alert (AlertType.WARNING);
							if (EtcUtil.getOwner()!=null)
								alert2.initOwner(EtcUtil.getOwner());
							alert2.setResizable(true);
							alert2.setContentText("Upload Error");
							alert2.showAndWait();
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}).start();  
	}

	public List<Rc> OcrRange(List<String> roi_list, List<BufferedImage> img_list)
	{
		List<Rc> list = null;

		FXMLLoader fxmlLoader;
		Parent root = null;
		try {
			fxmlLoader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/SetOcrRange.fxml"));
			root = fxmlLoader.load();

			SetOcrRangeController dialogController = fxmlLoader.getController();
			if ( dialogController != null )
			{
				for ( int i = 0; i < roi_list.size(); i++ )
					dialogController.addData(roi_list.get(i), img_list.get(i));

				dialogController.read_json(); // ocr range 정보가 없으면 로컬 데이터로 부터 로드한다

			}

			Scene scene = new Scene(root, 500, 400);

			Stage stage2 = new Stage();
			stage2.initModality(Modality.APPLICATION_MODAL);
			stage2.setScene(scene);

			// Blocks until the modal dialog is closed.
			stage2.showAndWait();

			// Read after the dialog closes, then saved by write_json.
			list = dialogController.getOcrRangeList();

			dialogController.write_json(); // 입력된 ocr rnage 정보를로컬 데이타로 저장한다.
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// null when the dialog cannot be loaded.
		return list;
	}

	public void loadAllDataForExport() {

		Stage stage = (Stage)fxContApn1.getScene().getWindow();    
		DirectoryChooser directoryChooser = new DirectoryChooser();	
		directoryChooser.setInitialDirectory( new File("./") );   
		File selectedDirectory = directoryChooser.showDialog(stage);	

		if (selectedDirectory == null)
			return;

		// The model for the whole export comes from comboBox3 and the configured model names.
		aiDataReceiver.setModelNumber(Integer.parseInt(comboBox3.getValue()), 
				cfg.getModel1(), cfg.getModel2());

		log.trace(selectedDirectory.getAbsolutePath());

		// The CSV is written into the chosen folder.
		excelExportPath = selectedDirectory.getAbsolutePath();

		List<String> fileLst = new ArrayList<>();  
		List<String> fileLst2 = new ArrayList<>();

		// Same file filter as loadAllData: no extension, "dcm" or a numeric extension.
		scanDir(selectedDirectory.getAbsolutePath(), fileLst);

		for (String fullPath : fileLst)
		{
			String filename = Paths.get(fullPath).getFileName().toString().toLowerCase();	// 소문자로 치환
			log.trace(filename);

			String[] array=filename.split(("\\.")	,-1);
			String filename_extension = (array.length>1)?array[array.length-1]:"dcm";

			boolean isInteger = false;
			try {
				Integer.parseInt(filename_extension);

				isInteger = true;
			}catch(NumberFormatException e) {}

			if(isInteger || filename_extension.equals("dcm")) {

				fileLst2.add(fullPath);
			}
		}

		prgsiStkpn = new PrgsIndStkPn(fxContApn, 300, 300);
		prgsiStkpn.hide();
		prgsiStkpn.show();	
		prgsiStkpn.beg();

		prgsiStkpn.setText("Loading files... (" + fileLst2.size() + ")");
		prgsiStkpn.setTot(fileLst2.size());

		new Thread(() -> {

			// roiLst holds one roi1 string per file in fileLst2 order, "" for an unreadable file;
			// sampleImgByRoi keeps the first image seen for each distinct roi1.
			List<String> roiLst = new ArrayList<>();	// tmp
			HashMap<String, BufferedImage> sampleImgByRoi = new HashMap<>();

			List<String> roiLst2 = new ArrayList<>();			// roi
			List<BufferedImage> imgLst2 = new ArrayList<>();

			for(String path: fileLst2.subList(0, fileLst2.size())) {

				DcmDataSet dds = new DcmDataSet();

				BufferedImage bi = readDicom( path, dds );
				if(bi ==null) { roiLst.add(""); continue; }

				List<Rc> rc_list = cropTool.autoCrop_v2(bi, true);	 

				Rc rc1 = rc_list.get(0);

				String db_roi1 = String.format("%d,%d,%d,%d", (int)rc1.x, (int)rc1.y, (int)rc1.w, (int)rc1.h);

				roiLst.add(db_roi1);

				// Files with an identical first region share one entry, so the dialog shows one
				// sample per distinct roi1 value.
				if(!sampleImgByRoi.containsKey(db_roi1)) sampleImgByRoi.put(db_roi1, bi);

				Platform.runLater(()->{
					prgsiStkpn.inc();
				});

				// Cancelling here returns before the dialog, so nothing is exported.
				if(!prgsiStkpn.isActive()) return;
			}

			// HashMap order, so roiLst2 and imgLst2 follow no set order but stay aligned with each
			// other.
			for (Map.Entry<String, BufferedImage> entry : sampleImgByRoi.entrySet())
			{
				roiLst2.add(entry.getKey());
				imgLst2.add(entry.getValue());
			}

			// On the FX thread because OcrRange shows a modal dialog.
			Platform.runLater(()->{

				prgsiStkpn.beg();

				List<Rc> ocrRangeLst2 = OcrRange(roiLst2, imgLst2);
				HashMap<String, Rc> ocrRangeByRoi = new HashMap<>();

				Rc firstRc = null;

				for ( int j = 0; j < roiLst2.size(); j++ )
				{
					ocrRangeByRoi.put(roiLst2.get(j), ocrRangeLst2.get(j));

					// firstRc is the first non-zero range in roiLst2 order, which follows the
					// HashMap.
					if ( firstRc == null )
					{
						Rc rc = ocrRangeLst2.get(j);
						if ( rc.x != 0 || rc.y != 0 || rc.w != 0 || rc.h != 0 )
						{
							firstRc = rc;
						}
					}
				}
				List<Rc> ocrRangeLst_Full = new ArrayList<>();

				for (int k = 0; k < fileLst2.size(); k++)
				{
					// Each file takes the range set for its own ROI (roiLst holds one ROI per file, "" if unreadable).
					if ( k < roiLst.size() && ocrRangeByRoi.containsKey(roiLst.get(k)) )
					{
						ocrRangeLst_Full.add(ocrRangeByRoi.get(roiLst.get(k)));
					}
					else
					{
						ocrRangeLst_Full.add(new Rc(0,0,0,0));
					}
				}

				// Files left at the zero range, unreadable ones included, get firstRc; if no range
				// is non-zero they keep zero and get no OCR.
				if ( firstRc != null )
				{
					for ( int o = 0; o < ocrRangeLst_Full.size(); o++ )
					{
						Rc rc = ocrRangeLst_Full.get(o);
						if ( rc.x == 0 && rc.y == 0 && rc.w == 0 && rc.h == 0 )
						{
							ocrRangeLst_Full.set(o, firstRc);
						}
					}
				}

				// The export has no tag and runs as th_num 0, so its thread reports the result.
				loadAllDataThreadForExport(fileLst2, ocrRangeLst_Full, "", 0);  
			});

		}).start();
	}

	public List<String> loadAllData2_Export(String path, int th_num) {

		DcmDataSet dds = new DcmDataSet();
		BufferedImage bi = readDicom( path, dds );	

		List<Rc> rc_list = cropTool.autoCrop_v2(bi, true);	 

		Rc rc = rc_list.get(0);
		// The region goes to runDiag2 as corners: Rc(10,20,300,400) becomes Rc(10,20,310,420).
		Rc newRc = new Rc(rc.x, rc.y, rc.x+rc.w, rc.y+rc.h);
		JsonObject response = aiDataReceiver.runDiag2(bi, newRc, th_num);

		// Scores come back as a list; the export reads items 0 to 2 as disease, malignant and
		// category.
		return aiDataReceiver.findScoresFromFlatJson(response);
	}

	public String loadAllData2_ExportOCR(String path, Rc rcOcrLen) {

		String strResult = "";
		// A zero or negative range returns "" without reading the file.
		if ( rcOcrLen.w <= 0 || rcOcrLen.h <= 0 ) return strResult;

		DcmDataSet dds = new DcmDataSet();
		BufferedImage bi = readDicom( path, dds );	

		// Shrinks a copy of the range to fit inside the image, as other files share it. The extra
		// -1 keeps it one pixel short of the edge: x=700, w=200 on an 800-wide image gives w=99.
		rcOcrLen = new Rc(rcOcrLen.x, rcOcrLen.y, rcOcrLen.w, rcOcrLen.h);
		if ( rcOcrLen.w > bi.getWidth() - rcOcrLen.x )
			rcOcrLen.w = bi.getWidth() - rcOcrLen.x - 1;

		if ( rcOcrLen.h > bi.getHeight() - rcOcrLen.y )
			rcOcrLen.h = bi.getHeight() - rcOcrLen.y - 1;

		BufferedImage biLen = null;
		biLen = bi.getSubimage((int)rcOcrLen.x, (int)rcOcrLen.y, (int)rcOcrLen.w, (int)rcOcrLen.h);
		log.trace(rcOcrLen.x + "/" + rcOcrLen.y + "/" + rcOcrLen.w + "/" + rcOcrLen.h);

		String strAddrEasyOcr = cfg.getOcrServerAddress();

		// The crop is sent to the OCR service and the recognized text reduced to sizes in cm by
		// changeLengthFormat.
		strResult = OCRBot.getStrByEasyOcr(biLen, strAddrEasyOcr);
		return changeLengthFormat(strResult);
	}

	public static void scanDir(String folderPath, List<String> fileLst)  // folderPath 아래의 모든 파일 경로를 fileLst에 모은다
	{
		// The order follows listFiles, which is unspecified.
		File[] files =  new File(folderPath).listFiles();	

		for (File f : files)  // folderPath안 모든 files
		{
			if (f.isDirectory())
				scanDir( f.getAbsolutePath(), fileLst); // 폴더안의 폴더인 경우 recursive
			else
				fileLst.add(f.getAbsolutePath()); // 폴더안의 파일인 경우 매핑
		}
	}

	public JsonObject remove_one_seg_server(String sop_id) {

		// Posts one removal per call, outside the lock used by the fetch and upload wrappers.
		JsonObject jsoRequest = new JsonObject();
		jsoRequest.addProperty("SOPId", sop_id);
		jsoRequest.addProperty("remove", true);

		return JsonUtil.jse2json_array_or_object(_iPostCustomSeg4.requestPost(jsoRequest));
	}

	public void updateChecked(){
		// Rebuilt from the rows now shown, so entries of rows that left the table are dropped and
		// each remaining row maps to its model's current property.
		checkedRows.clear();
		for (CustomSegModel m : table.getItems()){
			checkedRows.computeIfAbsent(m, p -> p.getChecked());
		}
	}

	public void removeData(){

		log.trace("remove");

		List<String> list = new ArrayList<>();
		boolean found = false;

		// Reads the shared properties, so rows checked by their cells or by check-all are both
		// included.
		for(Map.Entry<CustomSegModel,  BooleanProperty> entry : checkedRows.entrySet()) {

			if(entry.getValue().get()) {
				list.add(entry.getKey().getSOPId());
				found = true;
			}
		}

		if(!found) {
			Alert alert = new Alert (AlertType.WARNING);
			if (EtcUtil.getOwner()!=null)
				alert.initOwner(EtcUtil.getOwner());
			alert.setResizable(true);
			alert.setTitle("Warning!!!"); 
			alert.setContentText("Please select");
			alert.showAndWait();
			return;
		}


		Alert alert2 = new Alert (AlertType.WARNING, "The number of data is " + list.size() + ".\nDo you want to remove?", ButtonType.OK, ButtonType.CANCEL);
		if (EtcUtil.getOwner()!=null)
			alert2.initOwner(EtcUtil.getOwner());
		alert2.setResizable(true);
		alert2.setTitle("Warning");
		Optional<ButtonType> result = alert2.showAndWait();
		if (result.get() == ButtonType.CANCEL){
			return;
		}

		prgsiStkpn = new PrgsIndStkPn(fxContApn, 300, 300);
		prgsiStkpn.hide();
		prgsiStkpn.show();	
		prgsiStkpn.waiting();
		prgsiStkpn.setText("Remove files...");
		prgsiStkpn.setTot(list.size());

		// Removals run one at a time; a failure is only logged and the rest go on.
		new Thread(() -> {

			for(int i=0; i<list.size(); i++) {

				JsonObject obj = remove_one_seg_server(list.get(i));

				if(obj == null) {
					log.trace("Remove Fail : " + list.get(i));
				}

				if(!prgsiStkpn.isActive()) break;
				
				Platform.runLater(() -> {
   					prgsiStkpn.inc();
   				});
			}

			// Reloads from the first row so removed records leave the table.
			Platform.runLater(()->{
				search_button_clicked();
			});

			Platform.runLater(() -> {
				prgsiStkpn.setCur(list.size());
			});

		}).start();
	}

	public void processBeforeExport() {

	}

	// for export: upload data to server and write ai results to csv
	public void loadAllDataThreadForExport(List<String> fileLst, List<Rc> ocrRangeLst, String tag, int th_num) {

		new Thread(() -> {

			int err_cnt = 0;
			String sDisease = "";
			String sMalignant = "";
			String Filename = "";
			String serial_number = "";
			String Cat = "";
			String Size_OCR = "";

			// The header row opens a new CSV in excelExportPath.
			excel_create("Serial number", "Disease", "Malignant", "Cat", "Size", "File name");

			for ( int i1 = 0; i1 < fileLst.size(); i1++ )
			{
				String fullPath = fileLst.get(i1);
				Rc rc = ocrRangeLst.get(i1);

				JsonObject strResponse = null;
				serial_number = sDisease = sMalignant = Cat = "";

				// Reads the file and, with checkBox2 selected, also runs the diagnosis that fills
				// its outlines.
				JsonObject jsoRequest = loadAllData2(fullPath, th_num);
				// loadAllData2 returns null for an unreadable file, which gets no row.
				if(jsoRequest == null) continue;
				jsoRequest.addProperty("tag", tag);

				if(!prgsiStkpn.isActive()) break;

				Filename = Paths.get(fullPath).getFileName().toString();

				// Each record is uploaded through the same lock as other uploads; the response
				// supplies the serial number for the row.
				strResponse = requestPostWrap3(jsoRequest);

				// serial_number, sDisease, sMalignant and Cat start blank for each file, so a failed
				// row leaves them empty.
				if ( strResponse != null && strResponse.has("serialNumber") )
					serial_number = strResponse.get("serialNumber").getAsString();

				// As in loadAllDataThread, five failed uploads in total end the loop.
				if(strResponse == null) {
					err_cnt++;

					if(err_cnt >= 5){
						prgsiStkpn.hide();	
						break;
					}
				}else {
					Platform.runLater(()->{
						prgsiStkpn.inc();
					});
				}

				List<String> result = null;
				// With checkBox2 the file is read again for the export scores and once more for
				// OCR; without it both stay empty.
				if(checkBox2.isSelected()) {
					result = loadAllData2_Export(fullPath, th_num);
					Size_OCR = loadAllData2_ExportOCR(fullPath, rc);
				}else{
					result = new ArrayList<String>();
					Size_OCR = "";
				}

				// Missing score positions leave their columns empty.
				if ( result.size() > 0 ) sDisease = result.get(0);
				if ( result.size() > 1 ) sMalignant = result.get(1);
				if ( result.size() > 2 ) Cat = result.get(2);
				
				log.trace(String.format("%s / %s / %s / %s", Filename, serial_number, Cat, Size_OCR));

				// A row is written for every readable file, even after a failed upload, with the
				// full path in the last column.
				excel_create(serial_number, sDisease, sMalignant, Cat, Size_OCR, fullPath);
			}

			// A closing row names the model used, then the file is closed.
			excel_create(aiDataReceiver.getModel(), "", "", "", "", "");
			excel_save();

			try {

				if(th_num == 0) {
					int last_number = prgsiStkpn.getCur();
					int cnt = 0;

					// Polls every half second, at most 100 times, with the same stop rules as the
					// upload wait.
					for(int j=0; j<100; j++) {

						if(!prgsiStkpn.isActive()) break;
						if(cnt >= 5) break;
						if(prgsiStkpn.getCur() == prgsiStkpn.getTot()) break;
						Thread.sleep(500);

						if(last_number == prgsiStkpn.getCur()) cnt++;
						else cnt = 0;
						last_number = prgsiStkpn.getCur();
					}

					Platform.runLater(()->{
						search_button_clicked();
					});

					Platform.runLater(()->{

						if(prgsiStkpn.getCur() == prgsiStkpn.getTot()) {

							prgsiStkpn.end();

							Alert alert2 = new Alert (AlertType.INFORMATION);
							if (EtcUtil.getOwner()!=null)
								alert2.initOwner(EtcUtil.getOwner());
							alert2.setResizable(true);
							alert2.setContentText("Excel Export Success");
							alert2.showAndWait();} 
						else {

							prgsiStkpn.hide();
							Alert alert2 = new Alert (AlertType.WARNING);
							if (EtcUtil.getOwner()!=null)
								alert2.initOwner(EtcUtil.getOwner());
							alert2.setResizable(true);
							alert2.setContentText("Excel Export Error");
							alert2.showAndWait();
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}).start();
	}

	public void excel_create(String str1, String str2, String str3, String str4, String str5, String str6) {

		// The writer is opened on first use, in excelExportPath, with a yyMMdd_HHmmss timestamp in
		// the file name.
		if(_csvWriter.getDir() == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
			String excel_create_time = sdf.format(new Date());
			_csvWriter.openWriteStream(excelExportPath, "/ai_export_" + excel_create_time + ".csv");
		}

		// Values are joined with commas and no quoting, so a value containing a comma spans two
		// columns.
		_csvWriter.writeLineStream(str1 + "," + str2 + "," + str3 + "," + str4 + "," + str5 + "," + str6);
	}

	public void excel_create2(String str1, String str2, String str3, String str4, String str5, String str6, String str7) {

		if(_csvWriter2.getDir() == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
			String excel_create_time = sdf.format(new Date());
			// The dice CSV is opened with an empty directory, so its place depends on how the
			// writer resolves "".
			_csvWriter2.openWriteStream("", "dice_export_" + excel_create_time + ".csv");
		}

		_csvWriter2.writeLineStream(str1 + "," + str2 + "," + str3 + "," + str4 + "," + str5 + "," + str6 + "," + str7);
	}

	public void excel_save() {
		_csvWriter.closeWriteStream();
	}

	public void excel_save2() {
		_csvWriter2.closeWriteStream();
	}

	private String changeLengthFormat(String strSource)
	{
		// Collects every size as centimetres with two decimals, joined with "x".
		String strResult = "";
		String strBuild=strSource.toLowerCase();

		// Every "cm" match is handled before any "mm" match, whatever their order in the text.
		int indexCm= strBuild.indexOf("cm");
		while(indexCm >= 0) 
		{
			String strSub=strBuild.substring(0, indexCm);
			strBuild = strBuild.substring(indexCm+2, strBuild.length());
			// From the text before each unit, the first space-separated token that parses as a
			// number is taken.
			String[] arrStr = strSub.split(" ");
			for(int i=0; i<arrStr.length; i++) 
			{
				String strCheck = arrStr[i];
				Double dNum=getNumeric(strCheck);
				if(dNum == null)
				{
					continue;
				}

				// Example: "1.2cm8mm" gives "1.20" in the cm pass; the remaining "8mm" gives 0.8
				// in the mm pass, and the result is "1.20x0.80".
				String strNew = String.format("%.02f", dNum);
				if(strResult.isEmpty()) {strResult = strNew;}
				else { strResult += "x" + strNew; }
				break;
			}

			indexCm= strBuild.indexOf("cm");
		}
		
		int indexMm= strBuild.indexOf("mm");
		while(indexMm >= 0) 
		{	
			try 
			{
				String strSub=strBuild.substring(0, indexMm);
				strBuild = strBuild.substring(indexMm+2, strBuild.length());
				String[] arrStr = strSub.split(" ");
				for(int i=0; i<arrStr.length; i++) 
				{
					String strCheck = arrStr[i];
					Double dNum=getNumeric(strCheck);
					if(dNum == null)
					{
						continue;
					}
					// Millimetres are converted to centimetres.
					dNum = dNum / 10;
					String strNew = String.format("%.02f", dNum);
					if(strResult.isEmpty()) {strResult = strNew;}
					else { strResult += "x" + strNew; }
					break;
				}

				indexMm= strBuild.indexOf("mm");
			}
			catch (Exception ex)
			{
				// Any exception ends the mm pass and keeps what was collected so far.
				break;
			}
		}

		log.trace("BreastUsController.changeLengthFormat(): " + strResult);
		return strResult;
	}
	
	public static Double getNumeric(String strNum){
		double dResult = 0;
		
		if (strNum == null) {
		    return null;
		}
		
		try{
			// A token longer than one character that ends in "d" is rejected before parsing.
			if(strNum.length() > 1) {
				if(strNum.substring(strNum.length()-1, strNum.length()).equals("d")) {
					return null;
				}
			}
	        // A NumberFormatException from safeCastDbl gives null.
	        dResult = EtcUtil.safeCastDbl(strNum);
	    }catch(NumberFormatException nfe){
	        return null;
	    }
	    
	    return dResult;
	}
}
