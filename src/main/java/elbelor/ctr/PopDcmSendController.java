/*
 * Runs a popup that sends one study's DICOM files to servers chosen from the QRServers list.
 * initialize loads the servers from JSON and shows one row per server with a checkbox, an echo
 * icon and a send result. It also wires the Echo, Upload and Close buttons. Upload saves the
 * checked servers back as the used set, then uploadItemsSequentially sends to them one at a time.
 * dcmSend starts a CltFileSender2, and its end callback counts down a latch that a helper thread
 * waits on before moving to the next server. setSmo or setFilelist must supply the files before
 * Upload, since dcmFileList starts empty.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.dcm.CEchoSCU;
import elbelor.dcm.CltFileSender2;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.vm.StudyModel;

public class PopDcmSendController extends MyFxSceneController {

    @FXML
    Label                       fxStdinstuidLbl;
    @FXML
    Label                       fxImgCntLbl;
    @FXML
    ListView<ServerItem>        fxServerListView;
    @FXML
    Button                      fxUploadBtn;
    @FXML
    Button                      fxCloseBtn;
    @FXML
    ProgressBar                 fxUploadPrgs;
    @FXML
    Label                       fxStatusLbl;
    @FXML
    Button                      fxEchoBtn;

    /**
     * Holds at most one sender at a time; dcmSend and onHidden reset and drop any earlier one
     * before it is replaced or cleared.
     */
    CltFileSender2               cltsnd = null;
    /**
     * Starts as an empty model and is replaced only when setSmo gets a study that has local files.
     */
    protected StudyModel        smo = new StudyModel();
    /**
     * Files handed to every send; setSmo and setFilelist swap in the caller's list reference, so
     * that list is what gets sent.
     */
    List<String>                dcmFileList = new ArrayList<>();
    /**
     * Counts servers whose send ended with err 0. It is incremented and reset to zero only on the
     * FX thread, and Platform.runLater runs tasks in the order they are posted, so the final
     * summary sees every earlier increment.
     */
    AtomicInteger successCount = new AtomicInteger(0);
    /**
     * Number of servers chosen for the current upload, used as the total in the summary, e.g. two
     * successes out of three gives "2/3 upload completed".
     */
    int totalUploads = 0;


    /**
     * Row model for one server: the checked state plus the very ImageView and Text nodes the cell
     * puts on screen, so echoTest and dcmSend update a row by setting an image or text on these
     * nodes rather than refreshing the list.
     */
    public class ServerItem {
        private boolean selected;
        private String serverName;
        ImageView echoResult;
        private QRServerModel qrServerModel;
        private Text sendResult; // 업로드 결과를 저장할 Text 필드

        public ServerItem(boolean selected, String serverName, ImageView echoResult, QRServerModel qrServerModel, Text sendResult) {
            this.selected = selected;
            this.serverName = serverName;
            this.echoResult = echoResult;
            this.qrServerModel = qrServerModel;
            this.sendResult = sendResult;
        }

        // Getter and Setter methods

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public ImageView getEchoResult() {
            return echoResult;
        }

        public void setEchoResult(ImageView echoResult) {
            this.echoResult = echoResult;
        }

        public QRServerModel getQrServerModel() {
            return qrServerModel;
        }

        public void setQrServerModel(QRServerModel qrServerModel) {
            this.qrServerModel = qrServerModel;
        }

        public Text getSendResult() {
            return sendResult;
        }

        public void setSendResult(Text sendResult) {
            this.sendResult = sendResult;
        }

    }

    /**
     * True while echo icons are shown; the Echo button alternates between echoing every row and
     * clearing the icons, relabelling itself Clear or Echo to match.
     */
    private boolean echoed = false;

    /**
     * Each row starts checked when its server's isUsed flag is set, so the servers chosen for the
     * last upload come up preselected.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        QRServers svrs = QRServers.getInstance();
        svrs.loadJson();



        for( QRServerModel svr : svrs.getAll()) {
            ServerItem serverItem = new ServerItem(svr.getIsUsed(), svr.toString(), new ImageView(), svr, new Text());
            fxServerListView.getItems().add(serverItem);
        }

        fxCloseBtn.setOnAction((e)-> {
            Stage stg = (Stage) getRoot().getScene().getWindow();
            stg.close();
        });


        // All echoes run inside one runLater task, one server after another on the FX thread, and
        // each sets its row's icon as soon as its echo returns.
        fxEchoBtn.setOnAction((e) -> {
            if (!echoed) {
                Platform.runLater(() -> {
                    for (ServerItem si : fxServerListView.getItems()) {
                        echoTest(si);
                    }
                });
                fxEchoBtn.setText("Clear");
                echoed = true;
            } else {
                clearAllEchoes();
                fxEchoBtn.setText("Echo");
                echoed = false;
            }
        });

        fxUploadBtn.setOnAction((e) -> {

            List<ServerItem> selectedServerItemList = new ArrayList<>(); //선택된 서버 리스트

            for(ServerItem si : fxServerListView.getItems()) {
                if(si.isSelected()) {
                    selectedServerItemList.add(si);
                }
            }

            // Rewrites isUsed for every saved server by matching toString against the checked
            // rows' names. For example, saved A, B and C with only B checked leaves B true and A
            // and C false, and saveJson then persists that.
            for( QRServerModel svr : svrs.getAll()) {

                String savedServerItemName = svr.toString();
                svr.setIsUsed(false);

                for(ServerItem selectedsi : selectedServerItemList) {

                    String selectedServerItemName = selectedsi.getServerName();

                    if(savedServerItemName.equals(selectedServerItemName)) {
                        svr.setIsUsed(true);
                    }
                }
            }

            svrs.saveJson();

            totalUploads = selectedServerItemList.size();

            // Passes the live selection list, which uploadItemsSequentially consumes by removing
            // items from the front. Upload stays disabled until the chain has ended, as the chain
            // owns cltsnd and the counts.
            fxUploadBtn.setDisable(true);
            uploadItemsSequentially(selectedServerItemList, dcmFileList, successCount);

        });

        // Each cell builds a fresh checkbox whose listener writes back into the item, so the
        // checked state lives in ServerItem and survives cell reuse; the echo and result nodes
        // shown are the item's own.
        fxServerListView.setCellFactory(listView -> new ListCell<ServerItem>() {
            @Override
            protected void updateItem(ServerItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    HBox hbox = new HBox(10);
                    CheckBox checkBox = new CheckBox();
                    checkBox.setSelected(item.isSelected());
                    checkBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> item.setSelected(isSelected));

                    Text serverNameText = new Text(item.getServerName());

                    ImageView echoResultImageView = item.echoResult;

                    Text sendResultText = item.getSendResult();

                    hbox.getChildren().addAll(checkBox, serverNameText, echoResultImageView, sendResultText);

                    setGraphic(hbox);
                }
            }
        });

        fxServerListView.setFocusTraversable(false);
    }

    /**
     * Removes each row's echo icon by setting a null image; the ImageView itself stays in the row
     * for the next echo.
     */
    void clearAllEchoes() {
        for (ServerItem serverItem : fxServerListView.getItems()) {
            serverItem.getEchoResult().setImage(null);
        }
    }

    /**
     * Sends a C-ECHO using the calling AET from config (default MVIEW). It shows a green icon on
     * success or a red one on any exception, loading the icon from /ico first and from /res/ico if
     * that path cannot be loaded.
     */
    public void echoTest(ServerItem serverItem) {
        QRServerModel qrsm = serverItem.getQrServerModel();
        String aet = qrsm.getAet();
        String ip = qrsm.getIp();
        int port = qrsm.getPort();
        TimeSpan sp = new TimeSpan();
        sp.beg("Echo");
        // Each echo gets its own single-thread executors, which the finally block shuts down
        // whether the echo succeeded or failed.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
        Image statusIcon = null;
        try {

            var callingAET = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
            var scu = new CEchoSCU(callingAET);
            scu.setExecutor(executor);
            scu.setScheduledExecutor(scheduledExecutor);

            try {
                log.trace("### try echo, server : {} {}:{}", aet, ip, port);
                scu.echo(aet, ip, port);
                try {
                    statusIcon = new Image("/ico/green.png");
                } catch (IllegalArgumentException ex) {
                    try {
                        statusIcon = new Image("/res/ico/green.png");
                    } catch (IllegalArgumentException ex2) {
                        // If neither icon path loads, the finally block still runs and sets a null
                        // image, and sp.end is skipped.
                        return;
                    }
                }
            } catch (Exception e) {

                try {
                    statusIcon = new Image("/ico/red.png");
                } catch (IllegalArgumentException ex) {
                    try {
                        statusIcon = new Image("/res/ico/red.png");
                    } catch (IllegalArgumentException ex2) {
                        return;
                    }
                }
            }
        } finally {
            ImageView iv = serverItem.getEchoResult();
            iv.setImage(statusIcon);
            executor.shutdown();
            scheduledExecutor.shutdown();
        }
        sp.end();
    }

    @Override
    public void afterInit() {

    }

    /**
     * Stops any send still in progress when the popup is hidden and drops the sender.
     */
    public void onHidden() {
        if (cltsnd != null) {
            cltsnd.reset();
            cltsnd = null;
        }
    }

    /**
     * CltFileSender2를 이용하여 dicom 파일을 전송한다.
     *
     * @param serverItem : 연결될 서버 항목.
     */
    private void dcmSend(ServerItem serverItem, List<String> dcmfileList, CountDownLatch latch) {
        // Replaces any earlier sender, then sends the whole file list to this server. The
        // listener's end callback updates the row on the FX thread and counts the latch down
        // whether the send failed or succeeded, so the chain moves on either way.
        QRServerModel qr = serverItem.getQrServerModel();

        if (qr != null) {
            if (cltsnd != null) {
                cltsnd.reset();
                cltsnd = null;
            }
            cltsnd = new CltFileSender2(qr.getAet(), qr.getIp(), qr.getPort());
            cltsnd.send(dcmfileList, false, new CltFileSender2.ICltFileSenderListener() {
                @Override
                public void beg() {
                    Platform.runLater(() -> {
                        // A progress of -1 puts the bar in indeterminate mode while the sender
                        // runs.
                        fxUploadPrgs.setProgress(-1.0);
                        fxStatusLbl.setText("upload status : Uploading...");
                        fxStatusLbl.setEllipsisString("");
                    });
                }

                @Override
                public void end(int err) {
                    // An err above zero counts as a failure. Zero or below marks the row as
                    // succeeded, bumps successCount and stores this server's qrn in config as the
                    // last one used.
                    if (err > 0) {
                        Platform.runLater(() -> {
                            fxUploadPrgs.setProgress(0.0);
                            MyFxAlert.showErrBox("File Upload Failure !!! err=" + String.valueOf(err));
                            serverItem.getSendResult().setText("failed");
                            serverItem.getSendResult().setStyle("-fx-fill: #B22222; -fx-font-weight: bold;");
                        });
                    } else {
                        Platform.runLater(() -> {
                            successCount.incrementAndGet();
                            fxUploadPrgs.setProgress(1.0);
                            Config.getInstance().setString("common/sendscu/lastqrn", qr.getQrn());
                            Config.getInstance().Save(null);
                            serverItem.getSendResult().setText("succeed");
                            serverItem.getSendResult().setStyle("-fx-fill: green; -fx-font-weight: bold;");
                        });
                    }
                    // The sender is released before the latch is counted down, so the next dcmSend
                    // finds cltsnd already cleared.
                    if (cltsnd != null) {
                        cltsnd.reset();
                        cltsnd = null;
                    }
                    latch.countDown();
                }
            });
        }
    }

    /**
     * Takes the first server off the list, starts its send, and on a new thread waits for its
     * latch before calling itself with the rest, so sends never overlap. With three servers it
     * runs three sends and then reaches the empty case, which posts the count/total summary,
     * zeroes successCount and re-enables Upload.
     */
    protected void uploadItemsSequentially(List<ServerItem> serverItems, List<String> dcmfileList, AtomicInteger successCount) {
        if (serverItems.isEmpty()) {
            Platform.runLater(() -> {
                System.out.println("All uploads completed.");
                System.out.println("Success Count: " + successCount.get());
                fxStatusLbl.setText("upload status : " + successCount.get() + "/" + totalUploads + " upload completed");
                fxStatusLbl.setEllipsisString("");
                successCount.set(0);
                fxUploadBtn.setDisable(false);
            });
            return;
        }

        ServerItem currentItem = serverItems.remove(0);
        CountDownLatch latch = new CountDownLatch(1);
        dcmSend(currentItem, dcmfileList, latch);

        // 비동기적으로 다음 항목을 처리
        new Thread(() -> {
            try {
                latch.await(); // 현재 항목이 완료될 때까지 기다림
            } catch (InterruptedException e) {
                // An interrupt is only printed; the chain still goes on to the next server.
                e.printStackTrace();
            }
            uploadItemsSequentially(serverItems, dcmfileList, successCount); // 재귀 호출
        }).start();
    }

    /**
     * StudyModel 정보를 설정하고, 파일 전송에 사용할 파일목록도 설정한다.
     *
     * @param smo
     */
    public void setSmo(StudyModel smo) {
        // Accepts only a study with a non-empty local path list; otherwise the labels, smo and
        // dcmFileList keep their earlier values.
        if((smo != null) && (smo.getLocalPaths() != null) && (smo.getLocalPaths().size() != 0) ) {
            fxStdinstuidLbl.setText("Study Instance UID : " + smo.getStdinstuid());
            fxImgCntLbl.setText("Image Count : " + Integer.toString(smo.getLocalPaths().size()));
            this.smo = smo;
            dcmFileList = smo.getLocalPaths();
        } else {
            log.trace("setSmo : StudyModel is empty or local file list is empty.");
        }
    }

    /**
     * 네트워크로 전송을 위한 DICOM file list와 그에 대한 Study Instance UID를 설정한다.
     *
     * @param studyInstUid : Study Instance UID
     * @param dcmfilelist : DICOM file list
     */
    public void setFilelist(String studyInstUid, List<String> dcmfilelist) {
        // Needs both a non-blank UID and a non-empty list; if either check fails, nothing changes.
        if(studyInstUid == null || studyInstUid.isBlank()) {
            log.trace("setFilelist : study Instance UID is empty.");
            return;
        }

        if(dcmfilelist == null || dcmfilelist.size() == 0) {
            log.trace("setFilelist : dicom file list is empty.");
            return;
        }

        fxStdinstuidLbl.setText("Study Instance UID : " + studyInstUid);
        fxImgCntLbl.setText("Image Count : " + Integer.toString(dcmfilelist.size()));

        dcmFileList = dcmfilelist;
    }

}
