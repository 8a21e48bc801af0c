/*
 * Drives a JavaFX report window that lists a study's images and shows the chosen one in the right
 * pane, and in the left pane too when display mode is on. The shown image carries its automatic
 * segmentations, diagnosis text and image number, and the user can draw freehand custom segments
 * on it, upload them with the image to a report server, or save a side-by-side snapshot.
 * setSmtDataModel supplies the image and diagnosis lists. convertDataModel3 then asks the server
 * for each image's serial number, records every image through setImageViewData and queues
 * setViewerImage on the FX thread. A click on a list row runs changeImageView2, which rewrites
 * imageLrMap and the row highlights before setViewerImage rebuilds the panes. The image whose
 * imageLrMap value is 1 is the one drawn on, uploaded, saved and redrawn, and customSegList points
 * at that image's own custom segment list.
 */
package mview.plugin.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.mod.HttpPostMessenger;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.vm.StudyModel;

import mview.plugin.mod.AmText;
import mview.plugin.mod.Config;
import mview.plugin.mod.DrawerModel;
import mview.plugin.mod.Segmentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartReportController implements Initializable {
  protected Logger log = LoggerFactory.getLogger(getClass());

  ToggleGroup tggr = new ToggleGroup();

  @FXML private AnchorPane smartReportPane;

  @FXML private AnchorPane fxContApn1;
  @FXML private AnchorPane fxContApn2;
  @FXML private Button fxSubmitBtn;


  /**
   * Items are image indexes written as decimal strings ("0", "1", ...); the cell factory parses
   * each back into an index into listImgModel and the label arrays.
   */
  @FXML private ListView<String> ImageListView;
  /**
   * Holds one "Custom Seg n" entry per custom segment of the shown image, in the same order as
   * customSegList, which remove_custom_seg_handler relies on when it drops the last entry.
   */
  @FXML private ListView<String> customSegListView;

  @FXML private CheckBox diagnosisChkBtn;
  @FXML private CheckBox segmentBoundariesChkBtn;
  @FXML private CheckBox segmentDetailsChkBtn;
  /**
   * When selected, an upload sends the text of textField1 as the tag instead of the tag kept in
   * the drawer model.
   */
  @FXML private CheckBox checkBox1;

  /**
   * Shows the tag the server returns for the selected image; it is filled after loading and after
   * each row click.
   */
  @FXML private TextField textField1;




  /**
   * imgLeft sits in fxContApn1 and imgRight in fxContApn2; setViewerImage resizes both and swaps
   * their images.
   */
  ImageView imgLeft = new ImageView();
  ImageView imgRight = new ImageView();

  public TableModel tblModel       = new TableModel();
  public SmartReportCategoryDataModel smtCategoryDataModel = new SmartReportCategoryDataModel();
  public SmartReportDataModel smtDataModel   = new SmartReportDataModel();
  public SmartReportImageViewListData smtTableDataModel = new SmartReportImageViewListData(tblModel);

  public ObservableList<TableModel> data = FXCollections.observableArrayList();
  public ObservableList<TableModel> data2 = FXCollections.observableArrayList();

  int pos = 0;


  Map<TableModel, BooleanProperty> checkedRows = new HashMap<>();

  Map<TableModel, BooleanProperty> echoPatternColumnsCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> shapeColumnCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> orientationColumnCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> marginColumnCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> lesionBoundaryColumnCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> acousticPosteriorColumnCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> surroundingTissueColumnCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> calcificationsColumnCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> lymphNodesColumnCheckedRows = new HashMap<>();
  Map<TableModel, BooleanProperty> vascularityColumnCheckedRows = new HashMap<>();

  public List<TableModel> default_tm = new ArrayList<TableModel>();


  public List<TableModel> group_elements = new ArrayList<TableModel>();

  /**
   * Set by setSmtDataModel; index i here matches key i of imageViewMap and imageLrMap and list
   * item "i".
   */
  private List<BiRadsImageModel> listImgModel = null;
  List<String> _listSopInstUid = null;


  /**
   * draw only ever sets this to true.
   */
  private BooleanProperty          redrawProp    = new SimpleBooleanProperty(false);
  /**
   * Image index to the image shown for it, filled by setImageViewData.
   */
  private Map<Integer, BufferedImage> imageViewMap  = new HashMap<Integer, BufferedImage>();
  /**
   * Loops over this map run i from 0 to size-1 and unbox get(i), so its keys must be exactly
   * 0..n-1 with no gaps.
   */
  private Map<Integer, Integer> imageLrMap = new HashMap<Integer, Integer>(); 
  public ObservableList<BiRadsImageModel>                       listimg      = FXCollections.observableArrayList();
  public ObservableList<List<BiRadsDataModel>> listData = FXCollections.observableArrayList();
  public List<Viewport>               listViewport = null;

  /**
   * One diagnosis entry per image index; when it is empty the diagnosis check box is unchecked and
   * disabled, and CropAndCopy finds no crop rectangle.
   */
  private List<SingleDiagInfoModel> _listDiag;
  private Integer listIdx;

  /**
   * Nothing in this class assigns it again, so the mode 2 branches are the ones that run.
   */
  private int windowMode = 2; // Image 좌우 한장씩 및 전체화면 구분을 위한 변수

  // custom segmentation
  private double sceneX = 0;
  /**
   * Last pointer position in scene coordinates, together with sceneX; both are set on press and on
   * every drag.
   */
  private double sceneY = 0;

  //button click to go another scene
  private Stage stage = null;

  /**
   * Reused overlays on the right pane: amResTx2 carries the diagnosis text and amNum2 the image
   * number; textOnImage detaches each before reattaching it, so neither is added twice.
   */
  private AmText amResTx2 = new AmText();
  private AmText amNum2   = new AmText();

  /**
   * Initial states of the three overlay check boxes, applied by defaultSetting.
   */
  private boolean diagnosisChkBtnValue = true;
  private boolean segmentBoundariesChkBtnValue = true;
  private boolean segmentDetailsChkBtnValue = true;

  /**
   * Sized to the image count by convertDataModel3; entry i is created only when row i is rendered,
   * so entries for rows not yet drawn are null, which changeImageView2 has to tolerate.
   */
  private Label[] imageIdxLabel;
  private Label[] breastUsPositionLabel;
  private Label[] breastUsSizeLabel;
  private Label[] breastUsScoreLabel;
  /**
   * Receives each image's server serial number in convertDataModel3 and also names saved images;
   * the cell factory falls back to an empty label when any of these three lists has no entry for a
   * row.
   */
  private ArrayList<String> breastUsPositionList = new ArrayList<String>();
  private ArrayList<String> breastUsSizeList = new ArrayList<String>();
  private ArrayList<String> breastUsScoreList = new ArrayList<String>();

  /**
   * Stays false until the last row has been rendered; until then every row render scrolls the list
   * to its end.
   */
  private boolean isOnlyInitialCellColorSetting = false;

  public Config cfg = Config.getInstance();


  /**
   * The shown image's own custom segment list from its BiRadsImageModel, rebound by setViewerImage
   * and makeCustomSegInfo; the mouse handlers add to it directly, so new strokes land in the
   * model.
   */
  private List<Segmentation> customSegList = null;

  /**
   * Viewport shared by all drag events of one stroke; it is cleared after a kept stroke, on a row
   * click and on a display toggle, so the next drag builds one for the pane's current size.
   */
  Viewport strokeVp = null;

  /**
   * True from a press inside the right pane (with a segment list bound) until the matching
   * release; drags are ignored while it is false.
   */
  boolean is_drawing = false;

  /**
   * Both post to the configured report address: the first stores an uploaded segmentation set, the
   * second looks up the stored result for one SOPId.
   */
  private HttpPostMessenger _iPostCustomSeg  = new HttpPostMessenger(cfg.getReportAddress(), "/segmentAdd");
  private HttpPostMessenger _iPostCustomSeg2 = new HttpPostMessenger(cfg.getReportAddress(), "/segmentResult");

  /**
   * false shows only the right pane with a long side of 1280; true also fills the left pane and
   * uses 640 for both.
   */
  private boolean displayMode = false;

  /**
   * Builds a viewport the size of the pane's preferred width and height holding bi as a
   * DicomImage, taking the first data set of smo's series when there is one; segmentations and
   * text overlays map image coordinates to the pane through it.
   */
  public Viewport loadAttach2(StudyModel smo, BufferedImage bi, AnchorPane pane)
  {
    double        w  = pane.getPrefWidth();
    double        h  = pane.getPrefHeight();
    Viewport      vp = new Viewport(smo, w, h);
    DcmDataSet    ds = null;

    if(smo!=null && smo.getSis()!=null)
      ds = smo.getSis().get1stDs();
    vp.setDcmImg(new DicomImage(bi, ds, null), false);

    draw(true);
    return(vp);
  }

  /**
   * Rebuilds the right pane's overlays for the shown image from the current check boxes, without
   * replacing the image or custom segments; the check box handlers call it once per image index.
   */
  public void busResEndProc(int iIndex) { 
    Viewport vp2 = null;
    Integer beforeIdx = null;

    /**
     * display 'Image No.' in ListView
     */
    for(int i=0; i < imageLrMap.size(); i++)
    {
      int mapValue =  imageLrMap.get(i);//<imageIndex, imageLrMap(0:unuse 1:before 2:after)>
      if(mapValue==1)
        beforeIdx = i;
    }
    // Adds iIndex to the image list if it is not there yet, so a call can also create a row.
    List<String> listItems = ImageListView.getItems(); // ImageList
    String strKeyName = Integer.toString(iIndex);
    if (!listItems.contains(strKeyName))
      listItems.add(strKeyName);

    BufferedImage rightImage = null;

    // Detaches the automatic segmentations of every image first, so none stays on the pane when
    // the shown image or a check box changes.
    for(int i= 0; i<listImgModel.size(); i++) {
      BiRadsImageModel imgModel1 = listImgModel.get(i);
      List<BiRadsDataModel> dataModel = imgModel1.getListBiRadsDataModel();

      for(int j= 0; j<dataModel.size(); j++) {
        Segmentation seg = dataModel.get(j).getSegmentation();
        if(seg!=null)
          seg.detachGui();
      }
    }


    boolean diagnosisChk = diagnosisChkBtn.isSelected(); // chk
    boolean boundaryChk  = segmentBoundariesChkBtn.isSelected();
    boolean detailChk    = segmentDetailsChkBtn.isSelected();

    // Disabling happens after diagnosisChk was read, but the text below also needs a non-empty
    // diagnosis list, so no diagnosis text is shown either way.
    if(_listDiag.size()<=0) {
      diagnosisChkBtn.setSelected(false);
      diagnosisChkBtn.setDisable(true);
    }


    if(beforeIdx!=null) {
      rightImage   = imageViewMap.get(beforeIdx);
      vp2 = loadAttach2(null, rightImage, fxContApn2);

      SingleDiagInfoModel diagInfo2 = null;

      // With a non-empty diagnosis list the shown index must also be a valid index into it.
      if(_listDiag!=null && _listDiag.size()>0)
        diagInfo2 = _listDiag.get(beforeIdx);

      BiRadsImageModel imgModel2 = listImgModel.get(beforeIdx);

      for(BiRadsDataModel afterListDataModel : imgModel2.getListBiRadsDataModel()) {
        if(afterListDataModel.getSegmentation()!=null && boundaryChk)
          afterListDataModel.getSegmentation().attachGui2(fxContApn2, vp2, detailChk);
      }

      amNum2.setColor(Color.rgb(0, 255, 0, 0.7));
      amNum2.setTextSize(25);

      if(diagInfo2!=null) {
        AmText amDiag2 = diagInfo2.getAmDiagText();
        String diagText = amDiag2 != null && diagInfo2.getDiagDone() ? amDiag2.getText() : "";
        // The diagnosis text goes at image position (150, 55) and is empty until the diagnosis is
        // marked done.
        textOnImage(amResTx2, diagText, fxContApn2, vp2, _listDiag.size() > 0 && diagnosisChk, 150, 55);
      }
      // The image number (index plus one) sits near the lower right corner: for an 800x600 image
      // it goes to (744, 552) in image coordinates.
      textOnImage(amNum2  , String.format("%d", beforeIdx + 1), fxContApn2, vp2, true, rightImage.getWidth()*0.93, rightImage.getHeight()*0.92);
    }

    draw(true);
  }

  /**
   * Detaches first so that bDisplay false removes the text; when shown, x and y are image
   * coordinates that resetDest maps onto the pane through vp.
   */
  public void textOnImage(AmText at, String st, AnchorPane anchor, Viewport vp, boolean bDisplay, double x, double y) {
    at.detach();
    if(bDisplay) {
      at.setSorcData(st, x, y);
      at.reattach(anchor);
      at.resetDest(vp);
    }
  }

  /**
   * The argument is not read; the call only sets redrawProp to true.
   */
  public void draw(boolean imgUpdate) {
    redrawProp.set(true);
  }


  /**
   * Fully rebuilds both panes: detaches every image's segmentations, sizes the image views from
   * the shown image, places it, then attaches its automatic segments, custom segments, diagnosis
   * text and image number.
   */
  public void setViewerImage() {

    // Custom segments are detached here too, unlike in busResEndProc, because they are reattached
    // below for the new shown image.
    for(int i= 0; i<listImgModel.size(); i++) {
      BiRadsImageModel imgModel1 = listImgModel.get(i);
      List<BiRadsDataModel> dataModel = imgModel1.getListBiRadsDataModel();

      for(int j= 0; j<dataModel.size(); j++) {
        Segmentation seg = dataModel.get(j).getSegmentation();
        if(seg!=null)
          seg.detachGui();
      }

      for(int k= 0; k<imgModel1.getListCustomSeg().size(); k++)
      {

        Segmentation seg2 = imgModel1.getListCustomSeg().get(k);

        seg2.detachGui();

      }
    }


    // Cleared here and refilled below with one entry per custom segment of the shown image.
    customSegListView.getItems().clear();

    List<String> listItems = ImageListView.getItems(); // ImageList

    // Also makes sure the list has a row for every stored image.
    for(int i=0; i < imageViewMap.size(); i++)
    {
      String strKeyName = Integer.toString(i);
      if (!listItems.contains(strKeyName))
        listItems.add(strKeyName);

      if(imageViewMap.get(i)==null || (i > 0 && imageLrMap.get(i) != 1)) // the views take the shown image's size, not the last one's
        continue;

      double imgWidth = imageViewMap.get(i).getWidth();
      double imgHeight = imageViewMap.get(i).getHeight();

      // Keeps the aspect ratio with the long side at baseSize: an 800x600 image gets 1280x960, and
      // a 600x800 one gets a height rate above 1, so it becomes 960x1280 (480x640 in display
      // mode).
      double imgWidthRate = 1;
      double imgHeightRate = imgHeight/imgWidth;
      double baseSize = 1280;

      if(displayMode)
        baseSize = 640;

      if(imgHeightRate> 1)
      {
        imgHeightRate = 1;
        imgWidthRate = imgWidth/imgHeight;
      }

      // Outside display mode the left view gets fit size 0 and keeps no image.
      imgLeft.setFitWidth(displayMode ? baseSize*imgWidthRate: 0);
      imgLeft.setFitHeight(displayMode ? baseSize*imgHeightRate: 0);

      imgRight.setFitWidth(baseSize*imgWidthRate);
      imgRight.setFitHeight(baseSize*imgHeightRate);


      //기본 - 우측만 출력
      if(i==0) {
        // Index 0 is processed even when it is not the shown image, so this branch always empties
        // both panes before the shown image is placed.
        imgLeft.setImage(null);
        imgRight.setImage(null);

        fxContApn1.getChildren().setAll(imgLeft);
        fxContApn2.getChildren().setAll(imgRight);
      }


      if(imageLrMap.get(i) == 1)
      {
        if(displayMode) {
          Image imgDcm = SwingFXUtils.toFXImage(imageViewMap.get(i), null);

          // The pane's preferred size is set to the fitted size because loadAttach2 reads it as
          // the viewport size, which fixes how overlays scale.
          fxContApn1.setPrefWidth(imgLeft.getFitWidth());
          fxContApn1.setPrefHeight(imgLeft.getFitHeight());

          imgLeft.setImage(imgDcm);
          fxContApn1.getChildren().setAll(imgLeft);
        }

        Image imgDcm2 = SwingFXUtils.toFXImage(imageViewMap.get(i), null);


        fxContApn2.setPrefWidth(imgRight.getFitWidth());
        fxContApn2.setPrefHeight(imgRight.getFitHeight());

        imgRight.setImage(imgDcm2);
        fxContApn2.getChildren().setAll(imgRight);

      }
    }

    Viewport vp2 = null;

    Integer beforeIdx = null;

    // Takes the last index whose value is 1 as the shown image; null when none is marked.
    for(int i=0; i < imageLrMap.size(); i++)
    {
      int mapValue =  imageLrMap.get(i);//<imageIndex, imageLrMap(0:unuse 1:before 2:after)>
      if(mapValue==1)
        beforeIdx = i;
    }

    BufferedImage rightImage = null;

    boolean diagnosisChk = diagnosisChkBtn.isSelected(); // chk
    boolean boundaryChk  = segmentBoundariesChkBtn.isSelected();
    boolean detailChk    = segmentDetailsChkBtn.isSelected();

    // Same rule as in busResEndProc: without diagnoses the check box is unchecked and disabled.
    if(_listDiag.size()<=0) {
      diagnosisChkBtn.setSelected(false);
      diagnosisChkBtn.setDisable(true);

    }

    if(beforeIdx!=null) {

      if(imageViewMap.get(beforeIdx)!=null) {
        rightImage   = imageViewMap.get(beforeIdx);
        vp2 = loadAttach2(null, rightImage, fxContApn2);

        SingleDiagInfoModel diagInfo2 = null;

        if(_listDiag!=null && _listDiag.size()>0)
          diagInfo2 = _listDiag.get(beforeIdx);

        BiRadsImageModel imgModel2 = listImgModel.get(beforeIdx);

        for(BiRadsDataModel afterListDataModel : imgModel2.getListBiRadsDataModel() ) {
          if(afterListDataModel.getSegmentation()!=null && boundaryChk) {

            afterListDataModel.getSegmentation().attachGui2(fxContApn2, vp2, detailChk);
          }

        }

        // Rebinds customSegList so that new strokes and uploads act on the shown image's segments.
        customSegList = imgModel2.getListCustomSeg();

        if(customSegList != null) {

          for(Segmentation seg : customSegList)
          {
            seg.attachGui(fxContApn2, vp2);
            // Numbers entries by the list's current count, so they read "Custom Seg 1", "Custom
            // Seg 2", ... for this image.
            customSegListView.getItems().add("Custom Seg " + (customSegListView.getItems().size() + 1));
          }
        }


        amNum2.setColor(Color.rgb(0, 255, 0, 0.7));
        amNum2.setTextSize(25);

        if(diagInfo2!=null) {
          AmText amDiag2 = diagInfo2.getAmDiagText();
          String diagText = amDiag2 != null && diagInfo2.getDiagDone() ? amDiag2.getText() : "";
          textOnImage(amResTx2, diagText, fxContApn2, vp2, _listDiag.size() > 0 && diagnosisChk, 150, 55);
        }
        textOnImage(amNum2  , String.format("%d", beforeIdx + 1), fxContApn2, vp2, true, rightImage.getWidth()*0.93, rightImage.getHeight()*0.92);
      }
    }

    draw(true);
  }

  /**
   * Stores the image and its starting role: index 0 becomes the shown image (1), index 1 the next
   * one (2), all others 0; both window modes set the same roles.
   */
  public void setImageViewData(BufferedImage bufImg, int idx, String SOPId) {
    imageViewMap.put(idx, bufImg); // Mapping imageviewMap<Idx,BufferedImage

    if(windowMode == 1) { //Cell 선택시 이미지 출력모드

      if(idx == 0)
      {
        imageLrMap.put(idx, 1);
        tblModel.setImgView(new SimpleIntegerProperty(1));
        tblModel.setLrIdx(new SimpleIntegerProperty(1));
      } else if (idx == 1)
      {
        imageLrMap.put(idx, 2);
        tblModel.setImgView(new SimpleIntegerProperty(2));
        tblModel.setLrIdx(new SimpleIntegerProperty(2));
      } else
      {
        imageLrMap.put(idx, 0);
        tblModel.setImgView(new SimpleIntegerProperty(0));
        tblModel.setLrIdx(new SimpleIntegerProperty(0));
      }

    } else if(windowMode == 2) { //기존 좌우 두장 이미지 출력 모드

      if(idx == 0) // 첫번째 이미지 (Before)
      {
        imageLrMap.put(idx, 1);
        tblModel.setImgView(new SimpleIntegerProperty(1));
        tblModel.setLrIdx(new SimpleIntegerProperty(1));
      } else if (idx == 1) // 두번째 이미지 (After)
      {
        imageLrMap.put(idx, 2);
        tblModel.setImgView(new SimpleIntegerProperty(2));
        tblModel.setLrIdx(new SimpleIntegerProperty(2));
      } else
      {
        imageLrMap.put(idx, 0);
        tblModel.setImgView(new SimpleIntegerProperty(0));
        tblModel.setLrIdx(new SimpleIntegerProperty(0));
      }

      // tblModel is one shared instance, so each call overwrites these values and it ends up
      // holding the last image passed in.
      tblModel.setImage(bufImg);
      tblModel.setBtnId(new SimpleStringProperty(Integer.toString(idx)));
    }
  }

  /**
   * Makes index the shown image and, when it is not the last, index+1 the next one. With 5 images,
   * index 2 gives roles {0,0,1,2,0} and index 4 gives {0,0,0,0,1}. The matching rows get the
   * "viewCell" id.
   */
  public void changeImageView2(int index)
  {
    // Resets every role to 0 and every row's id before setting the new ones.
    for(int i=0; i < imageLrMap.size(); i++)
    {
      imageLrMap.put(i, 0);

      // Labels of rows not rendered yet are null; the exception is caught so the reset goes on to
      // the remaining rows.
      try {
        imageIdxLabel[i].setId("");
        breastUsPositionLabel[i].setId("");
        breastUsSizeLabel[i].setId("");
        breastUsScoreLabel[i].setId("");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    if(index < imageLrMap.size()-1)
    {
      for(int i = index; i< index + 2; i++)
      {
        if(i==index)
        {
          imageLrMap.put(i, 1);

          // The clicked row has been rendered, so its labels exist.
          imageIdxLabel[i].setId("viewCell");
          breastUsPositionLabel[i].setId("viewCell");
          breastUsSizeLabel[i].setId("viewCell");
          breastUsScoreLabel[i].setId("viewCell");
        }else {
          imageLrMap.put(i, 2);

          if(imageIdxLabel[i] == null) continue; // row never drawn: its cell takes the mark when drawn
          imageIdxLabel[i].setId("viewCell");
          breastUsPositionLabel[i].setId("viewCell");
          breastUsSizeLabel[i].setId("viewCell");
          breastUsScoreLabel[i].setId("viewCell");
        }
      }
    } else {
      imageLrMap.put(index, 1);
      imageIdxLabel[index].setId("viewCell");
      breastUsPositionLabel[index].setId("viewCell");
      breastUsSizeLabel[index].setId("viewCell");
      breastUsScoreLabel[index].setId("viewCell");

    }

    // Redraws the panes from the new roles.
    setViewerImage();
  }

  /**
   * Installs press, drag and release handlers on the whole report pane that turn a drag inside the
   * right image pane into a new custom segment, plus a filter that swallows scrolling.
   */
  private void setCustomSegDrawHandlers()
  {

    smartReportPane.setOnMousePressed(event -> {

      // start a new custom segment when pressed inside the right image pane
      sceneX = event.getSceneX();
      sceneY = event.getSceneY();

      // Right pane bounds in scene coordinates; a press outside them starts no segment, while
      // later drags are clamped to the image instead.
      Bounds boundsInScreen = fxContApn2.localToScene(fxContApn2.getBoundsInLocal());

      if (sceneX < boundsInScreen.getMinX() || sceneX > boundsInScreen.getMaxX() ) {
        return;
      }

      if (sceneY < boundsInScreen.getMinY() || sceneY >  boundsInScreen.getMaxY() ) {
        return;
      }

      // Each accepted press appends an empty segmentation to the shown image's list, which becomes
      // the stroke that drags extend.
      if(customSegList != null) {
        customSegList.add(new Segmentation());

        is_drawing = true;
      }

    });

    smartReportPane.setOnMouseDragged(event -> {

      if(!is_drawing)
        return;

      Segmentation strokeSeg = null;

      if(customSegList != null) {

        // The stroke in progress is always the last segment in the list.
        strokeSeg = customSegList.get(customSegList.size() - 1);

      }

      sceneX = event.getSceneX();
      sceneY = event.getSceneY();

      if(strokeSeg == null)
        return;

      Integer beforeIdx = null; 
      for(int i=0; i < imageLrMap.size(); i++)
      {
        int mapValue =  imageLrMap.get(i);//<imageIndex, imageLrMap(0:unuse 1:before 2:after)>
        if(mapValue==1) // 선택한 이미지
        {
          beforeIdx = i;
        }
      }

      log.trace("beforeIdx: " + beforeIdx);
      BufferedImage rightImage = null;

      // The viewport is built once per stroke from the right pane's current size and reused until
      // it is cleared.
      if(strokeVp == null && beforeIdx != null)
      {
        rightImage   = imageViewMap.get(beforeIdx);

        if(rightImage != null)
          strokeVp = loadAttach2(null, rightImage, fxContApn2);
      }

      if(strokeVp != null)
      {

        // Scale from image pixels to pane pixels; dividing the pointer's offset by it gives image
        // coordinates. For an 800-pixel-wide image shown 1280 wide the ratio is 1.6, so a pointer
        // 320 pixels right of the pane's left edge gives x = 200.
        double ratio_W = strokeVp.getDstW()/ strokeVp.getOrgW() ;
        double ratio_H = strokeVp.getDstH()/ strokeVp.getOrgH();

        Bounds boundsInScreen = fxContApn2.localToScene(fxContApn2.getBoundsInLocal());

        List<Pt> pt  = strokeSeg.getVtx();

        double pt_x = (sceneX - boundsInScreen.getMinX() )/ ratio_W;
        double pt_y = (sceneY - boundsInScreen.getMinY() )/ ratio_H;

        // Points are clamped to [0, orgW] and [0, orgH], so dragging past the image records its
        // edge.
        if(pt_x < 0)
          pt_x = 0;

        if(pt_y < 0)
          pt_y = 0;

        if( pt_x > strokeVp.getOrgW())
          pt_x = strokeVp.getOrgW();

        if( pt_y > strokeVp.getOrgH())
          pt_y = strokeVp.getOrgH();

        pt.add(new Pt(pt_x, pt_y));

        // The stroke is drawn as a polyline while it grows and is reattached on every drag so that
        // the new point shows.
        strokeSeg.usePolyline(true);
        strokeSeg.setType("Custom");
        strokeSeg.setVtx(pt);

        strokeSeg.setPt2(1, 1);

        strokeSeg.attachGui(fxContApn2, strokeVp);

      }

    });


    smartReportPane.setOnMouseReleased(event -> {

      Segmentation strokeSeg = null;

      if(customSegList != null && is_drawing) {
        is_drawing = false;

        // A release with no stroke points or a short stroke removes the segment from both the pane
        // and the list, leaving strokeVp in place.
        if(customSegList.size() > 0) {
          strokeSeg = customSegList.get(customSegList.size() - 1);

          // segments with fewer than 10 points are discarded
          if(strokeSeg.getVtx().size() < 10)
          {
            strokeSeg.detachGui();

            customSegList.remove(customSegList.size() - 1);

          }
          else
          {
            // A kept stroke is redrawn with polyline mode off, gets its list entry, and strokeVp
            // is cleared for the next stroke.
            strokeSeg.detachGui();
            strokeSeg.usePolyline(false);
            strokeSeg.attachGui(fxContApn2, strokeVp);
            customSegListView.getItems().add("Custom Seg " + (customSegListView.getItems().size() + 1));

            strokeVp = null;
          }
        }
      }
    });

    // swallow all scroll events on the pane
    smartReportPane.addEventFilter(InputEvent.ANY, event -> {

      // Matches any event type whose name contains "SCROLL"; as a filter it runs while the event
      // is captured, so no child of the pane receives scrolling.
      if (event.getEventType().toString().indexOf("SCROLL") >= 0)
        event.consume();
    });
  }

  /**
   * All three branches call busResEndProc(i), so the handler makes one call per image index
   * whatever its role.
   */
  public void diagnosisChkBtn_handler(ActionEvent event) {
    Object source = event.getSource();

    if (source instanceof CheckBox) {
      for(int i=0; i < imageLrMap.size(); i++)
      {
        if( imageLrMap.get(i) == 1)
        {
          busResEndProc(i);
        } else if( imageLrMap.get(i) == 2)
        {
          busResEndProc(i);
        } else
          busResEndProc(i);
      }
    }
  }

  /**
   * Same per-index loop as the diagnosis handler; the redraw reads the boundary box's new state.
   */
  public void segmentBoundariesChkBtn_handler(ActionEvent event) {
    Object source = event.getSource();

    if (source instanceof CheckBox) {
      for(int i=0; i < imageLrMap.size(); i++)
      {
        if( imageLrMap.get(i) == 1) {
          busResEndProc(i);
        } else if( imageLrMap.get(i) == 2) {
          busResEndProc(i);
        } else
          busResEndProc(i);
      }
    }
  }

  /**
   * Same per-index loop; the detail state is passed to attachGui2 for each automatic segmentation.
   */
  public void segmentDetailsChkBtn_handler(ActionEvent event) {
    Object source = event.getSource();

    if (source instanceof CheckBox) {

      for(int i=0; i < imageLrMap.size(); i++) {

        if( imageLrMap.get(i) == 1) {
          busResEndProc(i);
        } else if( imageLrMap.get(i) == 2) {
          busResEndProc(i);
        } else
          busResEndProc(i);
      }
    }
  }

  public void autoReportShortCutKeys(KeyEvent event) {
  }

  /**
   * Called from initialize, so the mouse handlers exist before any image is shown.
   */
  public void defaultSetting() {

    setCustomSegDrawHandlers();

    diagnosisChkBtn.setSelected(diagnosisChkBtnValue);
    segmentBoundariesChkBtn.setSelected(segmentBoundariesChkBtnValue);
    segmentDetailsChkBtn.setSelected(segmentDetailsChkBtnValue);
  }

  /**
   * Posts {skip: 0, limit: 1, SOPId} to the result endpoint and returns the parsed object; callers
   * read "serialNumber" and "tag" from it, and the tag readers fall back to an empty tag on any
   * exception.
   */
  public JsonObject Load_json_info(String SOPId){
    JsonObject 		send = new JsonObject();
    JsonObject 		ret_json;
    send.addProperty("skip", 0);
    send.addProperty("limit", 1);
    send.addProperty("SOPId", SOPId);

    ret_json = JsonUtil.jse2json_array_or_object(_iPostCustomSeg2.requestPost(send));

    log.trace("findResult: " + ret_json);

    return ret_json;

  }

  /**
   * Rows can only render after items exist, and items are added after convertDataModel3 has sized
   * the label arrays.
   */
  @Override
  public void initialize(URL location, ResourceBundle resources) {

    defaultSetting();// Event 및 초기 설정

    if(windowMode == 1) { // Window One Mode
      ImageListView.setPrefWidth(190);

    } else if(windowMode == 2) { // Window Two Mode
      // In mode 2 the list is 150 wide.
      ImageListView.setPrefWidth(150);
    }

    // Each rendered row builds new labels for its image index and stores them in the shared
    // arrays, so changeImageView2 restyles the labels currently on screen.
    ImageListView.setCellFactory(listView -> {
      ListCell<String> cell = new ListCell<String>() {
        @Override
        public void updateItem(String name, boolean empty) {
          super.updateItem(name, empty);
          if (empty)
          {
            // custum cell design 사용시 empty Cell 부분에 더미데이터(이름만)가 있기때문에 빈공간에 빈HBox를 넣어 더미데이터 지워줌
            HBox    hbox = new HBox();
            this.setGraphic(hbox);
          } else {
            // The item string is the image index, as added by setViewerImage and busResEndProc.
            int index = Integer.parseInt(name);
            imageIdxLabel[index]  = new Label(Integer.toString(index + 1));

            try {
              // A missing list entry throws IndexOutOfBoundsException, which is caught and turned
              // into an empty label.
              breastUsPositionLabel[index]  = new Label(breastUsPositionList.get(index));
            } catch (Exception ex) {
              breastUsPositionLabel[index]  = new Label("");
            }
            try {
              breastUsSizeLabel[index]  = new Label(breastUsSizeList.get(index));
            } catch (Exception ex) {
              breastUsSizeLabel[index]  = new Label("");
            }

            try {
              breastUsScoreLabel[index]  = new Label(breastUsScoreList.get(index));
            } catch (Exception ex) {
              breastUsScoreLabel[index]  = new Label("");
            }


            if(windowMode == 1) {

            } else if(windowMode == 2) {
              // -1 when no row is selected.
              Integer selectedIdx = ImageListView.getSelectionModel().getSelectedIndex();
              String strStyle = "";

              imageIdxLabel[index].setTextFill(Color.BLACK);
              breastUsSizeLabel[index].setTextFill(Color.BLACK);
              breastUsPositionLabel[index].setTextFill(Color.BLACK);
              breastUsScoreLabel[index].setTextFill(Color.BLACK);

              // Layout: image number on the left, then size, position and score stacked in a
              // column.
              VBox vbox = new VBox(breastUsSizeLabel[index], breastUsPositionLabel[index], breastUsScoreLabel[index]);
              HBox hbox = new HBox(imageIdxLabel[index], vbox);

              hbox.setSpacing(10);   // gap
              hbox.setAlignment(Pos.CENTER_LEFT);  // 왼쪽 가운데 정렬
              hbox.setMaxHeight(index);
              this.setGraphic(hbox);

              // List 커서이동
              if( selectedIdx != -1)
              {

                // Re-marks the selected row on every render, since rerendered rows get fresh
                // labels with no id.
                imageIdxLabel[selectedIdx].setId("viewCell");
                breastUsPositionLabel[selectedIdx].setId("viewCell");
                breastUsSizeLabel[selectedIdx].setId("viewCell");
                breastUsScoreLabel[selectedIdx].setId("viewCell");
                this.setId(name);

                // Mirrors changeImageView2: the clicked cell and the one after it are highlighted
                // unless it is the last or not drawn yet.
                if(selectedIdx < ImageListView.getItems().size()-1 && imageIdxLabel[selectedIdx+1] != null) {

                  imageIdxLabel[selectedIdx+1].setId("viewCell");
                  breastUsPositionLabel[selectedIdx+1].setId("viewCell");
                  breastUsSizeLabel[selectedIdx+1].setId("viewCell");
                  breastUsScoreLabel[selectedIdx+1].setId("viewCell");
                }
              }


              Color colorText = Color.BLACK;

              // Scrolling to the last row while rows render brings every row on screen at least
              // once, so all label entries get created.
              if(!isOnlyInitialCellColorSetting) {
                ImageListView.scrollTo(ImageListView.getItems().size()-1);
              }

              // Background by category: C5 red, C4 and C4A orange, C4C and C4B fixed hex colours,
              // C3 green, C2 yellow; any other value gets blue text instead.
              BiRadsImageModel imgModel = listImgModel.get(index);
              BiRadsDataModel.Category category = imgModel.getCategory();

              // An empty category string is replaced by "0", which matches no category, so the row
              // gets the blue text style.
              String strCategory = "0";

              if(category.toString().length() > 0){
                strCategory = category.toString();
              }

              if(BiRadsDataModel.Category.C5.toString().equals(strCategory)) {
                strStyle = "-fx-control-inner-background: derive(red, 10%);";
              } else if(BiRadsDataModel.Category.C4.toString().equals(strCategory)){
                strStyle = "-fx-control-inner-background: derive(orange, 10%);";
              }
              else if(BiRadsDataModel.Category.C4C.toString().equals(strCategory)){
                strStyle = "-fx-control-inner-background: derive(#A52A2A, 10%);";
              }
              else if(BiRadsDataModel.Category.C4B.toString().equals(strCategory)){
                strStyle = "-fx-control-inner-background: derive(#D2691E, 10%);";
              }
              else if(BiRadsDataModel.Category.C4A.toString().equals(strCategory)){
                strStyle = "-fx-control-inner-background: derive(orange, 10%);";
              }
              else if(BiRadsDataModel.Category.C3.toString().equals(strCategory)) {
                strStyle = "-fx-control-inner-background: derive(green, 10%);";
              } else if(BiRadsDataModel.Category.C2.toString().equals(strCategory)) {
                strStyle = "-fx-control-inner-background: derive(yellow, 10%);";
              } else
                strStyle = "-fx-text-fill: blue;";

              this.setStyle(strStyle);
              this.setTextFill(colorText);

              // Rendering the last row ends the initial scrolling.
              if(index == listImgModel.size()-1)
                isOnlyInitialCellColorSetting = true;
            }
          }
        }
      };

      cell.setOnMouseClicked(e -> {
        // A click below the rows with none selected gives -1: nothing to show.
        listIdx =ImageListView.getSelectionModel().getSelectedIndex(); // List Cell에서 클릭한 Index값
        if(listIdx < 0) return;
        // Cleared so the next stroke builds its viewport for the newly shown image.
        strokeVp = null;

        // Any failure while switching images or loading the tag is logged and leaves the text
        // field as it was.
        try{
          changeImageView2(listIdx);

          BiRadsImageModel imgModel1 = listImgModel.get(listIdx);

          String SOPId = imgModel1.getStrSopInstUid();
          JsonObject result = Load_json_info(SOPId);

          String tag = "";

          try {
            tag = result.get("tag").getAsString();
          } catch (Exception ex) {
            tag = "";
          }

          textField1.setText(tag);

        } catch (Exception ex)
        {
          log.error("changeImageView2 err", ex);
        }

      });
      return cell;
    });
  }


  /**
   * Pairs an image with its SOPId string.
   */
  public class BufferedImageAndSopId {
    private BufferedImage bi = null;
    private String SOPId = null;

    public void setBi(BufferedImage bi) {
      this.bi = bi;
    }

    public BufferedImage getBi() {
      return bi;
    }

    public void setSOPId(String si) {
      this.SOPId = si;
    }

    public String getSOPId() {
      return SOPId;
    }
  }


  /**
   * Convert a Data Model (List<BiRadsImageModel>) to visual data.
   */
  public void convertDataModel3() {
    // Requires setSmtDataModel to have supplied a non-empty image list; the first image is read
    // unconditionally on the FX thread.
    data.clear();

    // Label arrays are sized here, one entry per image, before any row can render.
    imageIdxLabel = new Label[listImgModel.size()];
    breastUsPositionLabel = new Label[listImgModel.size()];
    breastUsSizeLabel = new Label[listImgModel.size()];
    breastUsScoreLabel = new Label[listImgModel.size()];



    new Config();

    for (int i = 0; i < listImgModel.size(); i++) {
      BiRadsImageModel imgModel = listImgModel.get(i);

      BufferedImage bufImg = imgModel.getImg();
      // report data 받아오기

      String SOPId =   imgModel.getStrSopInstUid();

      // One blocking request per image, made in order on the calling thread.
      JsonObject result = Load_json_info(SOPId); // 진단레포트 데이터 가져오기, API명-> segmentResult

      String serialNum = result.get("serialNumber").getAsString();

      // Appended without clearing the list, so the index of each serial number matches its image
      // only on the first call.
      breastUsPositionList.add(serialNum); //  - 포지션 값임.

      BufferedImageAndSopId	bs = new BufferedImageAndSopId();

      bs.setBi(bufImg);
      bs.setSOPId(SOPId);
      setImageViewData(bufImg,i, SOPId);
    }

    // Panel and list updates are queued onto the FX thread: the first image is shown, the list
    // scrolled to the top and that image's tag fetched again.
    Platform.runLater(()->{
      setViewerImage();
      ImageListView.scrollTo(0);

      BiRadsImageModel imgModel1 = listImgModel.get(0);

      String SOPId = imgModel1.getStrSopInstUid();
      JsonObject result = Load_json_info(SOPId);

      String tag = "";

      try {
        tag = result.get("tag").getAsString();
      } catch (Exception ex) {
        tag = "";
      }

      textField1.setText(tag);
    });
  }

  /**
   * Must be called before convertDataModel3 and before any handler reads the image or diagnosis
   * lists.
   */
  public void setSmtDataModel(SmartReportDataModel model) {
    this.smtDataModel = model;
    this.listImgModel = this.smtDataModel.getListImgModel();
    this._listDiag    = this.smtDataModel.getListDiag();
  }

  /**
   * Uploads the shown image with its automatic and custom segments; customSegList must already be
   * bound by setViewerImage.
   */
  public void upload_custom_seg_handler()
  {

    String user_id = "";

    boolean upload_cancel = false;

    // ask for confirmation
    if (customSegList.size() == 0) {

      // Shown only when the shown image has no custom segments.
      Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "No segments added.\nDo you want to upload only automatically generated segments?");

      if (EtcUtil.getOwner() != null)
      {
        alert.initOwner(EtcUtil.getOwner());
      }

      alert.setResizable(true);
      alert.setTitle("Check for upload");

      Optional<ButtonType> result = alert.showAndWait();

      if (result.get() == ButtonType.OK)
      {
        // Confirming adds a placeholder custom segment with the single vertex (0, 0) to the shown
        // image's list, so the upload carries one custom entry and the placeholder stays in the
        // model.
        Segmentation seg = new Segmentation();

        List<Pt> vtx = new ArrayList<Pt>();
        vtx.add(new Pt(0,0));

        seg.setVtx(vtx);

        customSegList.add(seg);

      } else if (result.get() == ButtonType.CANCEL) {
        upload_cancel = true;
      } else {
        // ... user closed the dialog
        upload_cancel = true;
      }
    }

    if(upload_cancel)
      return;

    // Without a user model the upload is sent with an empty user id.
    if(smtDataModel != null && smtDataModel.getUserModel() != null)
    {
      user_id = smtDataModel.getUserModel().getId();
    }


    BufferedImage bi;

    int beforeIdx = -1;

    for(int i=0; i < imageLrMap.size(); i++)
    {
      int mapValue =  imageLrMap.get(i);//<imageIndex, imageLrMap(0:unuse 1:before 2:after)>
      if(mapValue==1) // 선택한 이미지
      {
        beforeIdx = i;
      }
    }

    // Nothing is uploaded when no image is marked as shown.
    if(beforeIdx == -1)
      return;

    // The model's image is uploaded, not the cropped copy used for saving.
    bi = listImgModel.get(beforeIdx).getImg();

    uploadCustomSegmentation(bi, user_id, beforeIdx);

    return;

  }

  /**
   * Removes the newest custom segment from the pane, the list view and the model.
   */
  public void remove_custom_seg_handler()
  {

    if(customSegList.size() > 0) {
      customSegList.get(customSegList.size() - 1).detachGui();
      // With three segments and three entries, entry 2 is removed and then segment 2; a shorter
      // view is left untouched.
      if(customSegList.size() <= customSegListView.getItems().size())
        customSegListView.getItems().remove(customSegList.size() - 1);

      customSegList.remove(customSegList.size() - 1);

    }
  }

  /**
   * Encodes img in formatName and returns the Base64 text. Closing the wrapping stream in
   * try-with-resources writes the final padding before os is read. Base64 output is ASCII, so
   * decoding it as ISO-8859-1 is exact. An IOException is rethrown unchecked.
   */
  private static String imgToBase64String(final BufferedImage img, final String formatName) {

    final ByteArrayOutputStream os = new ByteArrayOutputStream();

    try {
      try (OutputStream b64 = Base64.getEncoder().wrap(os)) { ImageIO.write(img, formatName, b64); }

      return os.toString(StandardCharsets.ISO_8859_1.name());

    } catch (final IOException ioe) {
      throw new UncheckedIOException(ioe);
    }
  }


  /**
   * Builds the upload body for image index, holding two ROIs, vertex lists of automatic and custom
   * segments, patient and file fields, and a study time and creation time.
   */
  private JsonObject makeCustomSegInfo(String user_id, int index)
  {
    BiRadsImageModel imgModel1;
    JsonObject jsonCustomSegInfo = new JsonObject();

    imgModel1 = listImgModel.get(index);

    log.trace("Image model1 index: " + index);

    DrawerModel drawerModel = imgModel1.getDrawerModel();
    Rc rc;

    // Each ROI is "x,y,w,h" with fractions truncated, e.g. a rectangle (10.7, 20.2, 300, 200)
    // gives "10,20,300,200"; a missing first or second crop rectangle gives "".
    if(drawerModel.getCropRcList().size() > 0)
    {
      rc = drawerModel.getCropRcList().get(0);
      jsonCustomSegInfo.addProperty("roi1", String.format("%d,%d,%d,%d",(int) rc.x, (int) rc.y, (int) rc.w, (int)rc.h));
    } else
      jsonCustomSegInfo.addProperty("roi1", "");

    if(drawerModel.getCropRcList().size() > 1)
    {
      rc = drawerModel.getCropRcList().get(1);
      jsonCustomSegInfo.addProperty("roi2", String.format("%d,%d,%d,%d",(int) rc.x, (int) rc.y, (int) rc.w, (int)rc.h));
    } else
      jsonCustomSegInfo.addProperty("roi2", "");

    // Rebinds customSegList to this image's segments, which are the ones sent.
    customSegList = imgModel1.getListCustomSeg();

    String SopId = imgModel1.getStrSopInstUid();
    String tag = drawerModel.getTag();
    String manufacturer = drawerModel.getManufacturer();

    JsonArray autoSegArr = new JsonArray();
    JsonArray customSegArr = new JsonArray();

    String filePath = drawerModel.getFilePath();
    String fileName = drawerModel.getFileName();

    List<BiRadsDataModel> dm_list = imgModel1.getListBiRadsDataModel();

    if(dm_list!=null){

      for(BiRadsDataModel dm : dm_list)
      {

        // Each segmentation becomes {"x": [...], "y": [...]}, parallel integer arrays with vertex
        // k at position k in both.
        JsonObject vtx_list = new JsonObject();
        JsonArray vtx_x_list  = new JsonArray();
        JsonArray vtx_y_list  = new JsonArray();

        for(int l = 0; l < dm.getSegmentation().getVtx().size(); l++)
        {
          vtx_x_list.add((int)dm.getSegmentation().getVtx().get(l).x);
          vtx_y_list.add((int)dm.getSegmentation().getVtx().get(l).y);
        }

        vtx_list.add("x", vtx_x_list);
        vtx_list.add("y", vtx_y_list);

        autoSegArr.add(vtx_list);
      }

    }


    // The custom segments use the same parallel-array layout as the automatic ones.
    for(Segmentation seg : customSegList)
    {
      JsonObject vtx_list = new JsonObject();
      JsonArray vtx_x_list  = new JsonArray();
      JsonArray vtx_y_list  = new JsonArray();
      for(int l = 0; l < seg.getVtx().size(); l++)
      {
        vtx_x_list.add((int)seg.getVtx().get(l).x);
        vtx_y_list.add((int)seg.getVtx().get(l).y);
      }

      vtx_list.add("x", vtx_x_list);
      vtx_list.add("y", vtx_y_list);

      customSegArr.add(vtx_list);
    }

    jsonCustomSegInfo.add("auto_seg_list", autoSegArr);
    jsonCustomSegInfo.add("custom_seg_list", customSegArr);

    jsonCustomSegInfo.addProperty("user_id", user_id);
    jsonCustomSegInfo.addProperty("SOPId", SopId);
    jsonCustomSegInfo.addProperty("patient_id", drawerModel.getPatientId());
    jsonCustomSegInfo.addProperty("patient_name", drawerModel.getPatientName());
    jsonCustomSegInfo.addProperty("age", drawerModel.getPatientAge());

    // Stays "Empty" when there is no data model; a drawer time with dashes and a length other than
    // 16 is sent unchanged.
    String convertedStudyDate = "Empty";

    if(smtDataModel != null)
    {
      convertedStudyDate = drawerModel.getDicomTime();

      // yyyyMMdd -> yyyy-MM-dd 00:00:00, yyyy-MM-dd HH:mm -> yyyy-MM-dd HH:mm:00
      if(convertedStudyDate.length() >= 8 && convertedStudyDate.indexOf("-") < 0)
      {
        // e.g. "20210315" becomes "2021-03-15 00:00:00"; a shorter value (no study date) is sent as is.
        convertedStudyDate = convertedStudyDate.substring(0,4) + "-" + convertedStudyDate.substring(4,6) + "-" + convertedStudyDate.substring(6,8) + " " + "00:00:00";

      }
      else if(convertedStudyDate.length() == 16) {
        // A 16-character value such as "2021-03-15 09:30" gains seconds, becoming "2021-03-15
        // 09:30:00".
        convertedStudyDate = convertedStudyDate + ":00";
      }
    }

    jsonCustomSegInfo.addProperty("dicom_time", convertedStudyDate);

    // Creation time in the default time zone, in the same layout as dicom_time.
    Date                now  = new Date();
    SimpleDateFormat    sdf  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    jsonCustomSegInfo.addProperty("create_time", sdf.format(now));
    jsonCustomSegInfo.addProperty("userConfirmFlag", true);
    jsonCustomSegInfo.addProperty("tag", tag);
    jsonCustomSegInfo.addProperty("manufacturer", manufacturer);
    jsonCustomSegInfo.addProperty("file_path", filePath);
    jsonCustomSegInfo.addProperty("file_name", fileName);

    return jsonCustomSegInfo;

  }

  /**
   * Adds the image as Base64 PNG to the request, posts it, reports the outcome in a dialog and, on
   * success, refreshes the custom segment list window.
   */
  private void uploadCustomSegmentation(BufferedImage bi, String user_id, int index) {

    JsonObject jsoRequest = makeCustomSegInfo(user_id, index);
    jsoRequest.addProperty("image", imgToBase64String(bi, "png"));

    // With the check box selected, the text field's tag replaces the drawer model's tag in the
    // request.
    if(checkBox1.isSelected())
    {
      String tag = textField1.getText();
      jsoRequest.remove("tag");
      jsoRequest.addProperty("tag", tag);
    }

    JsonObject strResponse = null;

    JsonElement uploadResult = _iPostCustomSeg.requestPost(jsoRequest);

    strResponse = JsonUtil.jse2json_array_or_object(uploadResult);

    // A response that does not parse to a JSON object counts as a failed upload.
    if (strResponse == null) {
      Alert alert = new Alert(Alert.AlertType.WARNING);

      if (EtcUtil.getOwner() != null) {
        alert.initOwner(EtcUtil.getOwner());
      }

      alert.setResizable(true);
      alert.setContentText("Upload Error");
      alert.showAndWait();

    } else {

      // The success dialog blocks until closed, and the list refresh follows it.
      Alert alert = new Alert(Alert.AlertType.INFORMATION);

      if (EtcUtil.getOwner() != null)
      {
        alert.initOwner(EtcUtil.getOwner());
      }

      alert.setResizable(true);
      alert.setContentText("Upload Success");

      alert.showAndWait();



      // The list is refreshed with the field's text even when that text was not sent as the tag.
      String sopid = jsoRequest.get("SOPId").getAsString();
      String tag =  textField1.getText();


      // customSegListCtr must be set through setController before an upload succeeds.
      customSegListCtr.refreshTable(sopid, tag);
    }


  }

  /**
   * Switches between right-only and side-by-side display and rebuilds the panes.
   */
  public void toggle_display_button_handler(){

    if(displayMode)
      displayMode = false;
    else
      displayMode = true;

    // The pane size changes with the mode, so a kept viewport would map strokes at the old scale.
    strokeVp = null;
    setViewerImage();

  }

  /**
   * Must be set through setController before an upload succeeds.
   */
  private CustomSegmentListController customSegListCtr = null;

  /**
   * Stage to show when switching scenes; when it is never set, the data model's back stage is
   * used.
   */
  public void setParent(Stage stg)
  {
    this.stage = stg;
  }

  public void setController(CustomSegmentListController ctr) {this.customSegListCtr = ctr;}

  /**
   * Hides the report window and shows the target stage; any failure is printed and leaves both
   * windows as they were at that point.
   */
  public void switch_scene_button_handler()
  {

    try {
      if (stage == null) stage = smtDataModel.getBackStage(); // opened by the drawer, which keeps its title
      else stage.setTitle("Custom Segment List");


      Stage stage_before = (Stage) smartReportPane.getScene().getWindow();

      stage_before.hide();

      stage.show();

    } catch (Exception e) {
      e.printStackTrace();
    }

    return;
  }

  /**
   * Saves the shown image as a side-by-side PNG: the cropped image alone on the left, and the same
   * image with its automatic and custom segments on the right.
   */
  public void save_file_button_handler()
  {
    BufferedImage bi;
    int beforeIdx = -1;

    for(int i=0; i < imageLrMap.size(); i++)
    {
      int mapValue =  imageLrMap.get(i);//<imageIndex, imageLrMap(0:unuse 1:before 2:after)>
      if(mapValue==1) // 선택한 이미지
      {
        beforeIdx = i;
      }
    }

    if(beforeIdx < 0)
      return;

    // Keeps only the first crop rectangle of the shown image's diagnosis entry, or the whole image
    // when there is none.
    bi = CropAndCopy(imageViewMap.get(beforeIdx), beforeIdx);

    int width = bi.getWidth();
    int height = bi.getHeight();

    Image imgDcm = SwingFXUtils.toFXImage(bi, null);

    ImageView ivw_org = new ImageView();

    ImageView ivw = new ImageView();

    AnchorPane    pane_l  = new AnchorPane();
    AnchorPane    pane_r  = new AnchorPane();
    HBox    hbox = new HBox();

    ivw_org.setFitWidth(width);
    ivw_org.setFitHeight(height);


    ivw.setFitWidth(width);
    ivw.setFitHeight(height);


    pane_l.setPrefWidth(width);
    pane_l.setPrefHeight(height);

    pane_r.setPrefWidth(width);
    pane_r.setPrefHeight(height);


    // Each view gets its own FX image built from the same pixels.
    ivw_org.setImage(imgDcm);
    Image imgDcm2 = SwingFXUtils.toFXImage(bi, null);
    ivw.setImage(imgDcm2);

    pane_l.getChildren().setAll(ivw_org);
    pane_r.getChildren().setAll(ivw);

    hbox.getChildren().setAll(pane_l, pane_r);

    // pane_r's preferred size equals the image size, so the viewport draws segments at the image's
    // own scale.
    Viewport vp2 = loadAttach2(null, bi, pane_r);

    BiRadsImageModel imgModel2 = listImgModel.get(beforeIdx);

    // Segments are built from the model's ones with the Segmentation(Segmentation) constructor and
    // attached to the offscreen pane.
    for(BiRadsDataModel afterListDataModel : imgModel2.getListBiRadsDataModel() )
    {
      if(afterListDataModel.getSegmentation()!=null)
      {
        Segmentation seg = new Segmentation(afterListDataModel.getSegmentation());
        seg.attachGui(pane_r, vp2);
      }
    }

    // Custom segments are given the "Custom" type before being drawn.
    for(Segmentation cus_seg : imgModel2.getListCustomSeg())
    {
      Segmentation seg = new Segmentation(cus_seg);
      seg.setType("Custom");
      seg.attachGui(pane_r, vp2);
    }
    // The HBox belongs to no scene, so it is captured through a node snapshot rather than from the
    // window.
    saveReportImage(hbox, beforeIdx);
  }

  // writes the side-by-side image to "saved images/<serial number, else image number>.png", as the list's save does
  private void saveReportImage(HBox hbox, int idx) {
    // Characters other than letters, digits, underscore, dot and dash become "_", so a serial "A
    // 12/3" is written as "A_12_3.png".
    String serial = idx < breastUsPositionList.size() ? breastUsPositionList.get(idx).replaceAll("[^\\w.-]", "_") : "";
    // Without a serial number the file is named by image number, e.g. index 2 becomes
    // "image3.png"; the folder is relative to the working directory.
    File file = new File("saved images", (serial.isEmpty() ? "image" + (idx + 1) : serial) + ".png");
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    try {
      // The folder is created before writing; a write failure is logged and turns the message into
      // a warning, and the dialog is shown in both cases.
      file.getParentFile().mkdirs();
      ImageIO.write(SwingFXUtils.fromFXImage(hbox.snapshot(new SnapshotParameters(), null), null), "png", file);
      alert.setContentText("Saved " + file.getAbsolutePath());
    } catch (IOException e) {
      log.error("report image save failed {}", file, e);
      alert.setAlertType(Alert.AlertType.WARNING);
      alert.setContentText("Save Error");
    }
    alert.showAndWait();
  }

  /**
   * Produces a full-size copy of img in which only the first crop rectangle of diagnosis entry
   * index is kept; without such an entry img itself is returned.
   */
  public BufferedImage CropAndCopy(BufferedImage img, int index)
  {
    // The rectangle's w and h are used as the far corner, not as sizes. For an 800x600 image and a
    // rectangle (100, 50, 900, 400), x2 becomes 799 and y2 400, so columns 100..799 and rows
    // 50..400 are kept.
    int width = img.getWidth();
    int height = img.getHeight();

    int x1 = 0, x2 = 0, y1 = 0, y2 = 0;

    if(index < _listDiag.size() && (_listDiag.get(index).getCropRcList()!=null) && (_listDiag.get(index).getCropRcList().size()>0)) {


      Rc rc = _listDiag.get(index).getCropRcList().get(0);

      x1 = (int)rc.x;
      x2 = Math.min((int)rc.w, width - 1); // a far corner on the image edge keeps the last pixel
      y1 = (int)rc.y;
      y2 = Math.min((int)rc.h, height - 1);
    }

    // A zero-width or zero-height rectangle, including the case with no diagnosis entry, returns
    // the original image and not a copy.
    if((x1 == x2) || (y1 == y2))
      return img;


    // Pixels are read as packed RGB into [row][column].
    int[][] srcPixels = new int[height][width];


    for(int j = 0; j < height; j++) {
      for(int i = 0; i < width; i++) {
        srcPixels[j][i] = img.getRGB(i, j);
      }
    }

    int[][] croppedPixels = CropAndCopy(srcPixels, x1,x2,y1,y2);

    // The copy has no alpha channel, and pixels outside the rectangle stay 0, which is black.
    BufferedImage img2 = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

    for(int j = 0; j < height; j++)  {			
      for(int i = 0; i < width; i++) {
        img2.setRGB(i, j, croppedPixels[j][i]);
      }				
    }

    return img2;
  }			


  // copies only the pixels inside [x1..x2] x [y1..y2]; the rest stays 0
  public int[][] 	CropAndCopy(int[][] src, int x1, int x2, int y1, int y2)
  {	
    // Both ranges are inclusive, e.g. x1=1, x2=2, y1=y2=0 copies two pixels; every index in them
    // must lie inside src, and with x1 > x2 or y1 > y2 nothing is copied.
    int h = src.length;
    int w = (h>0) ? src[0].length : 0;
    int[][] dst = new int[h][w];

    for(int j = y1; j <= y2; j++)  {
      for(int i = x1; i <= x2; i++) {
        dst[j][i] = src[j][i];
      }
    }

    return dst;
  }
}
