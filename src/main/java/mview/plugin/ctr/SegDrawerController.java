/*
 * Drives a JavaFX window that loads ultrasound images from a host viewer connection or from local
 * image and DICOM files, auto-crops up to two regions per image, posts each crop to an AI server
 * and overlays the returned segmentations, heatmaps and disease areas before opening a report
 * window. Shared state lives in index-aligned lists: _listDiag, the list view's index strings, the
 * check-box flags and the OCR length and position strings, with iCurrKey naming the image on
 * screen. prepareDiag and onBusDiagnosis work on background threads and post list and scene
 * updates to the FX thread with Platform.runLater. busResEndProc rebuilds every overlay for one
 * index.
 */
package mview.plugin.ctr;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.cmn.SerializableDicomImage;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.geom.Sz;
import elbelor.img.ImgProc;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.UserModel;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;
import elbelor.rpt.LoadedReport;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.vm.StudyModel;

import mview.plugin.bus.Dcm4che3ImgReader;
import mview.plugin.bus.MyFxResizedTracker;
import mview.plugin.mod.AmRect;
import mview.plugin.mod.AmText;
import mview.plugin.mod.CropTool;
import mview.plugin.mod.Config;
import mview.plugin.mod.DrawerModel;
import mview.plugin.mod.OCRAreaType;
import mview.plugin.mod.OCRBot;
import mview.plugin.mod.PrgsIndStkPn;
import mview.plugin.mod.Segmentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one SingleDiagInfoModel per loaded image plus overlay objects shared by all images: two
 * reusable crop rectangles, one result text and the two OCR area rectangles. These are detached
 * and reattached to fxContApn whenever the shown image changes.
 */
public class SegDrawerController implements Initializable {
	protected Logger log=LoggerFactory.getLogger(getClass());
	
	@FXML
	AnchorPane fxContApn;
	ToggleGroup tggr=new ToggleGroup();
	
	@FXML Button fxReloadBtn;
	@FXML Button fxSubmitBtn;
	@FXML Button fxApplyAllBtn;
	@FXML Button fxSetLenOCRBtn;//for setting OCR area manually
	@FXML Button fxSetPosOCRBtn;//for setting OCR area manually

	@FXML Label fxSttLbl1;
	@FXML ProgressBar fxPrgs;
	@FXML Label fxPrgsLbl1;
	@FXML Label fxPrgsLbl2;

	/**
	 * Items are the decimal index strings of _listDiag entries. busResEndProc adds them, and the
	 * cell factory and the selection listener parse them back with Integer.parseInt, so any other
	 * text here would throw.
	 */
	@FXML ListView<String> listView;//items stored key value of _listDiag
	/**
	 * Holds one flag per _listDiag entry. prepareDiag's FX-thread pass fills it with true, and
	 * each cell's check box flips its entry. onBusDiagnosis walks its size to decide which images
	 * to diagnose.
	 */
	private List<Boolean> _listCheckBoxSelected=new ArrayList<Boolean>();//for multi select on listView
	@FXML CheckBox fxChkShowWeights;
	@FXML CheckBox fxChkShowDisArea;//disease area
	@FXML CheckBox fxChkShowGradCam;
	@FXML CheckBox fxChkSubmitWithImages;
	@FXML Label fxLbRoiCount;
	/**
	 * Offers 1 or 2 regions of interest. Its value becomes the current image's roi count, which
	 * limits how many crops runDiag sends and how many overlays busResEndProc shows.
	 */
	@FXML ComboBox<Integer> fxCBoxRoiCount;
	@FXML CheckBox fxChkShowPosOcrArea;//for editing OCR area manually
	@FXML CheckBox fxChkShowLenOcrArea;//for editing OCR area manually
	
	Config cfg=new Config();
	/**
	 * runDiag posts each crop here as a base64 PNG. The reply carries scores, polygons, heatmaps
	 * and disease rectangles for that crop.
	 */
	private HttpPostMessenger _iPostAi=new HttpPostMessenger(cfg.getAiServerAddress(), "/reqDiag");
	/**
	 * Reached only through the synchronized requestPostWrap, to read custom segmentations stored
	 * per SOP instance.
	 */
	private HttpPostMessenger _iPostCustomSeg2 = new HttpPostMessenger(cfg.getAiServerAddress(), "/segmentResult");
	/**
	 * Set in receiveImagesFromMView from the plugin stub. It stays null while no host is
	 * connected.
	 */
	private IRmiStubPduPlugin ipdu=null;
	private ImageView iv=new ImageView();
	private Canvas cv=new Canvas();
	/**
	 * Acts as a redraw trigger. draw sets it true, and the listener repaints and then sets it back
	 * to false. Because the property is reset, the next set(true) fires a change again; without
	 * the reset, later draw calls would change nothing.
	 */
	private BooleanProperty redrawProp=new SimpleBooleanProperty(false);
	/**
	 * Read by onDraw. True makes the viewport copy its image into iv before the view transform is
	 * applied; false only re-applies the transform.
	 */
	private boolean bImgUpdate=false;
	private MyFxResizedTracker resizeTracker=null;

	/**
	 * Index into _listAmRc of the crop rectangle being dragged, or -1 when the last press hit
	 * none. The release handler stores the edited rectangle and resets this to -1.
	 */
	private int iSelectedCropRect=-1;
	/**
	 * A single text node reused for whichever image is shown. busResEndProc copies the current
	 * image's result text into it.
	 */
	private AmText amResTx1=new AmText();
	/**
	 * initialize adds exactly two rectangles here, matching the combo box limit of two regions.
	 * Entry i pairs with entry i of each image's crop list.
	 */
	private List<AmRect> _listAmRc=new ArrayList<AmRect>();
	

	final int NO_ACT=0;
	final int RUN_BEG=1;
	final int ENC_REQ=2;
	final int RUN_REQ=3;
	final int RUN_RES=4;
	final int DEC_RES=5;
	final int OUT_RES=6;
	final int RUN_END=7;
	
	private String _strStdInstUid="";
	/**
	 * These defaults are kept when no host is connected or when the host reports 1 for a spacing.
	 * runDiag stamps them on every segmentation it builds.
	 */
	private double pxlspc_x=0.08;
	private double pxlspc_y=0.08;
	private String _strPatientName="";//dcm head tag id = (0010,0010)
	private String _strPatientId="";// dcm head tag id = (0010,0020)
	private String _strPatientSex="";// dcm head tag id = (0010,0040)
	private String _strPatientAge="";// dcm head tag id = (0010,1010)
	private String _strModality="";// dcm head tag id =(0008,0060)
	private String _strBodyPart="";// dcm head tag id =(0018,0015)
	private String _strStudyDate="";
	private String _strRefPhysicianName="";// dcm head tag id = (0008,0090)
	private String _strInstitutionName="";// dcm head tag id = (0008,0080)
	private List<LoadedReport> _listUserReportToShow=null;
	private List<String> _listStrPosition=null;
	private List<String> _listStrLength=null;
	/**
	 * Every crop is scaled to this height before upload, and its width is scaled by the same
	 * ratio. runDiag divides server coordinates by that ratio to map them back to image pixels.
	 */
	private double ML_INPUT_SIZE_PX=384.0;
	/**
	 * Always sent as userId in diagnosis requests. It also seeds the local user model until the
	 * host sends one.
	 */
	private String strUserId="demo_user";

	/**
	 * Passed to setAxisVisible for each segment that busResEndProc attaches. It starts false.
	 */
	private boolean _bCreateTumorWidthArrow=false;
	/**
	 * Built by the latest diagnosis run or by buildBiRadsAsDummy. Null makes Submit build a
	 * placeholder study first, and Reload and release set it back to null.
	 */
	private BiRadsStudyModel _biRadsStudyModel=null;
	/**
	 * Id for the next segmentation. It advances by two per segmentation and is reset to 0 when a
	 * diagnosis run or a placeholder study starts.
	 */
	private int _iSegId=0;

	private OCRBot _ocrBot=new OCRBot();
	/**
	 * Set buttons start a drag that redraws this rectangle. The resulting area is stored per
	 * viewport in the matching OCRAreaType, which also rescales it when the view changes.
	 */
	private AmRect _amRcAreaLenOCR=new AmRect();//for OCR preparation length
	/**
	 * True from the Set button until the mouse release. While true, presses and drags reshape this
	 * rectangle instead of the crops or the viewport.
	 */
	private boolean _bEditRcAreaLenOCR=false;
	private OCRAreaType _lengthOcrType=new OCRAreaType("LengthTextArea");
	private AmRect _amRcAreaPosOCR=new AmRect();//for OCR preparation position
	private boolean _bEditRcAreaPosOCR=false;
	private OCRAreaType _positionOcrType=new OCRAreaType("PositionTextArea");
	private boolean _bUseEasyOcr=true;//if false, use ocr bot
	/**
	 * Filled from the host's OCR server list in receiveImagesFromMView. An empty address or a port
	 * of "-1" turns _bUseEasyOcr off.
	 */
	private String _strOcrIp="";
	private String _strOcrPort="";
	private UserModel _userModel=new UserModel("", strUserId, "", "", strUserId, "", null, 0);// local user until the host sends one

	/**
	 * Created in afterInit. onContApnResized and prepareDiag's FX-thread steps call it, so
	 * afterInit must run before either.
	 */
	protected PrgsIndStkPn prgsiStkpn=null;
	public PrgsIndStkPn getPrgsIndStkPn(){
		return prgsiStkpn;
	};
	

	
	// Close the stage.
	public void closeApp() {
		log.trace("Stage is closing");
		Runtime.getRuntime().exit(0);
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		listView.setMouseTransparent(false);
		listView.setFocusTraversable(true);
		// Selecting a different list item makes it the current image. iCurrKey must be set before
		// the combo box value, because the combo listener writes the roi count into
		// _listDiag.get(iCurrKey) and redraws that image.
		listView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<String>() {
			  public void onChanged(ListChangeListener.Change<? extends String> c) {
				  while (c.next()) {
					  if (c.wasAdded()) {
						  c.getAddedSubList().stream().forEach(item -> {
							  // Skips the item already shown, so the combo update and the redraw
							  // run only on a real change of image.
							  if(!Integer.toString(iCurrKey).equals(item)){
								  log.trace("clicked on "+item);
								  iCurrKey=EtcUtil.safeCastInt(item);
								  SingleDiagInfoModel diagInfo=_listDiag.get(iCurrKey);
								  fxCBoxRoiCount.setValue(diagInfo.getRoiCount());
								  busResEndProc(iCurrKey);
								}
						     });
				      		}
				      if (c.wasRemoved()) {
							c.getRemoved().stream().forEach(item ->{
								log.trace("Removed: " + item);
								});}
				    }
				  }
			});
		 
		// The image view goes in first and the canvas above it. Crop, segment, heatmap and text
		// overlays are added later on top of both.
		fxContApn.setStyle("-fx-background-color:#000000;");
		fxContApn.getChildren().add(iv);
		fxContApn.getChildren().add(cv);
		// Tracking image resize
		resizeTracker = new MyFxResizedTracker(fxContApn);
		resizeTracker.tracking(new MyFxResizedTracker.IResizedTracker() {
			@Override
			public void onResized(double w, double h) {
				onContApnResized(w, h, iCurrKey);
			}
		});
		
		// The overlay flags start from the check boxes' FXML state.
		bShowDisWeight=fxChkShowWeights.isSelected();
		bShowDisRc=fxChkShowDisArea.isSelected();
		
		// The three display check boxes act as one exclusive choice: each one clears the other two
		// and their flags. bForceShowAmRc follows the chosen box, which keeps the crop rectangles
		// visible even after segments exist.
		fxChkShowWeights.setOnAction(evt->{
			bShowDisWeight=fxChkShowWeights.isSelected();
			fxChkShowDisArea.setSelected(false);
			fxChkShowGradCam.setSelected(false);
			bShowDisRc=false;//check show weights must ignore show disease rect
			bForceShowAmRc=bShowDisWeight;//auto check show disease Rc
			busResEndProc(iCurrKey);
			});
		
		fxChkShowDisArea.setOnAction(evt->{
			bShowDisRc=fxChkShowDisArea.isSelected();
			fxChkShowWeights.setSelected(false);
			fxChkShowGradCam.setSelected(false);
			bShowDisWeight=false;
			bForceShowAmRc=bShowDisRc;
			busResEndProc(iCurrKey);
			});
		
		fxChkShowGradCam.setOnAction(evt->{
			fxChkShowWeights.setSelected(false);
			fxChkShowDisArea.setSelected(false);
			bShowDisRc=false;
			bShowDisWeight=false;
			bForceShowAmRc=fxChkShowGradCam.isSelected();
			busResEndProc(iCurrKey);
			});
		
		// Only shows or hides the rectangle; the stored OCR area is unchanged.
		fxChkShowLenOcrArea.setOnAction(evt->{
			if(fxChkShowLenOcrArea.isSelected()){
				_amRcAreaLenOCR.show();
				}
			else{
				_amRcAreaLenOCR.hide();
			}
		});
		fxChkShowPosOcrArea.setOnAction(evt->{
			if(fxChkShowPosOcrArea.isSelected()){
				_amRcAreaPosOCR.show();
				}
			else{
				_amRcAreaPosOCR.hide();
			}
		});
				
		// Two choices, because _listAmRc holds only two crop rectangles.
		fxCBoxRoiCount.setItems(FXCollections.observableArrayList( 1, 2));
		// The listener also fires when code sets the value, as autoCrop_v2 and the selection
		// listener do. iCurrKey must therefore point to a loaded image at that moment.
		fxCBoxRoiCount.getSelectionModel().selectedItemProperty().addListener( (observ, oldVal, newVal)-> {
			SingleDiagInfoModel diagInfo=_listDiag.get(iCurrKey);
			diagInfo.setRoiCount(newVal);
			log.trace("Roi count ComboBox oldval: "+oldVal+", newVal: "+diagInfo.getRoiCount());
 
			busResEndProc(iCurrKey);
		});

		// Only the primary button starts a press action, but the current image is redrawn for any
		// button.
		fxContApn.setOnMousePressed(e -> {
			if(e.getButton().equals(MouseButton.PRIMARY)){
				onContApnMouseClick(e.getX(), e.getY());
			}
		busResEndProc(iCurrKey);
		});

		fxContApn.setOnMouseDragged(e -> {
			if(e.getButton().equals(MouseButton.PRIMARY)){
				onContApnMouseDrag(e.getX(), e.getY());
				}
		});

		// The release handler stores edited OCR or crop rectangles before the redraw that follows.
		fxContApn.setOnMouseReleased(e -> {
			if(e.getButton().equals(MouseButton.PRIMARY)){
				onContApnMouseRelease();
			}
		busResEndProc(iCurrKey);
		});
		// Zoom follows the scroll's vertical delta at the pointer position.
		fxContApn.setOnScroll(e -> {
			onContApnMouseWheel(e.getDeltaY(), e.getX(), e.getY());
		});
		
		// The listener runs synchronously inside redrawProp.set(true), so draw must be called on
		// the FX thread. It clears the whole canvas before onDraw.
		redrawProp.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(newValue){
					GraphicsContext gc=cv.getGraphicsContext2D();
					double cw=cv.getWidth();
					double ch=cv.getHeight();
					gc.clearRect(0, 0, cw, ch);
					onDraw(gc, cw, ch);
				}
				redrawProp.set(false);
			}
		});
		
		// Submit also works before any diagnosis. A placeholder study with one empty segmentation
		// per image is built so normal has a study to show.
		fxSubmitBtn.setOnAction(e->{
			if(_biRadsStudyModel==null){
				buildBiRadsAsDummy();
			}
			normal();
		});
		
		// Controls stay disabled until the diagnosis thread re-enables them. An empty image list
		// is first filled from the host through prepareDiag.
		fxApplyAllBtn.setOnAction(e->{
			controlControls(false);
			if(_listDiag.size()==0)prepareDiag(null);
			onBusDiagnosis(null);
		});
		
		// The length OCR rectangle gets a green outline and the position rectangle a magenta one.
		// Both have a transparent fill and no handle points.
		AmRect amRc=_amRcAreaLenOCR;
		Rc rc=new Rc(0,0,200, 300);
		amRc.setRc(rc);
		amRc.setShowHandlePoints(false);
		amRc.setColor(new Color(0, 1, 0, 1.0));
		amRc.setFill(new Color(1, 0, 0, 0.0));
		amRc.reattach(fxContApn);

		AmRect amRc1=_amRcAreaPosOCR;
		Rc rc1=new Rc(0,0,200, 300);
		amRc1.setRc(rc1);
		amRc1.setShowHandlePoints(false);
		amRc1.setColor(new Color(1, 0, 1, 1.0));
		amRc1.setFill(new Color(1, 0, 0, 0.0));
		amRc1.reattach(fxContApn);

		// Enters length-area edit mode. All controls are disabled except the two Set buttons and
		// the two show boxes, and the next press, drag and release on the image defines the area.
		fxSetLenOCRBtn.setOnAction(e->{
			log.trace("BreastUsController.fxSetLenOCRBtn click");
			_bEditRcAreaLenOCR=true;
			_bEditRcAreaPosOCR=false;
			_amRcAreaLenOCR.show();
			fxChkShowLenOcrArea.setSelected(true);
			_trLaterUpdate_runPrgs(0., "Draw a rectangle to specify the length OCR area.");
			controlControls(false);
			fxSetLenOCRBtn.setDisable(false);
			fxSetPosOCRBtn.setDisable(false);
			fxChkShowPosOcrArea.setDisable(false);
			fxChkShowLenOcrArea.setDisable(false);
		});
		// Works like the length button but for the position area. Each button clears the other's
		// edit flag, so only one area is drawn at a time.
		fxSetPosOCRBtn.setOnAction(e->{
			log.trace("BreastUsController.fxSetPosOCRBtn click");
			_bEditRcAreaPosOCR=true;
			_bEditRcAreaLenOCR=false;
			_amRcAreaPosOCR.show();
			fxChkShowPosOcrArea.setSelected(true);
			_trLaterUpdate_runPrgs(0., "Draw a rectangle to specify the position OCR area.");
			controlControls(false);
			fxSetLenOCRBtn.setDisable(false);
			fxSetPosOCRBtn.setDisable(false);
			fxChkShowPosOcrArea.setDisable(false);
			fxChkShowLenOcrArea.setDisable(false);
		});

		// Style for the result text. runDiag copies these settings into each image's own text
		// node.
		amResTx1.setColor(Color.AQUA);
		amResTx1.setFontFamily("Arial");
		amResTx1.setFontWeight(FontWeight.BOLD);
		amResTx1.setTextSize(13.);
		// Two crop rectangles with handles, reused for every image. The negative extents follow
		// the window border, and busResEndProc later detaches and reattaches them per image.
		AmRect amRc2=new AmRect();
		amRc2.attach(fxContApn, 0., 0., -400., -300.);// -가 붙은 것은 창 경계선에 따라 붙어있도록
		amRc2.setShowHandlePoints(true);
		_listAmRc.add(amRc2);
		AmRect amRc3=new AmRect();
		amRc3.attach(fxContApn, 0., 0., -400., -300.);// -가 붙은 것은 창 경계선에 따라 붙어있도록
		amRc3.setShowHandlePoints(true);
		_listAmRc.add(amRc3);
		// Clears the progress bar and the status text.
		_trLaterUpdate_runPrgs(0., "");
		
		// Without a remembered folder, the file dialogs open in the working directory.
		if(lastDir==null || lastDir.isEmpty()) {
			lastDir=System.getProperty("user.dir");
		}
		
		// list cell: check box, thumbnail and length/position/score text
        listView.setCellFactory(lv -> new ListCell<String>() {
            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                	int index=Integer.parseInt(name);
                	SingleDiagInfoModel diagInfo=_listDiag.get(index);
	    			Viewport vp=diagInfo.getViewport();
	    			Image imgDcm=SwingFXUtils.toFXImage(vp.getImgFirst().getBi(), null);
	    			ImageView imageView=new ImageView();
	    			imageView.setImage(imgDcm);
	    			imageView.setPreserveRatio(true);
	    			imageView.setFitWidth(70);

					String strLength="";
                	String strPosition="";
	    			// OCR strings are shown only when both lists reach this index; otherwise the
	    			// first two lines stay empty.
	    			if(_listStrLength.size()>index && _listStrPosition.size()>index) {
	    				strLength=_listStrLength.get(index);
	    				strPosition=_listStrPosition.get(index);
	    			}
	    			
	    			String strMal="";
	    			String strStyle="";
	    			Color colorText=Color.BLACK;
	    			// After diagnosis the scores are truncated to whole percents: disease 0.873
	    			// and malignancy 0.456 give "D87,M45". The colour comes from the study model's
	    			// image at the same index, so that list must be index-aligned with _listDiag.
	    			if(diagInfo.getDiagDone()) {
	    				List<BiRadsImageModel> listImgModel=_biRadsStudyModel.getListImgModel();
	    				BiRadsImageModel imgModel=listImgModel.get(index);
	    				int iDis=(int)(diagInfo.getDisease()*100);//no float
	    				int iMal=(int)(diagInfo.getMalignant()*100);//no float
	    				strMal=
	    						"D"+Integer.toString(iDis)
	    						+",M"+Integer.toString(iMal)
	    						;
	    				log.trace("listView item name: "+name);
	    				log.trace("listView item text: "+strMal);
	    				BiRadsDataModel.Category category = imgModel.getCategory();
	    				String strCategory=category.toString();
	    				// Sets the background by category. A category not listed here, such as C0,
	    				// only turns the text blue.
	    				if(BiRadsDataModel.Category.C5.toString().equals(strCategory)){
	    					strStyle="-fx-control-inner-background: derive(red, 10%);";
	    					}
	    				else if(BiRadsDataModel.Category.C4.toString().equals(strCategory)){
	    					strStyle="-fx-control-inner-background: derive(orange, 10%);";
	    					}
	    				else if(BiRadsDataModel.Category.C4C.toString().equals(strCategory)){
	    					strStyle="-fx-control-inner-background: derive(#A52A2A, 10%);";
	    					}
	    				else if(BiRadsDataModel.Category.C4B.toString().equals(strCategory)){
	    					strStyle="-fx-control-inner-background: derive(#D2691E, 10%);";
	    					}
	    				else if(BiRadsDataModel.Category.C4A.toString().equals(strCategory)){
	    					strStyle="-fx-control-inner-background: derive(orange, 10%);";
	    					}
	    				else if(BiRadsDataModel.Category.C3.toString().equals(strCategory)){
	    					strStyle="-fx-control-inner-background: derive(green, 10%);";
	    					}
	    				else if(BiRadsDataModel.Category.C2.toString().equals(strCategory)){
	    					strStyle="-fx-control-inner-background: derive(yellow, 10%);";
	    					}
	    				else{
	    					strStyle="-fx-text-fill: blue;";
	    				}
	    			}
	    			else {
		                setStyle("");
	    			}
                    
		            // The index travels in the check box id and is parsed back in the handler,
		            // which writes the matching entry of _listCheckBoxSelected.
		            CheckBox check = new CheckBox();
		            check.setId(name);
		            check.setSelected(_listCheckBoxSelected.get(index).booleanValue());
		            check.setOnAction(evt -> {
		                CheckBox chBox = (CheckBox)evt.getSource();
		                int id = Integer.parseInt(chBox.getId());
		                if (chBox.isSelected()) {
		                    _listCheckBoxSelected.set(id, true);
		                    log.trace("CheckBox " + id + " Checked.");
		                }else{
		                    _listCheckBoxSelected.set(id, false);
		                    log.trace("CheckBox " + id + " Unchecked.");
		                }
		            });
                    HBox hbox = new HBox(check, imageView);
		            hbox.setSpacing(10);
                    hbox.setAlignment(Pos.CENTER_LEFT);
                    setTextFill(colorText);
		            setStyle(strStyle);
	                setText(strLength+"\n"+strPosition+"\n"+strMal);
		            setGraphic(hbox);
                }
            }
        });
	}
	
	/**
	 * Same as Apply All without loading images. prepareDiag calls it once every image has been
	 * cropped.
	 */
	public void autoRun() {
		//check "Run diagnosis" button click automatically
		controlControls(false);
		onBusDiagnosis(null);
	}
	
	/**
	 * Posts the progress value and the status text to the FX thread, so worker threads can call
	 * it.
	 */
	public void _trLaterUpdate_runPrgs(final double d, final String s){
		Platform.runLater(()->{
			fxPrgs.setProgress(d);
			fxSttLbl1.setText(s);
		});
	}
	
	/**
	 * Turns display text into an enum-style name. For example, "Not parallel (wide)" becomes
	 * "NOT_PARALLEL_WIDE": it is upper-cased, spaces become underscores and parentheses are
	 * dropped.
	 */
	public String replaceEnum(String text) {
		return text.toUpperCase().replace(" ", "_").replace("(","").replace(")","");
	}
	
	/**
	 * Turns each JSON mass record into a TableModel and appends it to dataList in array order.
	 * Numeric fields arrive as strings and are parsed to int, the tissue text becomes a seven-slot
	 * flag array, and the last segList entry becomes the row's Segmentation.
	 */
	public void loadTableModel(JsonArray massList, List<TableModel> dataList) {
		
		ArrayList<Integer> intGroupIdxList = new ArrayList<>();
		boolean img_num_list_exist = false;
    	for (int i =0; i< massList.size(); i++) { 
			JsonObject object = (JsonObject) massList.get(i);
            // Required fields use getAsString. A missing key throws NullPointerException and a
            // non-numeric value throws NumberFormatException; either one ends the whole load with
            // the rows parsed so far already in dataList.
            String strSegId = object.get("segment_id").getAsString().replace("\"", "");
            String strImgNum1 = object.get("img_num").getAsString().replace("\"", "");
            // img_num2 and anatomical_plane use toString, which keeps the JSON quotes around
            // string values. Stripping quotes lets both quoted and bare numbers parse.
            String strImgNum2 = object.get("img_num2").toString().replace("\"", "");
            String strImgNumList = null;
            // img_num_list is optional, and its flag is recomputed for every record.
            try {
            	strImgNumList = object.get("img_num_list").getAsString().replace("\"", "");
            	img_num_list_exist = true;
            } catch (Exception ex) {
            	img_num_list_exist = false;
            }
            String strAnatomicalPlane = object.get("anatomical_plane").toString().replace("\"", "");
			String strSize = object.get("size").getAsString().replace("\"", "");
			String strNature = object.get("nature").getAsString().replace("\"", "");
			String strPosition = object.get("position").getAsString().replace("\"", "");
			String strCategory = object.get("category").getAsString().replace("\"", "");
			String strModifiableCategory = "";
			// A missing modifiableCategory falls back to the category.
			try {
				strModifiableCategory = object.get("modifiableCategory").getAsString().replace("\"", "");
			} catch (Exception ex) {
				strModifiableCategory = strCategory;
			}
			String strEchoPattern = object.get("echo_pattern").getAsString().replace("\"", "");
			String strShape = object.get("shape").getAsString().replace("\"", "");
			String strOrientation = object.get("orientation").getAsString().replace("\"", "");
			String strMargin = object.get("margin").getAsString().replace("\"", "");
			String strLesionBoundary = object.get("lesion_boundary").getAsString().replace("\"", "");
			String strAcousticPosterior = object.get("acoustic_posterior").getAsString().replace("\"", "");
			String strTissue = object.get("tissue").getAsString().replace("\"", "");
			String strCalcifications = object.get("calcifications").getAsString().replace("\"", "");
			String strLymphNodes = object.get("lymph_nodes").getAsString().replace("\"", "");
			String strVascularity = object.get("vascularity").getAsString().replace("\"", "");
			String strGroupIdx = object.get("groupIdx").getAsString().replace("\"", "");
			
			int intSegId = Integer.parseInt(strSegId);
			int intImgNum = Integer.parseInt(strImgNum1);
			int intImgNum2 = Integer.parseInt(strImgNum2);
			int intAnatomicalPlane = Integer.parseInt(strAnatomicalPlane);
			int intNature = Integer.parseInt(strNature);
			int intEchoPattern = Integer.parseInt(strEchoPattern);
			int intShape = Integer.parseInt(strShape);
			int intOrientation = Integer.parseInt(strOrientation);
			int intMargin = Integer.parseInt(strMargin);
			int intLesionBoundary = Integer.parseInt(strLesionBoundary);
			int intAcousticPosterior = Integer.parseInt(strAcousticPosterior);
			int intCalcifications = Integer.parseInt(strCalcifications);
			int intLymphNodes = Integer.parseInt(strLymphNodes);
			int intVascularity = Integer.parseInt(strVascularity);
			int intGroupIdx = Integer.parseInt(strGroupIdx);
			
			boolean echopatternChk = true;
			boolean shapeChk = true;
			boolean orientationChk = true;
			boolean marginChk = true;
			boolean lesionBoundaryChk = true;
			boolean acousticPosteriorChk = true;
			boolean surroundingTissueChk = true;
			boolean calcificationsChk = true;
			boolean lymphNodesChk = true;
			boolean vascularityChk = true;
			// The column flags default to true and are read in one block. A missing key leaves
			// that flag and every later one at true, while the flags read before it keep their
			// values.
			try {
				echopatternChk = object.get("echopatternColumnCheck").getAsBoolean();
				shapeChk = object.get("shapeColumnCheck").getAsBoolean();
				orientationChk = object.get("orientationColumnCheck").getAsBoolean();
				marginChk = object.get("marginColumnCheck").getAsBoolean();
				lesionBoundaryChk = object.get("lesionBoundaryColumnCheck").getAsBoolean();
				acousticPosteriorChk = object.get("acousticPosteriorColumnCheck").getAsBoolean();
				surroundingTissueChk = object.get("surroundingTissueColumnCheck").getAsBoolean();
				calcificationsChk = object.get("calcificationsColumnCheck").getAsBoolean();
				lymphNodesChk = object.get("lymphNodesColumnCheck").getAsBoolean();
				vascularityChk = object.get("vascularityColumnCheck").getAsBoolean();
			} catch (Exception ex) {}

			// Spaces and parentheses are removed and the text is split on commas, each known code
			// setting one slot. "DC, E" gives [0,1,0,1,0,0,0]; unknown codes are ignored.
			String newText = strTissue.replace(" ", "").replace("(","").replace(")","");
			String[] splitText = newText.split(",");
			int[] sur_list = new int[7];
			for (int j = 0; j < splitText.length;j++){
				switch(splitText[j])
				{
					case "EMPTY":
						sur_list[0] = 1;
						break;
					case "DC":
						sur_list[1] = 1;
						break;
					case "CLC":
						sur_list[2] = 1;
						break;
					case "E":
						sur_list[3] = 1;
						break;
					case "AD":
						sur_list[4] = 1;
						break;
					case "ST":
						sur_list[5] = 1;
						break;
					case "SRI":
						sur_list[6] = 1;
						break;
				}
			}
			
			JsonArray segList = (JsonArray)object.get("segList");		
			Type vtxType = new TypeToken<ArrayList<Pt>>(){}.getType();
			Type pt1Type = new TypeToken<Pt>() {}.getType();
			Type pt2Type = new TypeToken<Pt>() {}.getType();
			Type spacingType = new TypeToken<Pt>() {}.getType();
			List<Pt> vtx= new ArrayList<Pt>();
			double area = 1;
			Pt pt1 = new Pt();
			Pt pt2 = new Pt();
			Pt pixelSpacing = new Pt();
			
			if (segList != null) {
				// Each entry overwrites the previous values, so only the last segList entry
				// reaches the Segmentation. Without segList the segmentation gets no vertices,
				// area 1 and zero points.
				for(int k=0 ; k <segList.size();k++) {
					JsonObject segObj = (JsonObject) segList.get(k);

					String vtxStr = segObj.get("vtx").toString();
					area = segObj.get("area").getAsDouble();
					String pt1Str = segObj.get("pt1").toString();
					String pt2Str = segObj.get("pt2").toString();
					String spacingStr = segObj.get("pixelSpacing").toString();

					// These fields hold JSON text inside JSON strings. toString returns the
					// quoted, escaped form, so escaped newlines, backslashes and the outer quotes
					// are removed before Gson parses the inner JSON.
					vtxStr = vtxStr.replace("\\n", "");
					vtxStr = vtxStr.replace("\\", "");
					vtxStr = vtxStr.substring(1,vtxStr.length()-1);
					
					pt1Str = pt1Str.replace("\\n", "");
					pt1Str = pt1Str.replace("\\", "");
					pt1Str = pt1Str.substring(1,pt1Str.length()-1);
					
					pt2Str = pt2Str.replace("\\n", "");
					pt2Str = pt2Str.replace("\\", "");
					pt2Str = pt2Str.substring(1,pt2Str.length()-1);
					
					// The spacing text has no escaped newlines removed, unlike the other three
					// fields.
					spacingStr = spacingStr.replace("\\", "");
					spacingStr = spacingStr.substring(1,spacingStr.length()-1);
					
					vtx = new Gson().fromJson(vtxStr,vtxType);
					pt1 = new Gson().fromJson(pt1Str, pt1Type);
					pt2 = new Gson().fromJson(pt2Str, pt2Type);
					pixelSpacing = new Gson().fromJson(spacingStr, spacingType);
				}
			}
			
			Segmentation seg = new Segmentation(vtx,area,pt1,pt2);
			seg.setPixelSpacing(pixelSpacing.x, pixelSpacing.y);
			seg.setVtx(vtx);
			
			TableModel tm = new TableModel(intSegId, intImgNum, intAnatomicalPlane, strSize, intNature, strPosition, strModifiableCategory, strCategory, intEchoPattern, intShape,
					intOrientation, intMargin, intLesionBoundary, intAcousticPosterior, sur_list, intCalcifications, intLymphNodes, intVascularity);
			
			tm.setImage_number2(intImgNum2);
			if(img_num_list_exist) {
				tm.getImage_number_list_P().set(strImgNumList);
			}
			tm.setGroup_number(intGroupIdx);
			intGroupIdxList.add(intGroupIdx);

			tm.setSegmentation(seg);
			tm.setEcho_pattern_B(new SimpleBooleanProperty(echopatternChk));
			tm.setShape_B(new SimpleBooleanProperty(shapeChk));
			tm.setOrientation_B(new SimpleBooleanProperty(orientationChk));
			tm.setMargin_B(new SimpleBooleanProperty(marginChk));
			tm.setLesion_boundary_B(new SimpleBooleanProperty(lesionBoundaryChk));
			tm.setAcoustic_posterior_B(new SimpleBooleanProperty(acousticPosteriorChk));
			tm.setSurrounding_tissue_B(new SimpleBooleanProperty(surroundingTissueChk));
			tm.setCalcifications_B(new SimpleBooleanProperty(calcificationsChk));
			tm.setLymph_nodes_B(new SimpleBooleanProperty(lymphNodesChk));
			tm.setVascularity_B(new SimpleBooleanProperty(vascularityChk));
            
			dataList.add(tm);
		}
	}
	/**
	 * Returns the value as a string, or "" when the key is missing or getAsString fails, for
	 * example on an array or object.
	 */
	public String getStringOrEmpty(JsonObject jsonobject, String loadVar) {
		try {
			return jsonobject.get(loadVar).getAsString();
		} catch (Exception ex) {
			log.trace("error: " + loadVar);
		}
		return "";
	}

	/**
	 * Sizes the canvas to the container's current size and creates the progress panel, which later
	 * steps need. It then pulls images from the host.
	 */
	public void afterInit() {
		fxContApn.autosize();
		double aw=fxContApn.getWidth();
		double ah=fxContApn.getHeight();
		cv.setLayoutX(0);
		cv.setLayoutY(0);
		cv.setWidth(aw);
		cv.setHeight(ah);

		
		prgsiStkpn=new PrgsIndStkPn(fxContApn, 300., 300.);
		
		prgsiStkpn.hide();
		
		// prepareDiag runs only when the host sends no stored report to show. A null image list
		// makes prepareDiag ask the host again.
		List<DicomImage> dcmImgs=receiveImagesFromMView();
		if(_listUserReportToShow==null) {
			prepareDiag(dcmImgs);
		}
	}
	
	/**
	 * Drops every image and overlay so a new set can be prepared: viewports are released, segments
	 * detached, heatmap views removed and every list cleared.
	 */
	public void release() {
		iv.setImage(null);
		for(SingleDiagInfoModel diagInfo : _listDiag) {
			Viewport vp=diagInfo.getViewport();
			if(vp!=null)vp.release();vp=null;
			diagInfo.setDiagDone(false);
			diagInfo.setDisease(-1);
			diagInfo.setMalignant(0);
			for(Segmentation seg : diagInfo.getSegList()) {
				seg.detachGui();
			}
			for(ImageView imgView:diagInfo.getImgViewSegList()) {
				fxContApn.getChildren().remove(imgView);
			}
			diagInfo.getSegList().clear();
			for(ImageView imgView:diagInfo.getImgViewGradCamList()) {
				fxContApn.getChildren().remove(imgView);
			}
			for(AmRect amRcDis : _amRcDisRc){
				amRcDis.detach();
			}
			_amRcDisRc.clear();
		}
		_listDiag.clear();
		_biRadsStudyModel=null;//the study of the released images
		// With iCurrKey at -1, the mouse, resize and draw handlers return early until new images
		// are prepared.
		iCurrKey=-1;
		roi_x1=0;
		roi_y1=0;
		_amRcDisRc.clear();
		// The overlay flags are re-read from the check boxes. bForceShowAmRc is true when any
		// display box is selected.
		bShowDisWeight=fxChkShowWeights.isSelected();
		bShowDisRc=fxChkShowDisArea.isSelected();
		bForceShowAmRc=bShowDisRc||bShowDisWeight||fxChkShowGradCam.isSelected();
		
		listView.getItems().clear();
		_listCheckBoxSelected.clear();
		amResTx1.detach();
	}
	
	/**
	 * Loads one chosen file in place of the current images. release runs at once, and decoding and
	 * preparation are posted to the FX thread.
	 */
	@FXML void onFileOpen(ActionEvent e) {
		final FileChooser fileChooser= new javafx.stage.FileChooser();
		fileChooser.setTitle("Select Local File...");
		String sdir=lastDir;
		File fdir=new File(sdir);
		// Falls back to the working directory when the remembered folder no longer exists.
		if(!fdir.exists()) fdir=new File(System.getProperty("user.dir"));
		fileChooser.setInitialDirectory(fdir);
		Stage stg=(Stage)fxContApn.getScene().getWindow();
		File f=fileChooser.showOpenDialog(stg);
		if(f==null) return;
		lastDir=f.getParent();
		release();
		Platform.runLater(()->{
			List<DicomImage> dcmImgs=new ArrayList<DicomImage>();
			// The type is chosen by a substring of the lower-cased name, so ".jpg", ".png" or
			// ".dcm" anywhere in the name counts. Plain images get a DicomImage with no header,
			// and unreadable files are dropped, leaving prepareDiag an empty list.
			if(f.getName().toLowerCase().indexOf(".jpg")>-1||f.getName().toLowerCase().indexOf(".png")>-1) {
				try {
					BufferedImage bi=ImageIO.read(f);
					if(bi!=null) {
						dcmImgs.add(new DicomImage(bi, null, f.getAbsolutePath()));
					}
				} catch (IOException e1) {}
			}
			else if(f.getName().toLowerCase().indexOf(".dcm")>-1) {
				DicomImage dcmImg=openLocalFile(f);
				if(dcmImg!=null) {
					dcmImgs.add(dcmImg);
				}
			}
			
			prepareDiag(dcmImgs);
			resizeTracker.refresh();
			});
	}
	/**
	 * Loads every file directly inside the chosen folder, not its subfolders, using the same name
	 * rules as onFileOpen. lastDir becomes the chosen folder's parent.
	 */
	@FXML void onFolderOpen(ActionEvent e) {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle("Select Local Folder...");
		String sdir=lastDir;
		File fdir=new File(sdir);
		if(!fdir.exists()) fdir=new File(System.getProperty("user.dir"));
		dirChooser.setInitialDirectory(fdir);
		Stage stg=(Stage)fxContApn.getScene().getWindow();
		File fChosenDir=dirChooser.showDialog(stg);
		if(fChosenDir==null) return;
		lastDir=fChosenDir.getParent();
		log.trace(fChosenDir.getPath());
		release();
		Platform.runLater(()->{
			List<DicomImage> dcmImgs=new ArrayList<DicomImage>();
			for(File fileEntry:fChosenDir.listFiles()) {
				if(!fileEntry.isDirectory()) {
					if(fileEntry.getName().toLowerCase().indexOf(".jpg")>-1
						||fileEntry.getName().toLowerCase().indexOf(".png")>-1) {
						try {
							BufferedImage bi=ImageIO.read(fileEntry);
							if(bi!=null) {
								dcmImgs.add(new DicomImage(bi, null, fileEntry.getAbsolutePath()));
							}
						} catch (IOException e1) {}
					}
					else if(fileEntry.getName().toLowerCase().indexOf(".dcm")>-1) {
						DicomImage dcmImg=openLocalFile(fileEntry);
						if(dcmImg!=null) {
							dcmImgs.add(dcmImg);
						}
					}
				}
			}
			prepareDiag(dcmImgs);
			resizeTracker.refresh();
			});
	}

	/**
	 * Clears the study and the current images, then refetches from the host on the FX thread.
	 * busResEndProc runs before release, while iCurrKey still names an image.
	 */
	@FXML void onReloadHostFile(ActionEvent e) {
		_trLaterUpdate_runPrgs(0.5, "Reloading... Please wait.");
		_biRadsStudyModel=null;
		controlControls(false);
		busResEndProc(iCurrKey);
		release();
		fxApplyAllBtn.setText("Run diagnosis");//when reloading, swithcing button state
		
		Platform.runLater(()->{
			prepareDiag(null);
			resizeTracker.refresh();
			controlControls(true);
			_trLaterUpdate_runPrgs(1., "Reload complete.");
		});
	}
	
	PopDebugController popDebugLogCtr=null;
	/**
	 * Opens a non-modal debug window owned by this stage. Its controller is kept so _trDebugLog
	 * can write to it; a failed FXML load only prints the stack trace.
	 */
	@FXML void onLog(ActionEvent e) {
		URL fxml=getClass().getResource("/mview/plugin/vw/PopDebug.fxml");
		Parent root=null;
		FXMLLoader loader=new FXMLLoader();
		loader.setLocation(fxml);
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		try (InputStream is=fxml.openStream()) {
			root=loader.load(is);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if(root!=null) {
			popDebugLogCtr=loader.getController();
			Stage ownStg=(Stage)fxContApn.getScene().getWindow();
			Stage popStg=new Stage();
			popStg.initOwner(ownStg);
			Scene scn=new Scene(root, 600, 468);
			scn.getStylesheets().add(getClass().getResource("/dialogbox.css").toExternalForm());
			popStg.setScene(scn);
			popStg.setTitle("Debug Log");
			popStg.show();
		}
	}
	
	
	/**
	 * Does nothing until onLog has opened the debug window; the text is set on the FX thread.
	 */
	public void _trDebugLog(final String s){
		Platform.runLater(()->{
			if(popDebugLogCtr!=null) {
				popDebugLogCtr.setText(s);
			}
		});
	}
	
	/**
	 * Only the first image the DICOM reader returns is used. Null means the file held none.
	 */
	public DicomImage openLocalFile(File f) {
		List<DicomImage> result=Dcm4che3ImgReader.loadImgs(f);
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}else{
			return null;
		}
	}
			
	/**
	 * Crops the current image, so iCurrKey must be set first. The rectangles come back as position
	 * and size, and prepareDiag converts them to corner form.
	 */
	private List<Rc> autoCrop_v2(boolean cropActivate) {
		List<Rc> listRc=new ArrayList<Rc>();
		Viewport vp=_listDiag.get(iCurrKey).getViewport();
		if(vp==null)return listRc;
		BufferedImage bi=vp.getImgFirst().getBi();

		listRc=new CropTool().autoCrop_v2(bi, cropActivate);
		// Setting the combo value fires its listener, which stores the count as the roi count of
		// _listDiag.get(iCurrKey) and redraws that image.
		fxCBoxRoiCount.setValue(listRc.size());
		return listRc;
	}

	/**
	 * Find biggest area rectangle(s). Maximum count is 2. 
	 */
	private List<Rc> autoCrop(){
		return autoCrop_v2(true);
	}
	
	/**
	 * new Viewport, dcmImg setting 
	 */
	public Viewport loadAttach(StudyModel smo, DicomImage dcmImg){
		
		double w=fxContApn.getWidth();
		double h=fxContApn.getHeight();
		Viewport vp=new Viewport(smo, w, h);
		vp.setDcmImg(dcmImg, false);
		
		Platform.runLater(()->draw(true));//called from a worker thread
		return vp;
	}

	/**
	 * Refits the image view, canvas, list height and progress panel to the new size. It then
	 * resizes the image's viewport and maps each overlay from image coordinates to the new screen
	 * coordinates.
	 */
	public void onContApnResized(double w, double h, int iIndex){
		if(iIndex<0){
			log.trace("onContApnResized() Error: iCurrKey is under 0!");
			return;
		}

		// The clip keeps overlays that were panned or zoomed past the border from drawing outside
		// the container.
		fxContApn.setClip(new Rectangle(0, 0, w, h));
		iv.setFitWidth(w);
		iv.setFitHeight(h);
		cv.setWidth(w);
		cv.setHeight(h);
		
		listView.setPrefHeight(h);
		
		prgsiStkpn.reallocate();

		Viewport vp=_listDiag.get(iIndex).getViewport();
		if(vp!=null){
			vp.resize(w, h, true, false);
			SingleDiagInfoModel diagInfo=_listDiag.get(iIndex);
			
			//update area of edit OCR by Resizing
			if(!_bEditRcAreaLenOCR) {
				// OCR rectangles are refreshed from their stored per-viewport areas, except one
				// that is being drawn, whose drag state would otherwise be overwritten.
				AmRect amRcOCR=_amRcAreaLenOCR;
				Rc rcStored=_lengthOcrType.getOcrArea(vp);
				if(rcStored!=null)amRcOCR.setRc(rcStored);
			}
			if(!_bEditRcAreaPosOCR) {
				AmRect amRcOCR=_amRcAreaPosOCR;
				Rc rcStored=_positionOcrType.getOcrArea(vp);
				if(rcStored!=null)amRcOCR.setRc(rcStored);
			}
			//update rcList by Resizing
			if(diagInfo.getSegList().size()<=0 || bForceShowAmRc){
				for(AmRect amRc:_listAmRc){
					amRc.resetDest(vp);
				}
			}
			//update segList by Resizing
			for(Segmentation seg : diagInfo.getSegList()) {
				seg.resetDest(vp);
			}
			//update activation rect by Resizing
			if(diagInfo.getDiagDone()) {
				if(diagInfo.isDisease()&&bShowDisRc) {
					for(AmRect amRcDis : _amRcDisRc) {
						amRcDis.resetDest(vp);
					}
				}
				//update imgViewSeg by Resizing
				int iDiagRcSize=diagInfo.getCropRcList().size();
				// Shows min(roi count, crop count) overlays. A roi count of 2 with only one crop
				// shows one.
				int iRcShowCount=diagInfo.getRoiCount()<iDiagRcSize?diagInfo.getRoiCount():iDiagRcSize;
				for(int i=0;i<iRcShowCount;i++) {
					Rc rc=diagInfo.getCropRcList().get(i);
					// Crops are stored as corners (left, top, right, bottom), so the second
					// src2dst maps the bottom-right corner. A crop (100,50,300,250) at scale 0.5
					// with no offset gives d1 (50,25) and d2 (150,125), a 100 by 100 view.
					Pt d1=vp.src2dst(rc.x, rc.y, 0);
					Pt d2=vp.src2dst(rc.w, rc.h, 0);
					if(bShowDisWeight) {
						diagInfo.getImgViewSegList().get(i).setX(d1.x);
						diagInfo.getImgViewSegList().get(i).setY(d1.y);
						diagInfo.getImgViewSegList().get(i).setFitWidth(d2.x-d1.x);
						diagInfo.getImgViewSegList().get(i).setFitHeight(d2.y-d1.y);
					}
					
					if(fxChkShowGradCam.isSelected()) {
						List<ImageView> listImgViewGradCam=diagInfo.getImgViewGradCamList();
						listImgViewGradCam.get(i).setX(d1.x);
						listImgViewGradCam.get(i).setY(d1.y);
						listImgViewGradCam.get(i).setFitWidth(d2.x-d1.x);
						listImgViewGradCam.get(i).setFitHeight(d2.y-d1.y);
					}
				}
			}
			// Re-applies the view transform without reloading the image, then stores the viewport
			// back in its entry.
			this.draw(false);
			_listDiag.get(iIndex).setViewport(vp);
		}
	}
	
	/**
	 * Mouse state shared by the press, drag and release handlers. The temporary rectangles hold
	 * the drag start of an OCR area being drawn.
	 */
	boolean lbClick=false;
	double lbclickX=0., lbclickY=0.;
	Rc _rcLenTemp=null;
	Rc _rcPosTemp=null;
	/**
	 * Routes a press to one of three actions: starting an OCR area, picking a crop rectangle to
	 * edit before diagnosis, or starting a viewport pan.
	 */
	public void onContApnMouseClick(double x, double y){
		if(iCurrKey<0){
			log.trace("onContApnMouseClick() Error: iCurrKey is under 0!");
			return;
		}
		Viewport vp=_listDiag.get(iCurrKey).getViewport();
		
		lbClick=true;
		lbclickX=x;
		lbclickY=y;
		// The OCR rectangle collapses to zero size at the press point, and a copy of that point is
		// kept for the drag to measure from.
		if(_bEditRcAreaLenOCR) {
			Rc rc=_amRcAreaLenOCR.getRc();
			rc.x=x;
			rc.y=y;
			rc.w=0.;
			rc.h=0.;
			_rcLenTemp=new Rc(rc.x, rc.y, rc.w, rc.h);
			_amRcAreaLenOCR.setRc(rc);
		}
		else if(_bEditRcAreaPosOCR) {
			Rc rc=_amRcAreaPosOCR.getRc();
			rc.x=x;
			rc.y=y;
			rc.w=0.;
			rc.h=0.;
			_rcPosTemp=new Rc(rc.x, rc.y, rc.w, rc.h);
			_amRcAreaPosOCR.setRc(rc);
		}
		else{
			if(!_listDiag.get(iCurrKey).getDiagDone()) {
				// Crop rectangles can be edited only until the image is diagnosed. When both
				// rectangles are hit, the later one wins.
				for(int i=0;i<_listAmRc.size();i++){
					AmRect amRc=_listAmRc.get(i);
					if(amRc.select(x, y)){//rect editing is possible
						iSelectedCropRect=i;
						}
					}
				}
				// A press that hit no crop rectangle becomes a pan start at the press point.
				if(iSelectedCropRect==-1){//source Rc select is disabled, do pan and drag viewport
					if(vp!=null)vp.click(x, y);
				}
			}
	}

	/**
	 * Dragging either grows the OCR area from its press point, reshapes the selected crop
	 * rectangle, or pans the viewport and re-maps every overlay of the current image.
	 */
	public void onContApnMouseDrag(double x, double y){
		if(iCurrKey<0){
			log.trace("onContApnMouseDrag() Error: iCurrKey is under 0!");
			return;
		}
		Viewport vp=_listDiag.get(iCurrKey).getViewport();
		for(int i=0; i<_listAmRc.size(); i++){
			AmRect amRc=_listAmRc.get(i);
			if(lbClick){
				if(_bEditRcAreaLenOCR) {
					// Size is the pointer offset from the press point. getRcCorrection flips
					// negative sizes, so dragging up or left also yields a valid rectangle.
					Rc rc=_rcLenTemp;
					rc.w=x-rc.x;
					rc.h=y-rc.y;
					_amRcAreaLenOCR.setRc(getRcCorrection(new Rc(rc.x, rc.y, rc.w, rc.h)));
				}
				else if(_bEditRcAreaPosOCR) {
					Rc rc=_rcPosTemp;
					rc.w=x-rc.x;
					rc.h=y-rc.y;
					_amRcAreaPosOCR.setRc(getRcCorrection(new Rc(rc.x, rc.y, rc.w, rc.h)));
				}
				else if(iSelectedCropRect==i){//rect editing
					
					Rc tempRc=amRc.getRc();
					amRc.move(x, y);
					amRc.resetSorc(vp);
					
					// A crop may not end up taller than wide. After the move, the dragged handle
					// decides which edges stay fixed while the width is set equal to the height,
					// or the height to the width.
					if(amRc.getH() > amRc.getW()){
					
						int iHandleId=amRc.getSelectedHandleId();//Noted. getSelectedHandleId is setting after amRc.move()
						double tempBottom=tempRc.y+tempRc.h;
						double tempRight=tempRc.x+tempRc.w;
						// For handles 0, 6 and 7 the right edge is kept fixed, and for handle 1
						// the bottom edge. The square rectangle then replaces the moved one.
						switch(iHandleId){
						case -1: //no handle
							// Handle -1 means the body was dragged; the moved shape is kept as it
							// is.
							continue;
						case 0:
							tempRc.y=amRc.getY();
							tempRc.h=amRc.getH();
							tempRc.w=tempRc.h;
							tempRc.x=tempRight-tempRc.h;
							break;
						case 1:
							tempRc.y=tempBottom-tempRc.w;
							tempRc.h=tempRc.w;
							break;
						case 2:
							tempRc.y=amRc.getY();
							tempRc.h=amRc.getH();
							tempRc.w=tempRc.h;
							break;
						case 3:
							tempRc.w=tempRc.h;
							break;
						case 4:
							tempRc.h=amRc.getH();
							tempRc.w=tempRc.h;
							break;
						case 5:
							tempRc.h=tempRc.w;
							break;
						case 6:
							tempRc.h=amRc.getH();
							tempRc.w=tempRc.h;
							tempRc.x=tempRight-tempRc.h;
							break;
						case 7:
							tempRc.x=tempRight-tempRc.h;
							tempRc.w=tempRc.h;
							break;
						default:
							break;
						}
						amRc.setRc(tempRc);
						amRc.resetSorc(vp);
					}
				}
				else if(iSelectedCropRect==-1){//viewport panning
					if(vp!=null){
						vp.pan(x, y);
						amRc.resetDest(vp);
						
						SingleDiagInfoModel diagInfo=_listDiag.get(iCurrKey);
						for(Segmentation seg : diagInfo.getSegList()) {
							seg.resetDest(vp);
						}
						amResTx1.resetDest(vp);
					}
					draw(false);
				}
			}
		}
	}
	/**
	 * rectangle data, w,h정보가 (-값)일 경우,  정상값으로 변화
	 */
	private Rc getRcCorrection(Rc rc){
		double dX=rc.x;
		double dY=rc.y;
		double dW=rc.w;
		double dH=rc.h;
		if(dW<0.) {
			dX+=dW;
			dW*=-1.;
		}
		if(dH<0.) {
			dY+=dH;
			dH*=-1.;
		}
		return new Rc(dX, dY, dW, dH);
	}
	/**
	 * Finishes a press: it ends the drag, stores a drawn OCR area, and writes an edited crop
	 * rectangle back into the current image's crop list.
	 */
	public void onContApnMouseRelease(){
		lbClick=false;
		//store the drawn OCR area
		if(_bEditRcAreaLenOCR) {
			Rc rc=_amRcAreaLenOCR.getRc();
			Viewport vp=_listDiag.get(iCurrKey).getViewport();
			// The area is stored for this viewport and read back, so the on-screen rectangle shows
			// the normalized area the store keeps.
			_lengthOcrType.addOcrType(vp, getRcCorrection(rc));
			rc=_lengthOcrType.getOcrArea(vp);
			_amRcAreaLenOCR.setRc(rc);
			_bEditRcAreaLenOCR=false;
			_rcLenTemp=null;
			// Once both OCR areas exist in image scale, Reload is enabled so the images can be
			// prepared again.
			Rc rcOcrPos=_positionOcrType.getOcrAreaOnImageScale(vp);
			if(rcOcrPos!=null) {//OCR 위치가 수동값이 다 지정된 경우
				fxReloadBtn.setDisable(false);
				_trLaterUpdate_runPrgs(0., "Press Reload button.");
			}
		}
		if(_bEditRcAreaPosOCR) {
			Rc rc=_amRcAreaPosOCR.getRc();
			Viewport vp=_listDiag.get(iCurrKey).getViewport();
			_positionOcrType.addOcrType(vp, getRcCorrection(rc));
			rc=_positionOcrType.getOcrArea(vp);
			_amRcAreaPosOCR.setRc(rc);
			_bEditRcAreaPosOCR=false;
			_rcPosTemp=null;
			Rc rcOcrLen=_lengthOcrType.getOcrAreaOnImageScale(vp);
			if(rcOcrLen!=null) {//OCR 길이가 수동값이 다 지정된 경우
				fxReloadBtn.setDisable(false);
				_trLaterUpdate_runPrgs(0., "Press Reload button.");
			}
		}
		if(iSelectedCropRect!=-1){
			AmRect amRc=_listAmRc.get(iSelectedCropRect);
			SingleDiagInfoModel diagInfo=_listDiag.get(iCurrKey);
			Pt ptLeftTop=amRc.getSorcLtPt();//viewport source information, not 'DicomInfo' source
			Pt ptRightBottom=amRc.getSorcRbPt();
			// Stored in corner form (left, top, right, bottom) like every crop entry, using the
			// viewport's source coordinates.
			Rc rect=new Rc(ptLeftTop.x, ptLeftTop.y, ptRightBottom.x, ptRightBottom.y);
			List<Rc> listRc=diagInfo.getCropRcList();
			listRc.set(iSelectedCropRect, rect);

			iSelectedCropRect=-1;
		}
	}
	
	/**
	 * Zooms around the pointer by the scroll delta. It then re-maps the crop rectangles from the
	 * stored crop list, every segment and the result text before redrawing.
	 */
	public void onContApnMouseWheel(double delta, double x, double y){
		if(iCurrKey<0){
			log.trace("onContApnMouseWheel() Error: iCurrKey is under 0!");
			return;
		}
		Viewport vp=_listDiag.get(iCurrKey).getViewport();
		
		if(vp!=null){
			vp.zoom(delta);
			// Crop rectangles are rebuilt from the stored corners, one per crop entry. At most two
			// exist, matching the two rectangles in _listAmRc.
			for(int i=0 ; i<_listDiag.get(iCurrKey).getCropRcList().size() ; i++) {
				AmRect amRc = _listAmRc.get(i);
				Rc rc = _listDiag.get(iCurrKey).getCropRcList().get(i);
				amRc.setSorcData(rc.x, rc.y, rc.w, rc.h);
				amRc.resetDest(vp);
			}
			SingleDiagInfoModel diagInfo=_listDiag.get(iCurrKey);
			for(Segmentation seg : diagInfo.getSegList()) {
				seg.resetDest(vp);
			}
			amResTx1.resetDest(vp);
		}
		this.draw(false);
	}
	
	/**
	 * Must run on the FX thread, because setting the property repaints synchronously. Passing true
	 * also reloads the image into iv.
	 */
	public void draw(boolean imgUpdate){
		bImgUpdate=imgUpdate;
		redrawProp.set(true);
	}
	
	/**
	 * Returns early when nothing is loaded. Otherwise it optionally copies the image into iv, then
	 * applies the current zoom and pan to it.
	 */
	public void onDraw(GraphicsContext gc, double cw, double ch){
		if(iCurrKey<0){
			log.trace("onDraw() Error: iCurrKey is under 0!");
			return;
		}
		if(_listDiag.size()<=0) {
			return;
		}
		Viewport vp=_listDiag.get(iCurrKey).getViewport();
		if(vp!=null){
			if(bImgUpdate)vp.setImg(iv);
			vp.setVp(iv);
		}
	}
	
	/**
	 * Pulls the user, the pixel spacing, the study tags, the OCR server and the selected
	 * ultrasound images from the host. It returns null when no host is connected.
	 */
	private List<DicomImage> receiveImagesFromMView(){
		
        PluginStubClt stub=PluginStubClt.getInstance();
        
        List<DicomImage> dcmImgs=null;
		if(stub.isConnected()) {
	        try {
		        ipdu=stub.getPduObj();
		        
		        Map<String, String> mapUserInfo=ipdu.plugin_getUserInfo();
		        if(mapUserInfo!=null) {
		        	String strSessionId=mapUserInfo.get("sessionId");
		        	String strId=mapUserInfo.get("id");
		        	String strPw=mapUserInfo.get("pw");
		        	String strRole=mapUserInfo.get("role");
		        	String strName=mapUserInfo.get("name");
		        	String strGroup=mapUserInfo.get("group");
		        	String strArchiveDNs=mapUserInfo.get("dns");
		        	int pw_expiration=EtcUtil.safeCastInt(mapUserInfo.get("expiration"));
		        	_userModel=new UserModel(strSessionId, strId, strPw, strRole, strName, strGroup, UserModel.str2dns(strArchiveDNs), pw_expiration);
		        }

		        Sz sz=ipdu.plugin_getPixelSpacing();
		        // A reported spacing of 1 falls back to 0.08. Host values (1.0, 0.07) give x 0.08
		        // and y 0.07.
		        pxlspc_x=sz.w==1.?0.08:sz.w;
		        pxlspc_y=sz.h==1.?0.08:sz.h;
		        System.out.printf("pixelspacing : %.02f, %.02f\n", pxlspc_x, pxlspc_y);
        
		        // Images are requested with modality "US", and the host list order decides the
		        // index positions later used everywhere.
		        List<SerializableDicomImage> listDcmImgs=ipdu.plugin_getDcmImgs("US");//must set viewport sorted by z-axis
		        _strStdInstUid=ipdu.plugin_getStdinstuid();
		        _strPatientName=ipdu.plugin_getPatientName();
		        // Carets are removed from the patient name, so "A^B" becomes "AB".
		        _strPatientName=_strPatientName.replace("^", "");

		        _strPatientId=ipdu.plugin_getPatientId();
		        _strPatientSex=ipdu.plugin_getPatientSex();
		        _strPatientAge=ipdu.plugin_getPatientAge();
		        _strModality=ipdu.plugin_getModality();
		        _strBodyPart=ipdu.plugin_getBodyPart();
		        _strStudyDate=ipdu.plugin_getStudyDate();
		        _strRefPhysicianName=ipdu.plugin_getRefPhysicianName();
		        _strInstitutionName=ipdu.plugin_getInstitutionName();
		        _listUserReportToShow=ipdu.plugin_getUserReportToShow();
		        List<String> listStrOcrServerIpPort=ipdu.plugin_getOcrServerIpPort();
		        // A null list turns _bUseEasyOcr off. A list with fewer than two entries leaves
		        // the setting unchanged.
		        if(listStrOcrServerIpPort!=null) {
		        	if(listStrOcrServerIpPort.size()>=2) {
			        	_strOcrIp=listStrOcrServerIpPort.get(0);
			        	_strOcrPort=listStrOcrServerIpPort.get(1);
			        	if(_strOcrIp.isEmpty()||_strOcrPort.equals("-1")) {
			        		_bUseEasyOcr=false;
		        		}
		        	}
		        }
		        else {
		        	_bUseEasyOcr=false;
		        }
	
		        Map<String, Object> mapSelectedViewports=ipdu.plugin_getSelectedViewports2();
	    		dcmImgs=new ArrayList<DicomImage>();
	    		
	    		// The selection map keys are 1-based positions. The image at list position 0 is
	    		// kept only when key "1" is present.
	    		int sbi_index=0;
	    		for(SerializableDicomImage sDcmImg : listDcmImgs) {
	    			if(mapSelectedViewports.containsKey(String.valueOf(sbi_index+1))) {
	    				DicomImage dcmImg=sDcmImg.getDcmImg();
    					dcmImgs.add(dcmImg);
	    			}
	    			sbi_index++;
	    		}
	        }

	        catch(Exception e) {
	        	System.err.println("BreastUsController.receiveImagesFromMView(): ipdu error!");
	        }

		}

		return dcmImgs;
	}
	
	private String lastDir; // keep last directory on memory.
	
	/**
	 * Returns the number, or null for null input, for a token longer than one character ending in
	 * "d", or when safeCastDbl throws NumberFormatException. For example, "12.3" gives 12.3 and
	 * "5d" gives null.
	 */
	public static Double getNumeric (String strNum) {
		//find numbering character and set variable dResult. return dResult if variable is double
		//if character is letter, return null
		double dResult=0.0;
        if (strNum == null) {
            return null;
        }
        try {
        	if (strNum.length() > 1 && strNum.substring(strNum.length()-1, strNum.length()).equals("d")){
        		return null;
        	}
            dResult=EtcUtil.safeCastDbl(strNum);
        } catch (NumberFormatException nfe) {
            return null;
        }
        return dResult;
}
	
	/*
	 * float 변수변환 형식에 맞춰서 length변환 작업
	 * 1. 대문자 -> 소문자로 전환
	 * 2. mm -> cm 전환
	 * 3. 각 구간마다 숫자 변수 가져오기
	 * 4. strResult에 각 변수 cm 단위로 정리해서 합치기(소수점 단위 변경)
	 * 5. x단위 넣기
	 */
	private String changeLengthFormat(String strSource) {
		String strResult="";
		String strBuild=strSource.toLowerCase();
		int indexCm=strBuild.indexOf("cm");
		while(indexCm>=0) {
			String strSub=strBuild.substring(0, indexCm);
			strBuild=strBuild.substring(indexCm+2, strBuild.length());
			String[] arrStr=strSub.split(" ");
			for(int i=0;i<arrStr.length;i++) {
				String strCheck=arrStr[i];
				Double dNum=getNumeric(strCheck);
				if(dNum!=null) {
					String strNew=String.format("%.02f", dNum);
					if(strResult.isEmpty()) {
						strResult=strNew;
					}
					else {
						strResult+="x"+strNew;
					}
					break;
				}
			}
			indexCm=strBuild.indexOf("cm");
		}
		int indexMm=strBuild.indexOf("mm");
		while(indexMm>=0) {
			// A failure while cutting or parsing an mm segment stops the mm pass and keeps what
			// was built so far.
			try {
				String strSub=strBuild.substring(0, indexMm);
				strBuild=strBuild.substring(indexMm+2, strBuild.length());
				String[] arrStr=strSub.split(" ");
				for(int i=0;i<arrStr.length;i++) {
					String strCheck=arrStr[i];
					Double dNum=getNumeric(strCheck);
					if(dNum!=null) {
						dNum/=10.;
						String strNew=String.format("%.02f", dNum);
						if(strResult.isEmpty()) {
							strResult=strNew;
						}
						else {
							strResult+="x"+strNew;
						}
						break;
					}
				}
				indexMm=strBuild.indexOf("mm");
			}
			catch(Exception ex) {
				break;
			}
		}
		log.trace("BreastUsController.changeLengthFormat(): "+strResult);
		return strResult;
	}
	
	/**
	 * Cuts the stored length area, in image pixels, out of the viewport's first image and returns
	 * the text reformatted by changeLengthFormat. Without a stored area the result is "", and a
	 * crop that falls outside the image returns "" at once.
	 */
	private String recognizeLenOCR(Viewport vp) {
		BufferedImage bi=vp.getImgFirst().getBi();
		
		String strResult="";
		
		Rc rcOcrLen=_lengthOcrType.getOcrAreaOnImageScale(vp);//for length
		BufferedImage biLen=null;
		if(rcOcrLen!=null) {
			try {
				biLen=bi.getSubimage((int)rcOcrLen.x, (int)rcOcrLen.y, (int)rcOcrLen.w, (int)rcOcrLen.h);
			}
			catch(Exception e) {
				System.err.println("BreastUsController.recognizeLenOCR(): "+e);
			}
			if(biLen==null) return strResult;
			
			_bUseEasyOcr=true;
			if(_bUseEasyOcr) {
				try {
					cfg.getOcrServerAddress();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
			}else {//ocrbot
				strResult=_ocrBot.getStrFromTextLabelOverDirt(biLen);
			}
		}
		
		return changeLengthFormat(strResult);
	}
	
	/**
	 * Cuts the stored position area, in image pixels, out of the image. It returns "" when no area
	 * is stored or the crop fails.
	 */
	private String recognizePosOCR(Viewport vp) {
		BufferedImage bi=vp.getImgFirst().getBi();
		
		String strResult="";
		
		Rc rcOcrPos=_positionOcrType.getOcrAreaOnImageScale(vp);//for position
		BufferedImage biPos=null;
		if(rcOcrPos!=null) {
			try {
				biPos=bi.getSubimage((int)rcOcrPos.x, (int)rcOcrPos.y, (int)rcOcrPos.w, (int)rcOcrPos.h);
			}
			catch(Exception e) {
				System.err.println("BreastUsController.recognizePosOCR(): "+e);
			}
			if(biPos==null) return strResult;
			
			_bUseEasyOcr=true;
			if(_bUseEasyOcr) {
				try {
					cfg.getOcrServerAddress();
					// Maps the characters "40" to "4C" in strings longer than two characters, so
					// "R 40" becomes "R 4C"; the letter form "4o" is mapped the same way.
					if(strResult.contains("40") && strResult.length() > 2) {
						strResult=strResult.replace("40", "4C");
					}
					else if(strResult.toLowerCase().contains("4o") && strResult.length() > 2) {
						strResult=strResult.replace("4o", "4C");
						strResult=strResult.replace("4O", "4C");
					}
				} 
				catch (Exception e1) {
				}
				
			}else {//ocrbot
				strResult=_ocrBot.getStrFromTextLabelOverDirt(biPos);
				if(strResult.contains("40") && strResult.length() > 2) {
					strResult=strResult.replace("40", "4C");
				}
				else if(strResult.contains("45") && strResult.length() > 2) {
					strResult=strResult.replace("45", "4C");
				}
			}
		}

		
		return strResult;
	}
	

	/**
	 * Opens the wide report window for the current study and hides this stage. Nothing happens
	 * while the study model is null, and any failure only prints its stack trace.
	 */
	public void normal() {
		try{
			if(_biRadsStudyModel==null) return;
			FXMLLoader fxmlLoader=new FXMLLoader(getClass().getResource("/mview/plugin/vw/SmartReport_wide_edit.fxml"));
			Parent root1=fxmlLoader.load();
			SmartReportCategoryDataModel smrtClassData=new SmartReportCategoryDataModel();
			SmartReportController smtCon=fxmlLoader.getController();
			SmartReportDataModel smtDataModel=new SmartReportDataModel(_biRadsStudyModel);
			smtDataModel.setStdInstUid(_strStdInstUid);
			smtDataModel.setUserModel(_userModel);
			smtDataModel.setReportWriter(_userModel.getId());
			// Each image model first gets the custom segmentations the server stores for its SOP
			// instance. These are blocking requests made on the calling thread.
			if(_biRadsStudyModel.getListImgModel() != null) {
				for(BiRadsImageModel model : _biRadsStudyModel.getListImgModel()) {
					checkDB(model);
				}
			}
			smtDataModel.setListImgModel(_biRadsStudyModel.getListImgModel());
			smtDataModel.setListDiag(_listDiag);
			Stage stage=(Stage)fxSubmitBtn.getScene().getWindow();//for another stage open
			smtDataModel.setBackStage(stage);
			// The report window is handed this stage, so it can return to it. When this stage is
			// shown again, the current image is redrawn to re-attach the segments the report
			// detached.
			stage.setOnShown(e->busResEndProc(iCurrKey));//the report detaches the segments it shares
			smtCon.setSmtDataModel(smtDataModel);
			stage.hide();
			Stage stage2 = new Stage();
			stage2.setTitle("Segment Drawer");
			stage2.setMaximized(true);//delete this to set same size between previous and after
			Scene sc = new Scene(root1);
			sc.getStylesheets().add(getClass().getResource("/imageListView.css").toExternalForm());
			stage2.setScene(sc);
			stage2.show();
			smtCon.convertDataModel3();
		}catch(Exception ex){ 
			ex.printStackTrace();  
		}
	}

	/**
	 * Opens the plain report view in a new stage without passing any data.
	 */
	public void smart() {
		try{  
			FXMLLoader fxmlLoader=new FXMLLoader(getClass().getResource("/mview/plugin/vw/SmartReport.fxml"));
			Parent root1=fxmlLoader.load();
			Stage stage = new Stage();  
			stage.setScene(new Scene(root1));    
			stage.setTitle("Smart Report");
			stage.show();
			}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Enables or disables every action control together. The OCR Set buttons and show boxes are
	 * often re-enabled right after a disable.
	 */
	private void controlControls(boolean bEnable) {
		fxReloadBtn.setDisable(!bEnable);
		fxSubmitBtn.setDisable(!bEnable);
		fxApplyAllBtn.setDisable(!bEnable);
		fxChkShowWeights.setDisable(!bEnable);
		fxChkShowDisArea.setDisable(!bEnable);
		fxChkShowGradCam.setDisable(!bEnable);
		fxChkSubmitWithImages.setDisable(!bEnable);
		fxLbRoiCount.setDisable(!bEnable);
		fxCBoxRoiCount.setDisable(!bEnable);
		fxSetLenOCRBtn.setDisable(!bEnable);//for setting OCR area manually
		fxSetPosOCRBtn.setDisable(!bEnable);//for setting OCR area manually
		fxChkShowPosOcrArea.setDisable(!bEnable);//for setting OCR area manually
		fxChkShowLenOcrArea.setDisable(!bEnable);//for setting OCR area manually
	}
	
	/**
	 * Blocks a second diagnosis run. runDiag sets it while a crop is in progress, and it is
	 * cleared after each crop and when a run fails.
	 */
	private boolean bRun=false;
	private List<DicomImage> dcmImgs = null;
	/**
	 * Replaces the loaded images with the given list, or with the host's when null, then rebuilds
	 * one diag entry per valid image and crops each one. It ends by starting diagnosis
	 * automatically.
	 */
	private void prepareDiag(List<DicomImage> listDcmImgs) {
		if(listDcmImgs!=null){
			dcmImgs=listDcmImgs;
		}else{
			dcmImgs=receiveImagesFromMView();
		}
		// When no images arrive, the previous images and overlays are kept untouched.
		if(dcmImgs==null) return;
		final List<DicomImage> listImgs=dcmImgs;

		// Segment detaching is posted to the FX thread, while the image views are removed at once.
		for(SingleDiagInfoModel diagInfo : _listDiag){
			for(Segmentation seg : diagInfo.getSegList()) {
				Platform.runLater(()->{
					seg.detachGui();
					});
			}
			for(ImageView imgView:diagInfo.getImgViewSegList()) {
				fxContApn.getChildren().remove(imgView);
			}
			for(ImageView imgView:diagInfo.getImgViewGradCamList()) {
				fxContApn.getChildren().remove(imgView);
			}
			diagInfo.getSegList().clear();
			diagInfo.getDiseaseRcList().clear();
		}
		_listDiag.clear();
		
		_listStrLength=new ArrayList<String>();
		_listStrPosition=new ArrayList<String>();
		// OCR is switched off here, so every image gets empty length and position strings and the
		// progress panel stays hidden.
		boolean disable_OCR=true;
		if(!disable_OCR) {
			prgsiStkpn.show();
			prgsiStkpn.waiting();
			prgsiStkpn.setText("Running OCR...");
			prgsiStkpn.setTot(listImgs.size());
		}
		// The worker thread creates the viewports. Invalid images get no diag entry and no OCR
		// strings, so _listDiag and both OCR lists keep the same length even when some inputs are
		// skipped.
		new Thread() {public void run() {//must be same viewport list length between _listDiag and dcmImgs
			for(int i=0; i<listImgs.size(); i++) {
					SingleDiagInfoModel diagInfo=new SingleDiagInfoModel();
					
				DicomImage dcmImg=listImgs.get(i);
				if(dcmImg!=null && dcmImg.isValid()){
					Viewport vp=loadAttach(null, dcmImg);
					diagInfo.setViewport(vp);
					// Entries are appended on the FX thread, which reads _listDiag, in the same
					// order as the images.
					Platform.runLater(()->_listDiag.add(diagInfo));//the FX thread reads the list
					if(!disable_OCR) {
							Rc rcOcrLen=_lengthOcrType.getOcrAreaOnImageScale(vp);
							Rc rcOcrPos=_positionOcrType.getOcrAreaOnImageScale(vp);
							if(rcOcrLen==null || rcOcrPos==null) {
								_trLaterUpdate_runPrgs(0., "You must specify area of text to be recognized as OCR.");
								_listStrLength.add("");
								_listStrPosition.add("");
								controlControls(false);
								fxSetLenOCRBtn.setDisable(false);
								fxSetPosOCRBtn.setDisable(false);
								fxChkShowPosOcrArea.setDisable(false);
								fxChkShowLenOcrArea.setDisable(false);
							}
							else {
								controlControls(false);
								_listStrLength.add(recognizeLenOCR(diagInfo.getViewport()));
								String strPos=recognizePosOCR(diagInfo.getViewport());
								strPos=positionStrCorrection(strPos);
								_listStrPosition.add(strPos);
							}
					}
					else {
						_listStrLength.add("");
						_listStrPosition.add("");
						
						controlControls(false);
						fxSetLenOCRBtn.setDisable(false);
						fxSetPosOCRBtn.setDisable(false);
						fxChkShowPosOcrArea.setDisable(false);
						fxChkShowLenOcrArea.setDisable(false);
					}
				}
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						prgsiStkpn.inc();
					}
				});
			}

			// This runnable is queued after every add above, and FX runs runnables in order, so
			// _listDiag is complete when it executes.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					prgsiStkpn.setCur(listImgs.size());
				
					_listCheckBoxSelected.clear();

					for(int diagIdx=0 ; diagIdx<_listDiag.size() ; diagIdx++) {
						SingleDiagInfoModel diagInfo=_listDiag.get(diagIdx);
						Viewport vp=diagInfo.getViewport();
						// iCurrKey is set because autoCrop reads it.
						iCurrKey=diagIdx;
						
						String strPosition = _listStrPosition.get(diagIdx);
						String strLength = _listStrLength.get(diagIdx);
						log.trace("strPosition: " + strPosition);
						
						String strPosTail = "";
						if(strPosition.length() >= 2)
							strPosTail = strPosition.substring(strPosition.length()-2, strPosition.length());
						
						_listCheckBoxSelected.add(true);

						// autoCrop sets the combo value, whose listener stores the roi count on
						// this entry. The count is then set again from the combo box.
						List<Rc> listRc=autoCrop();
						diagInfo.setRoiCount(fxCBoxRoiCount.getValue());
						System.out.printf("listRc length: %d\n", listRc.size());
						int i=0;
						diagInfo.getCropRcList().clear();
						for(Rc rc : listRc) {
							if(i>=2)break;//list is must less than 2
							
							AmRect amRc=_listAmRc.get(i);
							// Converts to corner form: a crop at (10,20) sized 100 by 80 is stored
							// as (10,20,110,100) in both the rectangle and the crop list.
							amRc.setSorcData(rc.x, rc.y, rc.x+rc.w, rc.y+rc.h);
							amRc.resetDest(vp);
							
							Rc newRc=new Rc(rc.x, rc.y, rc.x+rc.w, rc.y+rc.h);
							diagInfo.getCropRcList().add(newRc);
							i++;
						}

						// Adds the list item and draws this image before its results are reset to
						// undiagnosed.
						busResEndProc(diagIdx);
						
						diagInfo.setDiagDone(false);
						diagInfo.setDisease(-1);
						diagInfo.setMalignant(0);
						diagInfo.getImgViewSegList().clear();
						diagInfo.getImgViewGradCamList().clear();

				}
				listView.requestFocus();//refresh listView by focus traversable
				controlControls(true);
				// Controls are re-enabled, and diagnosis then starts at once on every checked
				// image.
				autoRun();
				}//end of run()
			});//end of Platform.runLater()
		}}.start();
	}
	
	/**
	 * True when safeCastDbl accepts the text without throwing NumberFormatException; false for
	 * null.
	 */
	public static boolean isNumeric(String strNum) {
	    if (strNum == null) {
	        return false;
	    }
	    try {
            EtcUtil.safeCastDbl(strNum);
	    } catch (NumberFormatException nfe) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Inserts a space after a leading side letter when a numeric character follows. For example,
	 * "R10" becomes "R 10"; strings shorter than three characters are only trimmed.
	 */
	private String positionStrCorrection(String strPos) {
		strPos=strPos.trim();
		if(strPos.length()>=3) {
			String strFirst=strPos.substring(0,1);
			if(strFirst.equals("L") || strFirst.equals("R")) {
				String strSecond=strPos.substring(1,2);
				if(isNumeric(strSecond))
					return strFirst+" "+strPos.substring(1);
			}
		}
		return strPos;
	}
	
	/**
	 * Diagnoses one image on the worker thread by posting each of its first roi-count crops to the
	 * AI server. Each crop's polygons, heatmaps and disease areas are mapped back to image pixels.
	 * The results are stored on the diag entry and a new image model is appended to the study.
	 */
	private void runDiag(int diagIndex) {
		SingleDiagInfoModel diagInfo=_listDiag.get(diagIndex);
		Viewport vp=diagInfo.getViewport();
		if(vp==null) {
			return;
		}
		iCurrKey=diagIndex;
		DicomImage dcmImg=vp.getImgFirst();
		List<BiRadsImageModel> listBiRadsImgModel=_biRadsStudyModel.getListImgModel();
		BiRadsImageModel biRadsImgModel=new BiRadsImageModel();
		biRadsImgModel.setImg(dcmImg.getBi());
		List<BiRadsDataModel> listBiRadsData=biRadsImgModel.getListBiRadsDataModel();
		// The image's category starts at C3 and is raised to any crop category with a higher
		// ordinal.
		BiRadsDataModel.Category categoryPrimary=BiRadsDataModel.Category.C3;
		int iGroupId=1;
		for(int rcIdx=0; rcIdx< diagInfo.getRoiCount() && rcIdx<diagInfo.getCropRcList().size();rcIdx++) {//no more ROIs than crops
			Rc rcCrop=diagInfo.getCropRcList().get(rcIdx);
			_trLaterUpdate_runPrgs(0., "running start...");
			bRun=true;
			double dX=0;
			double dY=0;
			double dW=0;
			double dH=0;
			
			roi_x1=(int)Math.round(rcCrop.x);//for adding coordinate of segmentation 
			roi_y1=(int)Math.round(rcCrop.y);//for adding coordinate of segmentation 
			dX=rcCrop.x;
			dY=rcCrop.y;
			// Corners become position and size: crop (100,50,500,350) gives dW 400 and dH 300. The
			// ratio is 384/300 = 1.28, so the upload is resized to 512 by 384.
			dW=rcCrop.w-rcCrop.x;
			dH=rcCrop.h-rcCrop.y;
			log.trace("dX: "+ dX +" /dY: "+ dY +" / dW: "+dW+" / dH: "+dH);
			
			double sizeRatio=ML_INPUT_SIZE_PX/dH;
			double newWidth=dW*sizeRatio;
			String sbuf=null;
			try {
				log.trace("dX: "+ (int)Math.round(dX) +" / dY: "+ (int)Math.round(dY) +" / dW: "+(int)Math.round(dW)+" / dH: "+(int)Math.round(dH)+" / image: "+dcmImg.getBi().getWidth()+" x "+dcmImg.getBi().getHeight());
				BufferedImage biEdit=dcmImg.getBi().getSubimage((int)Math.round(dX), (int)Math.round(dY), (int)Math.round(dW), (int)Math.round(dH));
				biEdit=ImgProc.resize_Bicubic(biEdit, (int)Math.round(newWidth), (int)Math.round(ML_INPUT_SIZE_PX));
				_trLaterUpdate_runPrgs(0.1, "base64 source encoding...");
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				ImageIO.write(biEdit, "png", baos);
				baos.flush();
				byte[] buf=baos.toByteArray();
				sbuf=Base64.getEncoder().encodeToString(buf);
				baos.close();
			} catch (IOException e) {
				log.warn("getStrByEasyOcr : create 'ai area png image' and convert to base64 failed", e);
			}
			
			_trLaterUpdate_runPrgs(0.2, "json source encoding...");
			JsonObject jsoRequest=new JsonObject();
			JsonArray jsoAry=new JsonArray();
			JsonObject rcObj=new JsonObject();
			jsoAry.add(rcObj);
			jsoRequest.add("rect", jsoAry);
			// The request carries one empty rect object, the base64 PNG and the user id.
			jsoRequest.addProperty("imgData", sbuf);
			jsoRequest.addProperty("userId", strUserId);
			log.trace("_iPostAi: "+_iPostAi.getUrl());
			JsonObject jsoResponse=JsonUtil.jse2json_array_or_object(_iPostAi.requestPost(jsoRequest));
			log.trace("jsoResponse: "+jsoResponse);
			
			// Only the first rect entry of the reply is read. A missing field throws, and
			// onBusDiagnosis then ends the run.
			JsonArray jsoa=jsoResponse.get("rect").getAsJsonArray();
			JsonObject jsoRect0=jsoa.get(0).getAsJsonObject();
			String sDisease=jsoRect0.get("disease").getAsString();
			String sMalignant=jsoRect0.get("malignant").getAsString();
			
			String sSensitivity=jsoRect0.get("sensitivity").getAsString();
			String sSpecificity=jsoRect0.get("specificity").getAsString();
			String sPPV=jsoRect0.get("PPV").getAsString();
			String sNPV=jsoRect0.get("NPV").getAsString();

			String sImgData=jsoRect0.get("imgData").getAsString();
			String sGradCam=jsoRect0.get("gradCam").getAsString();
			String sIsMultiClasses=jsoRect0.get("isMultiClasses").getAsString();
			
			double dResDis=EtcUtil.safeCastDbl(sDisease);
			double dResMal=EtcUtil.safeCastDbl(sMalignant);
			
            double dResSensi=EtcUtil.safeCastDbl(sSensitivity);
			double dResSpeci=EtcUtil.safeCastDbl(sSpecificity);
			double dResPPV=EtcUtil.safeCastDbl(sPPV);
			double dResNPV=EtcUtil.safeCastDbl(sNPV);
			
			// Malignancy is capped at 0.999.
			if(dResMal>0.999) dResMal=0.999;
			diagInfo.setDiagDone(true);
			diagInfo.setDisease(dResDis);
			// The entry keeps the highest malignancy over its crops, together with that crop's
			// sensitivity, specificity, PPV and NPV. Disease is overwritten by each crop.
			if(diagInfo.getMalignant()> dResMal) {
				dResMal=diagInfo.getMalignant();
				dResSensi=diagInfo.getSensitivity();
				dResSpeci=diagInfo.getSpecificity();
				dResPPV=diagInfo.getPPV();
				dResNPV=diagInfo.getNPV();
			}
			diagInfo.setMalignant(dResMal);
			diagInfo.setSensitivity(dResSensi);
			diagInfo.setSpecificity(dResSpeci);
			diagInfo.setPPV(dResPPV);
			diagInfo.setNPV(dResNPV);
			

			boolean bIsMultiClasses=false;
			if(sIsMultiClasses.toLowerCase().equals("yes")) bIsMultiClasses=true;
			
			String result="";
			diagFinal(diagInfo);

			
			result=String.format("Disease: %.01f%%, Malignancy: %.01f%%", diagInfo.getDisease()*100., diagInfo.getMalignant()*100.);
			
			//get highst category
			BiRadsDataModel.Category category;
			// The category is taken from the highest malignancy so far.
			category=diagFinalCategory(dResMal);
			if(categoryPrimary.ordinal()<category.ordinal()) {
				categoryPrimary=category;
			}
			
			AmText amDiag=new AmText();
			amDiag.setColor(amResTx1.getColor());
			amDiag.setFontFamily(amResTx1.getFontFamily());
			amDiag.setFontWeight(amResTx1.getFontWeight());
			amDiag.setTextSize(amResTx1.getTextSize());
			// The result text sits at source position (150,55) and is stored per image, so
			// busResEndProc can show it later.
			amDiag.setSorcData(result, 150., 55.);
			diagInfo.setAmDiagText(amDiag);

			// One segmentation heatmap and one GradCam view are added per crop, in crop order.
			// busResEndProc reads both lists at the crop index.
			BufferedImage biHeatMapSeg=getBiHeatMapFromBase64(sImgData, bIsMultiClasses);
			if(biHeatMapSeg!=null) {
				Image imgSeg=SwingFXUtils.toFXImage(biHeatMapSeg, null);
				ImageView imgViewSeg=new ImageView(imgSeg);
				diagInfo.getImgViewSegList().add(imgViewSeg);
			}
			BufferedImage biHeatMapGradCam=getBiHeatMapFromBase64(sGradCam, false);
			if(biHeatMapGradCam!=null) {
				Image imgGradCam=SwingFXUtils.toFXImage(biHeatMapGradCam, null);
				ImageView imgViewGradCam=new ImageView(imgGradCam);
				diagInfo.getImgViewGradCamList().add(imgViewGradCam);
			}
			
			// calculate the Segmentation adding to the viewport
			JsonArray segArr=jsoRect0.get("polygons").getAsJsonArray();
			JsonArray arrDisRect=jsoRect0.get("diseaseRect").getAsJsonArray();

			Iterator<JsonElement> itr=segArr.iterator();//get json object list
			while(itr.hasNext()) {
				JsonObject jsoItr = itr.next().getAsJsonObject();
				String vertex=jsoItr.get("vertex").getAsString();
				String area=jsoItr.get("area").getAsString();
				String mjaxis=jsoItr.get("majorAxis").getAsString();
				/********************for BiRads*********************/
				String sSharpnessBR=jsoItr.get("sharpnessBR").getAsString();
				String sSizeRatioBR=jsoItr.get("sizeRatioBR").getAsString();
				String sOvalityBR=jsoItr.get("ovalityBR").getAsString();
				String sIrregularityBR=jsoItr.get("irregularityBR").getAsString();
				String sHaloIntensityBR=jsoItr.get("haloIntensityBR").getAsString();
				JsonArray jaConvexDefectsBR=jsoItr.get("convexDefectsBR").getAsJsonArray();
				JsonArray jaMarginAnglesBR=jsoItr.get("marginAnglesBR").getAsJsonArray();
				String sMassFatIntensityRatioBR=jsoItr.get("massFatIntensityRatioBR").getAsString();
				String sCalcificityBR=jsoItr.get("calcificityBR").getAsString();
				String sAcousticRatioBR=jsoItr.get("acousticRatioBR").getAsString();
				
				double dSharpnessBR=EtcUtil.safeCastDbl(sSharpnessBR);
				double dSizeRatioBR=EtcUtil.safeCastDbl(sSizeRatioBR);
				double dOvalityBR=EtcUtil.safeCastDbl(sOvalityBR);
				double dIrregularityBR=EtcUtil.safeCastDbl(sIrregularityBR);
				double dHaloIntensityBR=EtcUtil.safeCastDbl(sHaloIntensityBR);
				double dMassFatIntensityRatioBR=EtcUtil.safeCastDbl(sMassFatIntensityRatioBR);
				double dCalcificityBR=EtcUtil.safeCastDbl(sCalcificityBR);
				double dAcousticRatioBR=EtcUtil.safeCastDbl(sAcousticRatioBR);
				List<Double> listConvexDefectsBR=new ArrayList<Double>();
				if(jaConvexDefectsBR!=null) {
					for(JsonElement jel : jaConvexDefectsBR) {
						listConvexDefectsBR.add(jel.getAsDouble());
					}
				}
				List<Double> listMarginAnglesBR=new ArrayList<Double>();
				if(jaConvexDefectsBR!=null) {
					for(JsonElement jel : jaMarginAnglesBR) {
						listMarginAnglesBR.add(jel.getAsDouble());
					}
				}
				BiRadsDataModel biRadsData=new BiRadsDataModel();
				biRadsData.setSharpness(dSharpnessBR);
				biRadsData.setSizeRatio(dSizeRatioBR);
				biRadsData.setOvality(dOvalityBR);
				biRadsData.setIrregularity(dIrregularityBR);
				biRadsData.setHaloIntensity(dHaloIntensityBR);
				biRadsData.setMassFatIntensityRatio(dMassFatIntensityRatioBR);
				biRadsData.setCalcificity(dCalcificityBR);
				biRadsData.setAcousticRatio(dAcousticRatioBR);
				biRadsData.setConvexDefects(listConvexDefectsBR);
				biRadsData.setMarginAngles(listMarginAnglesBR);
				// Each BI-RADS record gets the OCR length string of its image.
				biRadsData.setSizeAsMm_UserDefined(_listStrLength.get(diagIndex));
				/**************************************************/
				Segmentation seg=new Segmentation();
		 
				// 원 데이터로 만들었던 것을 다시 복구시킨다.
				if(!area.isEmpty()) {
					double areaVal=EtcUtil.safeCastDbl(area);
					// Area is in the scaled crop's pixels, so it is divided by the square of the
					// ratio.
					areaVal/=(sizeRatio*sizeRatio);
					// For example, an area of 16384 at ratio 1.28 becomes 10000 image pixels.
					seg.setArea(areaVal);
				}
				// pt1, pt2 처리
				if(!mjaxis.isEmpty()) {
					// The major axis arrives as two "x,y" tokens, scaled back and shifted by the
					// crop origin.
					StringTokenizer stk=new StringTokenizer(mjaxis);
					if (stk.countTokens()==2) {
						String s1=stk.nextToken();String s2=stk.nextToken();
						StringTokenizer stk1=new StringTokenizer(s1, ",");
						StringTokenizer stk2=new StringTokenizer(s2, ",");
						if(stk1.countTokens()==2) {
							String s11=stk1.nextToken();String s12=stk1.nextToken();
							int x=EtcUtil.safeCastInt(s11);
							int y=EtcUtil.safeCastInt(s12);
							// The compound division truncates to int: 130 / 1.28 = 101.56 becomes
							// 101.
							x/=sizeRatio;
							y/=sizeRatio;
							seg.setPt1(roi_x1+x, roi_y1+y);
						}
						if(stk2.countTokens()==2) {
							String s21=stk2.nextToken();String s22=stk2.nextToken();
							int x=EtcUtil.safeCastInt(s21);
							int y=EtcUtil.safeCastInt(s22);
							x/=sizeRatio;
							y/=sizeRatio;
							seg.setPt2(roi_x1+x, roi_y1+y);
						}
					}
				}
				// segmentation 처리
				if(!vertex.isEmpty()) {
					// Vertices are space-separated "x,y" pairs. At ratio 1.28 and crop origin
					// (100,50), "128,64" becomes (200,100); the bounding box is tracked along the
					// way.
					List<Pt> pts=new ArrayList<Pt>();
					StringTokenizer stk=new StringTokenizer(vertex);
					double dLeft=Double.MAX_VALUE;
					double dTop=Double.MAX_VALUE;
					double dRight=Double.MIN_VALUE;
					double dBottom=Double.MIN_VALUE;
					while(stk.hasMoreTokens()) {
						String s1=stk.nextToken();
						StringTokenizer stk2=new StringTokenizer(s1, ",");
						if(stk2.countTokens()==2) {
							String s11=stk2.nextToken();String s2=stk2.nextToken();
							double x=EtcUtil.safeCastDbl(s11);
							double y=EtcUtil.safeCastDbl(s2);

							x/=sizeRatio;
							y/=sizeRatio;
						
							x+=roi_x1;
							y+=roi_y1;
						
							pts.add(new Pt(x,y));
						
							dLeft=x<dLeft?x:dLeft;
							dRight=x>=dRight?x:dRight;
							dTop=y<dTop?y:dTop;
							dBottom=y>=dBottom?y:dBottom;
						}
					}
					double dWidth=dRight-dLeft;
					double dHeight=dBottom-dTop;
					Rectangle rect=new Rectangle(dLeft, dTop, dWidth, dHeight);
					seg.setBound(rect);//set lt_pt, rb_pt

					seg.setVtx(pts);
				}
				seg.setPixelSpacing(pxlspc_x, pxlspc_y);
				seg.setId(_iSegId);
				seg.setSopInstUid(dcmImg.getSopInstUid());
				// With two regions, segments get a group id and a lock.
				if(diagInfo.getRoiCount()>=2) {
					seg.setGroupId(iGroupId);
					seg.setGroupLock(true);
				}
				diagInfo.getSegList().add(seg);
				biRadsData.setSegmentation(seg);
				listBiRadsData.add(biRadsData);
				_iSegId++;
				_iSegId++;
			}
			// An image without polygons still gets one record with an empty segmentation. Every
			// image model therefore has at least one data entry.
			if(listBiRadsData.size()==0) {//if there is no segmentation from server, 
				BiRadsDataModel emptyData=new BiRadsDataModel();
				Segmentation emptySeg=new Segmentation();
				emptySeg.setId(_iSegId);
				emptySeg.setSopInstUid(dcmImg.getSopInstUid());
				if(diagInfo.getRoiCount()>=2) {
					emptySeg.setGroupId(iGroupId);
					emptySeg.setGroupLock(true);
				}
				emptyData.setSegmentation(emptySeg);
				emptyData.setSizeAsMm_UserDefined(_listStrLength.get(diagIndex));
				listBiRadsData.add(emptyData);
				_iSegId++;
				_iSegId++;

			}
			
			//disease activation area array making
			Iterator<JsonElement> iDisRcJe=arrDisRect.iterator();
			// Disease areas arrive as "l,t,r,b" strings relative to the scaled crop.
			while(iDisRcJe.hasNext()) {//disease area
            	JsonElement jeDisRc=iDisRcJe.next();
                String strRc=jeDisRc.getAsString();

				StringTokenizer stk=new StringTokenizer(strRc);
				if(stk.countTokens()==1) {
					String s1=stk.nextToken();
					log.trace(s1+" ");
					StringTokenizer stk2=new StringTokenizer(s1, ",");
					if(stk2.countTokens()==4) {
						String s11=stk2.nextToken();String s2=stk2.nextToken();String s3=stk2.nextToken();String s4=stk2.nextToken();
						//Numbic valus of disease Rc are relative values by crop Rc 
						double l=EtcUtil.safeCastDbl(s11);
						double t=EtcUtil.safeCastDbl(s2);
						double r=EtcUtil.safeCastDbl(s3);
						double b=EtcUtil.safeCastDbl(s4);
						l/=sizeRatio;
						t/=sizeRatio;
						r/=sizeRatio;
						b/=sizeRatio;
						//disease Rc based original SRC data 
						double x=l+rcCrop.x;
						double y=t+rcCrop.y;
						double w=r-l;
						double h=b-t;
						System.out.printf("x: %.1f, y: %.1f, w: %.1f, h: %.1f\n", x,y,w,h);
						
						// At ratio 1.28 and crop origin (100,50), "64,64,192,128" gives x 150, y
						// 100, w 100, h 50.
						Rc rc=new Rc(x,y,w,h);
						diagInfo.getDiseaseRcList().add(rc);
					}
				}
			}
			//make disease area array end
			_trLaterUpdate_runPrgs(0.9, "result gui showing...");
			log.trace("complete....");
			_trLaterUpdate_runPrgs(1., "complete...");
			bRun=false;
		}//rc loop for
		if(diagInfo.getRoiCount()>=2) {
			iGroupId++;
		}

		// The image model takes the final scores of the entry, the highest category and the OCR
		// position string.
		biRadsImgModel.setDiseaseScore(diagInfo.getDisease());
		biRadsImgModel.setMalignantScore(diagInfo.getMalignant());
		biRadsImgModel.setCategory(categoryPrimary);
		biRadsImgModel.setPosStr(_listStrPosition.get(diagIndex));
		biRadsImgModel.setAmDiagText(diagInfo.getAmDiagText());
		biRadsImgModel.setStrSopInstUid(dcmImg.getSopInstUid());
		//dm for submit to pacs
		DrawerModel dm=biRadsImgModel.getDrawerModel();
		dm.setUserId(_userModel.getId());
		dm.setPatientId(_strPatientId);
		dm.setPatientName(_strPatientName);
		dm.setPatientAge(_strPatientAge);
		dm.setDicomTime(_strStudyDate);
		// Needs at least one crop, and copies up to two crops into the drawer model.
		dm.getCropRcList().add(diagInfo.getCropRcList().get(0));
		if(diagInfo.getCropRcList().size()>1) {
			dm.getCropRcList().add(diagInfo.getCropRcList().get(1));
		}

		listBiRadsImgModel.add(biRadsImgModel);
		
		// Re-layout and redraw happen on the FX thread once all crops are done.
		Platform.runLater(()->{
			onContApnResized(iv.getFitWidth(), iv.getFitHeight(), diagIndex);
			busResEndProc(diagIndex);
		});
	}
	
	/**
	 * run diagnosis on the checked images and make the diagnosis data
	 */
	private void onBusDiagnosis(Function<Void, Void> runAfterThreadEnd){
		if(bRun){
			return;
		}
		Thread tr=new Thread(new Runnable() {
			@Override
			public void run() {
				_iSegId=0;
					
				List<BiRadsImageModel> listImgModel=new ArrayList<BiRadsImageModel>();
				// The last study holds the model of every image diagnosed before, at its index.
				List<BiRadsImageModel> listImgModelLast=_biRadsStudyModel!=null?_biRadsStudyModel.getListImgModel():new ArrayList<BiRadsImageModel>();
				_biRadsStudyModel=new BiRadsStudyModel(_strPatientName, _strPatientId, _strPatientSex, _strPatientAge, _strModality, _strBodyPart, _strStudyDate, _strRefPhysicianName, _strInstitutionName, listImgModel);

				// Index i covers _listDiag, the check-box flags, the OCR lists and the previous
				// models in step, so all of them must share one ordering.
				for(int i=0; i<_listCheckBoxSelected.size(); i++) {
					SingleDiagInfoModel diagInfo=_listDiag.get(i);
					if(_listCheckBoxSelected.get(i)) {
						if(!diagInfo.getDiagDone()) {
							try {
								runDiag(i);
							} catch(RuntimeException ex) {//a crop past the image edge or a failed server reply ends the run
								log.warn("runDiag: image "+i+" not diagnosed", ex);
								// Partial results of the failed image are cleared, so it reads as
								// not diagnosed.
								diagInfo.setDiagDone(false);
								diagInfo.setMalignant(0);
								diagInfo.getSegList().clear();
								diagInfo.getImgViewSegList().clear();
								diagInfo.getImgViewGradCamList().clear();
								diagInfo.getDiseaseRcList().clear();
								// the images after it keep their models of the last study
								listImgModel.addAll(listImgModelLast.subList(Math.min(i, listImgModelLast.size()), listImgModelLast.size()));
								bRun=false;
								_trLaterUpdate_runPrgs(0., "Diagnosis failed.");
								Platform.runLater(()->controlControls(true));
								return;
							}
						}
						else {
							// An image diagnosed earlier keeps its previous model at the same
							// index.
							listImgModel.add(listImgModelLast.get(i));
						}
						bShowDisWeight=fxChkShowWeights.isSelected();
						bShowDisRc=fxChkShowDisArea.isSelected();
						bForceShowAmRc=bShowDisRc||bShowDisWeight||fxChkShowGradCam.isSelected();
						listView.setMouseTransparent(false);
						listView.setFocusTraversable(true);
						final int tempIdx=i;
						// Selecting the item refreshes its cell's scores; the redraw then shows
						// its overlays.
						Platform.runLater(()->{
							listView.getSelectionModel().select(tempIdx);//call listView ListCell work when selected
							busResEndProc(tempIdx);
							});

						log.trace("Thread terminated.");
						// The callback runs after each checked image, not once per run.
						if(runAfterThreadEnd!=null) {
							runAfterThreadEnd.apply(null);
						}
					}
					else {//if cancel running diag method when checkbox is unchecked 
						Viewport vp=diagInfo.getViewport();
						if(vp!=null) {
							DicomImage dcmImg=vp.getImgFirst();
							BufferedImage bi=dcmImg.getBi();
							BiRadsImageModel biRadsImgModel=new BiRadsImageModel();
							biRadsImgModel.setImg(bi);
							listImgModel.add(biRadsImgModel);
							BiRadsDataModel dataModel=new BiRadsDataModel();
							Segmentation seg=new Segmentation();
							seg.setId(_iSegId);
							seg.setSopInstUid(dcmImg.getSopInstUid());
							_iSegId++;
							_iSegId++;
							dataModel.setSegmentation(seg);
							dataModel.setSizeAsMm_UserDefined(_listStrLength.get(i));
							biRadsImgModel.getListBiRadsDataModel().add(dataModel);
							biRadsImgModel.setPosStr(_listStrPosition.get(i));
							biRadsImgModel.setStrSopInstUid(dcmImg.getSopInstUid());
							//dm for submit to pacs
							DrawerModel dm=biRadsImgModel.getDrawerModel();
							dm.setUserId(_userModel.getId());
							dm.setPatientId(_strPatientId);
							dm.setPatientName(_strPatientName);
							dm.setPatientAge(_strPatientAge);
							dm.setDicomTime(_strStudyDate);
							dm.getCropRcList().add(diagInfo.getCropRcList().get(0));
							if(diagInfo.getCropRcList().size()>1) {
								dm.getCropRcList().add(diagInfo.getCropRcList().get(1));
							}
						}
					}
				}
				// With no image models, the custom segment list is shown instead of the report,
				// and this window is hidden only when that list opened.
				Platform.runLater(()->{
				controlControls(true);
					
					if(_biRadsStudyModel!=null) {
						if(_biRadsStudyModel.getListImgModel().size()==0) {//Custom segment list part
							if(customSegListDisplay()) {
								Stage stage_before=(Stage)fxSubmitBtn.getScene().getWindow();
								stage_before.hide();
							}
						}
						else {	// Normal Server communication part
					        normal();//normal setting
						}
					}
				});
			}
		});
		tr.start();
	}
	
	/**
	 * Builds a study with one placeholder model per image: an empty segmentation, the OCR strings
	 * and the SOP instance UID, but no scores.
	 */
	private void buildBiRadsAsDummy() {
		_iSegId=0;
			
		List<BiRadsImageModel> listImgModel=new ArrayList<BiRadsImageModel>();
		_biRadsStudyModel=new BiRadsStudyModel(_strPatientName, _strPatientId, _strPatientSex, _strPatientAge, _strModality, _strBodyPart, _strStudyDate, _strRefPhysicianName, _strInstitutionName, listImgModel);

		for(int i=0; i<_listCheckBoxSelected.size(); i++) {
			SingleDiagInfoModel diagInfo=_listDiag.get(i);
			Viewport vp=diagInfo.getViewport();
			if(vp!=null) {
				DicomImage dcmImg=vp.getImgFirst();
				BufferedImage bi=dcmImg.getBi();
				BiRadsImageModel biRadsImgModel=new BiRadsImageModel();
				biRadsImgModel.setImg(bi);
				listImgModel.add(biRadsImgModel);
				BiRadsDataModel dataModel=new BiRadsDataModel();
				Segmentation seg=new Segmentation();
				seg.setId(_iSegId);
				seg.setSopInstUid(dcmImg.getSopInstUid());
				_iSegId++;
				_iSegId++;
				dataModel.setSegmentation(seg);
				dataModel.setSizeAsMm_UserDefined(_listStrLength.get(i));
				biRadsImgModel.getListBiRadsDataModel().add(dataModel);
				biRadsImgModel.setPosStr(_listStrPosition.get(i));
				biRadsImgModel.setStrSopInstUid(dcmImg.getSopInstUid());
			}
		}
	}
	
	/**
	 * Maps an 8-bit value onto a red-to-blue ramp over five bands: temp = (255-val)/255*4 picks
	 * band X and Y = fraction*255. val 255 gives red (255,0,0), val 128 gives (3,255,0), and val 0
	 * gives blue.
	 */
	private int getHeatMap(int val) {
		int a=255;//opaque
		int r,g,b;
		r=g=b=0;
		double temp=(255.-val)/255.*4.;
		int X=(int)Math.floor(temp);
		int Y=(int)Math.floor((temp-X)*255.);

		switch(X) {
		case 0:  r=255;    g=Y;      b=0;  break;
		case 1:  r=255-Y;  g=255;  b=0;  break;
		case 2:  r=0;      g=255;  b=Y;  break;
		case 3:  r=0;      g=255-Y;b=255;  break;
		case 4:  r=0;      g=0;    b=255;  break;
		}
		return (a<<24)|(r<<16)|(g<<8)|b;
	}
	/**
	 * Sets alpha to the brightest channel, so black becomes fully transparent. For example,
	 * (200,50,0) gets alpha 200.
	 */
	private int getPixelTransparentOnRGB(int pixel) {
		int a=(pixel>>24)&0xff;
		int r=(pixel>>16)&0xff;
		int g=(pixel>>8)&0xff;
		int b=(pixel)&0xff;
		a=Math.max(r, g);
		a=Math.max(a, b);
		pixel=(a<<24)|(r<<16)|(g<<8)|b;
		return pixel;
	}
	/**
	 * Decodes a base64 image and recolours it into a new ARGB image of the same size. An empty
	 * string yields null, and invalid base64 throws IllegalArgumentException to the caller.
	 */
	private BufferedImage getBiHeatMapFromBase64(String strB64Code, boolean isInputMultiClasses) {
		BufferedImage biRes=null;
		byte[] decodeBytes=Base64.getDecoder().decode(strB64Code);
 		if(decodeBytes.length>0) {
			ByteArrayInputStream bais=new ByteArrayInputStream(decodeBytes);
			BufferedImage biDecoded=null;
			try {
				biDecoded=ImageIO.read(bais);
				
				int iWidth=biDecoded.getWidth();
				int iHeight=biDecoded.getHeight();
				BufferedImage biHeatMap=new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);

				int pixel;
				for(int y=0;y<iHeight;y++) {
					for(int x=0;x<iWidth;x++) {
						pixel=biDecoded.getRGB(x, y);
						// Single-class maps take their intensity from the lowest byte, the blue
						// channel.
						int val=0xff&pixel;
						if(!isInputMultiClasses) {
							pixel=getHeatMap(val);
							}
						else {
							pixel=getPixelTransparentOnRGB(pixel);
						}
						biHeatMap.setRGB(x, y, pixel);
					}
				}
				biRes=biHeatMap;
			} catch (IOException e) {e.printStackTrace();}
		}
 		return biRes;
	}

	private final double _MAL_SCORE=0.5;
	/**
	 * Labels the entry Malignant, Benign or Normal. The malignancy is rescaled as (m - 0.5) * 2,
	 * so m 0.8 gives 0.6, which is Malignant when disease is at least 0.01. Benign needs the
	 * widest segment distance at least 5 together with disease at least 0.1 or a rescaled score at
	 * least 0.1, or the entry reporting disease.
	 */
	private String diagFinal(SingleDiagInfoModel diagInfo){
		boolean bMalignant=false, bDisease=false;
		String strResult="Normal";
		double dMalScoreNormalizedUnit=2;
		double dMalScore=(diagInfo.getMalignant()-_MAL_SCORE)*dMalScoreNormalizedUnit;
		log.trace("dMalScore: "+dMalScore);
		if(dMalScore>=_MAL_SCORE&&diagInfo.getDisease()>=0.01){
			bMalignant=true;
		}
		
		double dSegWidth=0.;
		for(Segmentation seg : diagInfo.getSegList()) {
			double dDistance=seg.getDistance();
			dSegWidth=dSegWidth<dDistance?dDistance:dSegWidth;
		}

		if((dSegWidth>=5.&&(diagInfo.getDisease()>=0.1||dMalScore>=0.1))) {
			bDisease=true;
		}
		if(diagInfo.isDisease()) {
			bDisease=true;
		}

		if(bMalignant)strResult="Malignant";
		else if(bDisease)strResult="Benign";
		
		return strResult;
	}

	/**
	 * make malignant type
	 */
	private BiRadsDataModel.Category diagFinalCategory(double dMalScore) {
		// Bands are strict: above 0.95 gives C5, above 0.5 C4C, above 0.1 C4B, above 0.02 C4A,
		// otherwise C0. Exactly 0.5 gives C4B, and 0.3 also gives C4B.
		BiRadsDataModel.Category category=BiRadsDataModel.Category.C0;
		if(dMalScore>0.95)category=BiRadsDataModel.Category.C5;
		else if(dMalScore>0.5)category=BiRadsDataModel.Category.C4C;
		else if(dMalScore>0.1)category=BiRadsDataModel.Category.C4B;
		else if(dMalScore>0.02)category=BiRadsDataModel.Category.C4A;
			
		return category;
	}
	
	/**
	 * One entry per loaded valid image. Its index is the list view key and the index into the
	 * check-box and OCR lists.
	 */
	private List<SingleDiagInfoModel> _listDiag=new ArrayList<SingleDiagInfoModel>();
	/**
	 * -1 while nothing is loaded; the handlers that check it return early.
	 */
	private int iCurrKey=-1;
	/**
	 * Rounded origin of the crop runDiag is processing, added to server coordinates.
	 */
	private int roi_x1=0;
	private int roi_y1=0;
	/**
	 * Disease-area rectangles currently attached for the shown image, rebuilt by busResEndProc.
	 */
	private List<AmRect> _amRcDisRc=new ArrayList<AmRect>();
	private boolean bShowDisRc=true;
	private boolean bShowDisWeight=true;
	private boolean bForceShowAmRc=false;
	
	/**
	 * Rebuilds every overlay for one image. It ensures the list item exists, reattaches its crop
	 * rectangles, places its heatmaps, swaps in only its segments, rebuilds its disease areas and
	 * result text, and then redraws with an image reload.
	 */
	public void busResEndProc(int iIndex){
		if(iIndex<0){
			log.trace("Error: busResEndProc()_ iIndex is under 0!");
			return;
		}
		
		SingleDiagInfoModel diagInfo=_listDiag.get(iIndex);
		Viewport vp=diagInfo.getViewport();
		fxContApn.autosize();
		
		List<String> listItems=listView.getItems();
		
		String strKeyName=Integer.toString(iIndex);
		if(!listItems.contains(strKeyName)){
			listItems.add(strKeyName);
			log.trace("busResEndProc()::listView item '"+strKeyName+"' added.");
		}
		// Both crop rectangles are detached first; only min(roi count, crop count) of them are
		// reattached.
		for(AmRect amRcAll : _listAmRc){
			amRcAll.detach();
		}
		int iDiagRcSize=diagInfo.getCropRcList().size();//only interest inference rect
		int iRcShowCount=diagInfo.getRoiCount()<iDiagRcSize?diagInfo.getRoiCount():iDiagRcSize;

		for(int i=0;i<iRcShowCount;i++) {
			Rc rc=diagInfo.getCropRcList().get(i);
			if(diagInfo.getSegList().size()<=0 || bForceShowAmRc){//create new rc amRc
				AmRect amRc=_listAmRc.get(i);
				amRc.attach(fxContApn, 0., 0., 0., 0.);
				amRc.setSorcData(rc.x, rc.y, rc.w, rc.h);
				amRc.resetDest(vp);
			}
			if(diagInfo.getDiagDone()) {
				Pt d1=vp.src2dst(rc.x, rc.y, 0);
				Pt d2=vp.src2dst(rc.w, rc.h, 0);
				
				if(bShowDisWeight) {
					diagInfo.getImgViewSegList().get(i).setX(d1.x);
					diagInfo.getImgViewSegList().get(i).setY(d1.y);
					diagInfo.getImgViewSegList().get(i).setFitWidth(d2.x-d1.x);
					diagInfo.getImgViewSegList().get(i).setFitHeight(d2.y-d1.y);
					}
				if(fxChkShowGradCam.isSelected()) {
					List<ImageView> listImgViewGradCam=diagInfo.getImgViewGradCamList();
					listImgViewGradCam.get(i).setX(d1.x);
					listImgViewGradCam.get(i).setY(d1.y);
					listImgViewGradCam.get(i).setFitWidth(d2.x-d1.x);
					listImgViewGradCam.get(i).setFitHeight(d2.y-d1.y);
				}
			}
		}
		
		// Every image's segments are detached before this image's are attached, so segments of
		// other images never stay on screen.
		for(SingleDiagInfoModel diagAll : _listDiag){
			for(Segmentation seg : diagAll.getSegList()) {
				seg.detachGui();
			}
		}
		for(Segmentation seg : diagInfo.getSegList()) {
			seg.setAxisVisible(_bCreateTumorWidthArrow);
			seg.attachGui(fxContApn, vp);
		}
		
		for(AmRect amRcDis : _amRcDisRc){
			amRcDis.detach();
		}
		_amRcDisRc.clear();

		// Removing every heatmap view before adding this image's keeps a view from being added to
		// the container twice, which JavaFX rejects.
		for(SingleDiagInfoModel diagAll : _listDiag) {
			for(ImageView imgView:diagAll.getImgViewSegList()) {
				fxContApn.getChildren().remove(imgView);
			}
		}
		for(SingleDiagInfoModel diagAll : _listDiag) {
			for(ImageView imgView:diagAll.getImgViewGradCamList()) {
				fxContApn.getChildren().remove(imgView);
			}
		}

		if(diagInfo.getDiagDone()) {//create activation area, weights, GradCam
			if(diagInfo.isDisease()&&bShowDisRc) {
				for(Rc rcDis : diagInfo.getDiseaseRcList()){
					AmRect amRc=new AmRect();//reset AmRc
					amRc.setColor(new Color(0, 0, 0, 0.));
					amRc.setFill(new Color(0, 1, 0, 0.15));
					amRc.attach(fxContApn, 0., 0., 0., 0.);
					amRc.setSorcData(rcDis.x, rcDis.y, rcDis.x+rcDis.w, rcDis.y+rcDis.h);
					_amRcDisRc.add(amRc);
					}
			}
			if(bShowDisWeight) {
				// Only the views for shown crops are added, at 0.7 opacity over the image.
				for(ImageView imgView:diagInfo.getImgViewSegList().subList(0, iRcShowCount)) {
					imgView.setOpacity(0.7);
					fxContApn.getChildren().add(imgView);
				}
			}
			if(fxChkShowGradCam.isSelected()) {
				for(ImageView imgView:diagInfo.getImgViewGradCamList().subList(0, iRcShowCount)) {
					imgView.setOpacity(0.7);
					fxContApn.getChildren().add(imgView);
				}
			}
		}
		
		// Without a finished diagnosis, the shared text is cleared rather than detached.
		AmText amDiag=diagInfo.getAmDiagText();
		if(amDiag!=null && diagInfo.getDiagDone()){
			amResTx1.setSorcData(amDiag.getText(), 150., 55.);
		}else{
			amResTx1.setSorcData("", 150., 55.);
		}
		amResTx1.reattach(fxContApn);
		amResTx1.resetDest(vp);
		
		this.draw(true);
	}
	
	public void backBtn() {
		
	}
	
	/*************************************
	 * Custom Segment List Function Start
	 * ***********************************
	 * */
	public boolean customSegListDisplay() {
		List<DicomImage> dcmImgs=receiveImagesFromMView();
		
		if(dcmImgs!=null && !dcmImgs.isEmpty())
			return false;
		try {
			FXMLLoader fxmlLoader=new FXMLLoader(getClass().getResource("/mview/plugin/vw/CustomSegmentList.fxml"));
			Parent root1=fxmlLoader.load();
			fxmlLoader.getController();
			Stage stage = new Stage();  
			stage.setScene(new Scene(root1));    
			stage.setTitle("Custom Segment List");
			stage.show();
			}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Synchronized so posts from different threads to the custom segment endpoint run one at a
	 * time.
	 */
	public synchronized JsonObject requestPostWrap(JsonObject input){
		return JsonUtil.jse2json_array_or_object(_iPostCustomSeg2.requestPost(input));
	}
	
	/**
	 * Asks the server for the segmentations stored for one SOP instance; the flag tells it whether
	 * to read the image too.
	 */
	public JsonObject load_one_seg_server(String sop_id, boolean readImageFlag) {
		JsonObject jsoRequest=new JsonObject();
		jsoRequest.addProperty("SOPId", sop_id);
		jsoRequest.addProperty("readImageFlag", readImageFlag);
        return requestPostWrap(jsoRequest);
	}
	
	/**
	 * Sets the model's custom segmentations to those the server has stored for this image's SOP
	 * instance. A primitive custom_seg_list means there are none. The x and y arrays are read
	 * pairwise and must be the same length.
	 */
	public void checkDB(BiRadsImageModel model) {
		if(model==null) return;
		String sop_id=model.getStrSopInstUid();
		JsonObject response = load_one_seg_server(sop_id,false);	
		if(response!=null) {
			model.getListCustomSeg().clear();
			// The list is cleared before this check, so a primitive reply leaves the model with no
			// custom segmentations.
			if(response.get("custom_seg_list").isJsonPrimitive()){return;}
			JsonArray customSegList = response.getAsJsonArray("custom_seg_list");
			for(int i=0; i<customSegList.size();i++) {
				JsonArray seg_x = customSegList.get(i).getAsJsonObject().getAsJsonArray("x");
				JsonArray seg_y = customSegList.get(i).getAsJsonObject().getAsJsonArray("y");
				List<Pt> list_pt = new ArrayList<Pt>();
				
				// Points are built pairwise from the x and y arrays as floats.
				for(int j=0; j<seg_x.size();j++) {
					list_pt.add(new Pt(seg_x.get(j).getAsFloat(),seg_y.get(j).getAsFloat()));
				}
				Segmentation seg = new Segmentation();
				seg.setVtx(list_pt);
				seg.setType("Custom");
				seg.setPt2(1, 1);
				model.getListCustomSeg().add(seg);
			}
		}
	}

}
