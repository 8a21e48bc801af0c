/*
 * Routes OCR work for two configured uses and manages the capture setup that OCR depends on. The
 * search flow reads its engine type from mView/ocr/type and the batch flow from bus/ocr/type. Each
 * dispatch method hands the call to one of four shared engine instances created when the class
 * loads. capture() grabs either a camera frame or a window image of the target saved in Config,
 * and for windows outlines the saved rectangle on screen. It then crops that rectangle out for the
 * context-menu preview and for OCR_Easy's search path. setOCRWindow and setCaptureArea open the
 * JavaFX dialogs through which the target and the rectangle are chosen.
 */
package elbelor.mod;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.ctr.PopCaptureArea;
import elbelor.ctr.PopOCRWindowListController;
import elbelor.etc.Pair;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.jni.NativeUtil;
import elbelor.util.ScreenPositionUtil;
import elbelor.util.VideoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR Engine: 선택된 각 OCR engine을 실행시키는 역할
 * 
 */
public class OCREngine {
    protected static Logger log = LoggerFactory.getLogger(OCREngine.class);

    /**
     * draw OCR Capture Area
     */
    static final int CAPTURE_AREA_STROKE_WIDTH = 4;
    /**
     * Red outline colour used with CAPTURE_AREA_STROKE_WIDTH when drawCapturedArea marks the
     * capture area on screen.
     */
    static final int CAPTURE_AREA_COLOR_R = 255;
    static final int CAPTURE_AREA_COLOR_G = 0;
    static final int CAPTURE_AREA_COLOR_B = 0;

    /**
     * One engine per supported type, built once when OCREngine is first loaded and shared by every
     * dispatch below. Any setting an engine reads in its field initializers is therefore fixed at
     * that moment.
     */
    static OCR_Tesseract ocrTesseract = new OCR_Tesseract();
    static OCR_Selvas ocrSelvas = new OCR_Selvas();
    static OCR_SelvasLegacy ocrSelvasLegacy = new OCR_SelvasLegacy();
    static OCR_Easy ocrEasy = new OCR_Easy();

    /**
     * OCR 작업을 수행할 Window를 선택 (view/PopOCRWindowList.fxml)
     * 
     * @param mainStage 호출스테이지
     */
    public static void setOCRWindow(Stage mainStage) {
        try {
            // The window list is extended in place, so this relies on WindowTools returning a list
            // that accepts add.
            final List<String> ini_process_list = WindowTools.getListWindowName();
            VideoUtil videoutil = new VideoUtil();
            final List<String> cameraList = videoutil.getCameraDevices();
            for (String camera : cameraList) {
                // Each camera is inserted at the front, so cameras end up in reverse order ahead
                // of all windows. Cameras A then B give "B/Medical/CAMERA_DEVICE",
                // "A/Medical/CAMERA_DEVICE", then the window names.
                ini_process_list.add(0, String.format("%s/Medical/CAMERA_DEVICE", camera));
            }

            FXMLLoader fxmlLoader = new FXMLLoader(OCREngine.class.getResource("/elbelor/vw/PopOCRWindowList.fxml"));
            Parent root1 = fxmlLoader.load();

            PopOCRWindowListController pgList = fxmlLoader.getController();
            pgList.setMainStage(mainStage);
            pgList.setProcessList(ini_process_list);

            Scene sc = new Scene(root1);
            Stage stage2 = new Stage();
            stage2.initModality(Modality.WINDOW_MODAL);
            stage2.setTitle("Select open your application");
            stage2.setScene(sc);
            // show() does not block, so this method returns before any target has been chosen.
            stage2.show();
        } catch (Exception ex) {
            // Any failure while building the list or loading the FXML is logged at trace level and
            // printed, and no dialog opens.
            log.trace("create : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * OCR 작업을 수행할 영역 선택화면을 생성 (View/PopCaptureArea 제어)
     * 
     * @param bi         OCR 대상이미지
     * @param mainStage  호출스테이지
     * @param programStr 프로그램스트링
     * @param processStr 프로세스스트링
     */
    public static void setCaptureArea(BufferedImage bi, String programStr, String processStr, Stage mainStage) {
        // The dialog starts at the image size but is limited to 90% of the visible area of the
        // screen holding mainStage. On a 1920x1080 visual area the limit is 1728x972, so a
        // 2000x800 image opens at 1728x800. If no screen is found, the full image size is kept.
        int biWidth = bi.getWidth();
        int biHeight = bi.getHeight();
        Screen screen = ScreenPositionUtil.getStageScreen(mainStage);
        if (screen != null) {
            double SCALE_RATIO = 0.9;
            double sw = screen.getVisualBounds().getWidth() * SCALE_RATIO;
            double sh = screen.getVisualBounds().getHeight() * SCALE_RATIO;
            if (biWidth > sw || biHeight > sh) {
                biWidth = (int) Math.min(bi.getWidth(), sw);
                biHeight = (int) Math.min(bi.getHeight(), sh);
            }
        }

        Stage stg = new Stage();
        stg.initOwner(mainStage);
        stg.setTitle("Set OCR capture area");
        stg.setResizable(true);

        URL css = OCREngine.class.getResource("/dialogbox.css");
        URL fxml = OCREngine.class.getResource("/elbelor/vw/PopCaptureArea.fxml");
        PopCaptureArea popupCaptureArea = (PopCaptureArea) MyFxSceneController.create(fxml, stg, biWidth, biHeight, css,
                false);
        // Initialization is finished before setOCRdata supplies the program and process names, the
        // image converted for JavaFX, and the starting rectangle.
        popupCaptureArea.afterInit();

        // The first set-up has no saved area yet and starts from an empty one.
        Rectangle2D rcSaved = Config.getInstance().getCapturePidRc();
        popupCaptureArea.setOCRdata(programStr, processStr, SwingFXUtils.toFXImage(bi, null),
                rcSaved != null ? rcSaved : Rectangle2D.EMPTY);
        // showAndWait blocks until the dialog closes, so the caller continues only after the area
        // has been set or the dialog dismissed.
        stg.showAndWait();
    }

    /**
     * OCR Search PID 버튼에 Context menu 삽입(CaptureArea Preview를 위해서)
     * 
     * @param btn 호출버튼
     */
    public static void setOCRContextMenu(Button btn) {
        if (btn == null) {
            return;
        }

        // Create ContextMenu for action on click
        final ContextMenu contextMenu = new ContextMenu();
        // One menu is reused. Each right-click clears it and runs a fresh capture(), so the
        // preview reflects the current target and saved rectangle. For window targets, the
        // on-screen outline is redrawn as a side effect.
        btn.setContextMenu(contextMenu);
        btn.setOnContextMenuRequested(e -> {
            contextMenu.getItems().clear();
            Pair<BufferedImage, BufferedImage> bis = capture();
            // The cropped image is shown at its own pixel size only when it exists and is
            // non-empty. A null pair, a failed crop or a zero-sized image gives a text-only item
            // instead.
            if (bis != null && bis.getV() != null
                    && bis.getV().getWidth() > 0 && bis.getV().getHeight() > 0) {
                ImageView iv = new ImageView();
                iv.setImage(SwingFXUtils.toFXImage(bis.getV(), null));
                iv.setFitWidth(bis.getV().getWidth());
                iv.setFitHeight(bis.getV().getHeight());
                MenuItem itemPreview = new MenuItem("", iv);
                contextMenu.getItems().add(itemPreview);
            } else {
                MenuItem itemPreview = new MenuItem("No preview enabled");
                contextMenu.getItems().add(itemPreview);
            }
            contextMenu.show(btn, e.getScreenX(), e.getScreenY());
            // The event is consumed after the menu is shown at the click position, so it goes no
            // further.
            e.consume();
        });
    }

    /**
     * 환경설정의 OCR capture area를 이용해서 OCR 이미지 추출
     * 
     * @return Pair<전체이미지, OCR입력이미지>
     */
    public static Pair<BufferedImage, BufferedImage> capture() {
        final Config cfg = Config.getInstance();

        String process = "";
        String program = "";
        process = cfg.getString("mView/ocr/capture/pid/targetprocess");
        program = cfg.getString("mView/ocr/capture/pid/targetprogram");
        log.trace("process_vm: " + process + " / Program_vm: " + program);

        try {
            // Both target settings must be non-blank, or null is returned before anything is
            // captured. A null setting makes isBlank throw, and the catch below turns that into
            // null as well.
            if (process.isBlank() || program.isBlank()) {
                return null;
            }

            BufferedImage winImg = null;
            int winLeft = 0;
            int winTop = 0;
            // A process name starting with CAMERA_DEVICE marks a camera target, with program
            // naming the device. The frame is its own origin, so the offsets stay 0, and no
            // outline is drawn.
            if (process.startsWith("CAMERA_DEVICE")) {
                VideoUtil videoutil = new VideoUtil();
                winImg = videoutil.captureCamera(program, null);
            } else {
                winImg = WindowTools.capture(program, process);

                // The window's screen position is kept so the outline can be placed in screen
                // coordinates.
                Pair<Integer, Integer> topleft = WindowTools.topleftWindow(program, process);
                winLeft = topleft.getK();
                winTop = topleft.getV();

                Rectangle2D rcCapture = cfg.getCapturePidRc();
                // The native window handle lets drawCapturedArea read that window's DPI scaling.
                int hwnd = WindowTools.findWindow(program);
                drawCapturedArea(winLeft, winTop, hwnd, rcCapture);
            }

            // The first element is the full capture and the second is the saved rectangle cut from
            // it, which is null when cropping fails.
            return new Pair<>(winImg, cropCaptured(winImg, winLeft, winTop));
        } catch (Exception e) {
            // Any exception from capturing, locating or drawing is logged, and the method falls
            // through to return null.
            log.warn("biPatientId exception ", e);
        }
        return null;
    }

    /**
     * ocr type에 따른 OCR Search
     * 
     * @param user_id 사용자id
     * @return 추출문자열
     */
    public static String doOCR4Search(String user_id) {
        // A missing key and any unknown value both lead to tesseract.
        final String ocrType = Config.getInstance().getString("mView/ocr/type", "tesseract");
        switch (ocrType) {
        case "selvas":
            return ocrSelvas.doOCR4Search(user_id);
        case "selvasLegacy":
            return ocrSelvasLegacy.doOCR4Search(user_id);
        case "easy":
            return ocrEasy.doOCR4Search(user_id);
        case "tesseract":
        default:
            return ocrTesseract.doOCR4Search(user_id);
        }
    }

    /** ocr captured image의 확인을 위해 원본이미지에 captured된 부분을 표시 */
    private static void drawCapturedArea(int winLeft, int winTop, int hwnd, Rectangle2D rcCapture) {
        log.trace("drawCapturedArea : winleft={}, wintop={}, rcCapture={}", winLeft, winTop, rcCapture);
        // 환경설정 설정된 OCR capture area 없으면 skip
        if (rcCapture == null) {
            return;
        }

        // dRatio converts the saved rectangle from the window's DPI scaling to the display scale
        // at the rectangle's centre. A display factor of 1.5 over a window scaling of 1.0 gives
        // 1.5, so minX 100 with winLeft 200 is drawn at round(100*1.5+200) = 350. Only the
        // rectangle is scaled; the window offset is added unscaled.
        double dRatio = 1.0;
        try {
            double dRatioSW = NativeUtil.getDpiScaling(hwnd);
            // The display is looked up at the centre of the capture area in screen terms, so on a
            // window spanning monitors the scale comes from the monitor holding the area.
            final int cx = (int) (winLeft + rcCapture.getMinX() + (rcCapture.getWidth() / 2.0));
            final int cy = (int) (winTop + rcCapture.getMinY() + (rcCapture.getHeight() / 2.0));
            double dRatioScreen = ScreenPositionUtil.getDisplayScaleFactor(cx, cy);
            dRatio = dRatioScreen / dRatioSW;
        } catch (Exception e) {
            // If either scale lookup fails, the rectangle is drawn unscaled.
            dRatio = 1.0;
        }

        try {
            int x = (int) Math.round(rcCapture.getMinX() * dRatio + winLeft);
            int y = (int) Math.round(rcCapture.getMinY() * dRatio + winTop);
            int w = (int) Math.round(rcCapture.getWidth() * dRatio);
            int h = (int) Math.round(rcCapture.getHeight() * dRatio);
            log.trace("CaptureArea : DisplayScale {}, area {},{}, w{}, h{}", dRatio, x, y, w, h);
            NativeUtil.drawRectangle(x, y, w, h,
                    CAPTURE_AREA_COLOR_R, CAPTURE_AREA_COLOR_G, CAPTURE_AREA_COLOR_B, CAPTURE_AREA_STROKE_WIDTH);
        } catch (Exception e) {
            // Drawing errors are only logged, so a failed outline does not stop capture().
            log.warn("NativeUtil.drawRectangle failed", e);
        }
    }

    /** 환경설정 OCR 영역을 이미지에서 잘라내는 프로세스 */
    private static BufferedImage cropCaptured(BufferedImage bi, int winLeft, int winTop) {
        // A null source gives a null crop.
        if (bi == null) {
            log.warn("cropForPidOcr source image is null");
            return null;
        }

        final Config cfg = Config.getInstance();
        Rectangle2D rcCapture = cfg.getCapturePidRc();
        log.trace("crop for PID OCR Image : rect {},{}~{},{}", rcCapture.getMinX(), rcCapture.getMinY(),
                rcCapture.getWidth(), rcCapture.getHeight());
        try {
            // The saved rectangle is used as image coordinates with fractions truncated. A
            // rectangle reaching past the image makes getSubimage throw, which is logged and
            // yields null. The subimage shares its pixel data with the full capture.
            return bi.getSubimage(
                    (int) rcCapture.getMinX(),
                    (int) rcCapture.getMinY(),
                    (int) rcCapture.getWidth(),
                    (int) rcCapture.getHeight());
        } catch (Exception e) {
            log.warn("cropForPidOcr failed", e);
        }
        log.warn("cropForPidOcr image is null");
        return null;
    }

    public static List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
        // The batch side defaults to selvasLegacy both when the key is missing and for unknown
        // values. The list is passed unchanged to the chosen engine.
        final String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
        switch (ocrType) {
        case "selvas":
            return ocrSelvas.doOCRBatched(user_id, list);
        case "selvasLegacy":
            return ocrSelvasLegacy.doOCRBatched(user_id, list);
        case "easy":
            return ocrEasy.doOCRBatched(user_id, list);
        case "tesseract":
            return ocrTesseract.doOCRBatched(user_id, list);
        default:
            return ocrSelvasLegacy.doOCRBatched(user_id, list);
        }
    }

    public static boolean checkConnection4search() {
        // Uses the search-side type key like doOCR4Search, and like it an unknown value checks
        // tesseract.
        final String ocrType = Config.getInstance().getString("mView/ocr/type", "tesseract");
        switch (ocrType) {
        case "selvas":
            return ocrSelvas.checkConnection();
        case "selvasLegacy":
            return ocrSelvasLegacy.checkConnection();
        case "easy":
            return ocrEasy.checkConnection();
        case "tesseract":
            return ocrTesseract.checkConnection();
        default:
            return ocrTesseract.checkConnection();
        }
    }

    public static boolean checkConnection4bus() {
        // Connection check for the batch-side engine, chosen by the same rules as doOCRBatched.
        final String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
        switch (ocrType) {
        case "selvas":
            return ocrSelvas.checkConnection();
        case "selvasLegacy":
            return ocrSelvasLegacy.checkConnection();
        case "easy":
            return ocrEasy.checkConnection();
        case "tesseract":
            return ocrTesseract.checkConnection();
        default:
            return ocrSelvasLegacy.checkConnection();
        }
    }

    public static String getURL4bus() {
        // Endpoint of the batch-side engine, chosen by the same rules as doOCRBatched.
        final String ocrType = Config.getInstance().getString("bus/ocr/type", "selvasLegacy");
        switch (ocrType) {
        case "selvas":
            return ocrSelvas.geturl();
        case "selvasLegacy":
            return ocrSelvasLegacy.geturl();
        case "easy":
            return ocrEasy.geturl();
        case "tesseract":
            return ocrTesseract.geturl();
        default:
            return ocrSelvasLegacy.geturl();
        }
    }
}
