/*
 * Shows a list of capturable windows or camera devices, and when one is picked, captures its image
 * and hands it to OCREngine to choose a capture area. setProcessList fills the ListView with index
 * strings and makes one Select button per entry. The cell factory turns each index back into a
 * numbered row built from processList and that button. buttonEvent reads the index from the button
 * id, captures from the camera or the window, and shows an error alert if no image came back. The
 * popup closes either way, and mainStage is passed to OCREngine as is, so it is null unless
 * setMainStage was called first.
 */
package elbelor.ctr;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.mod.OCREngine;
import elbelor.util.EtcUtil;
import elbelor.util.VideoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopOCRWindowListController extends MyFxSceneController{

	protected static Logger log = LoggerFactory.getLogger(PopOCRWindowListController.class);
	
    @FXML
    private ListView<String> processListView;

    @FXML
    private AnchorPane pgListWindow;
    
    /**
     * Each entry has the form "program/Medical/process"; the list item strings are just indices
     * into this list and into selectButtons.
     */
    private List<String> processList = new ArrayList<String>();
    private List<Button> selectButtons = new ArrayList<Button>();
    private Stage mainStage = null;
    
    public void setMainStage(Stage mainStage) {
    	this.mainStage = mainStage;
    }

    public void initialize(URL arg0, ResourceBundle arg1) {
    	
         processListView.setCellFactory(param -> {
        	 
            return new ListCell<String>(){
        	
         		public void updateItem(String name, boolean empty) {
         			
         				super.updateItem(name, empty);
         				
         				if (!empty) {

         					// The item string is an index; item "0" shows "1. " beside the first
         					// processList entry, whose parts split on /Medical/ are joined with "
         					// ~ ", so viewer/Medical/Main reads "viewer ~ Main".
         					int index = Integer.parseInt(name);
         					
      
         					Label listNum = new Label(Integer.toString(index+1) + ". ");           						
         					String [] nameParts = processList.get(index).split("/Medical/");
         					
         				    //Joins the separated parts with " ~ "
         					StringJoiner sj = new StringJoiner(" ~ ");
          					for(int n=0; n<nameParts.length; n++) {
          						sj.add(nameParts[n]);
        					}
          					
         					Label processName = new Label(sj.toString());
         					
         					listNum.setPrefWidth(40);
         					processName.setPrefWidth(170);
         					
         					processName.setMaxWidth(Double.MAX_VALUE);
         					processName.setWrapText(true);
         					
                    		// The button is created once per entry in setProcessList and is shown
                    		// by whichever cell displays that index; each update sets the same
                    		// action again.
                    		Button processOnBtn = selectButtons.get(index);
                    		
                    		
                    		processOnBtn.setOnAction(event -> {
                    		
                    			Button btn = (Button)event.getSource();
                    			
                    			buttonEvent(btn);
                    	
                    		});

                			HBox hbox = new HBox(listNum, processName, processOnBtn);

                			HBox.setHgrow(processName, Priority.ALWAYS);
                			
                			setGraphic(hbox);
         				}
         				else{
         					HBox hbox = new HBox();
         					setGraphic(hbox);
         				}
         		  }; 
        	 
         	};
        });
      
    };

    public void buttonEvent(Button btn) {
    	
    	
    	// The button id is the entry index, e.g. id 2 selects processList entry 2; the text before
    	// /Medical/ is the program and the text after it is the process.
    	int btnId = Integer.parseInt(btn.getId());
    	
    	String processStr = processList.get(btnId);
    	String program = processStr.split("/Medical/")[0];
    	String process = processStr.split("/Medical/")[1];
    	
    	BufferedImage winImg = null;

    	// A process beginning with CAMERA_DEVICE is captured from the camera named by program;
    	// anything else is captured as a window.
    	if(process.startsWith("CAMERA_DEVICE")) {
        	VideoUtil videoutil = new VideoUtil();
        	winImg = videoutil.captureCamera(program, null);
    	}else {    		
    		winImg = WindowTools.capture(program, process);
    	}
    	
    	if(winImg != null) {
    		OCREngine.setCaptureArea(winImg, program, process, mainStage);

    	}else {
        	Alert captureError = new Alert(Alert.AlertType.ERROR);
        	if (EtcUtil.getOwner() != null) {
        		captureError.initOwner(EtcUtil.getOwner());
        	}
        	captureError.setResizable(true);
       		captureError.setTitle("OCR Patient's ID Error");
       		captureError.setHeaderText("[PID OCR] Failed capture window");
       		captureError.setContentText("Can't capture program: " + process);

         	captureError.getButtonTypes().clear();
         	captureError.getButtonTypes().add(ButtonType.OK);
           	
         	captureError.showAndWait();
    	}

    	// Closes the popup whether the image went to OCREngine or the error alert was shown.
    	Stage stage = (Stage)btn.getScene().getWindow();
    	stage.close();
  
    }
    
    /**
     * Must run after initialize, since it fills the injected ListView; the item strings and button
     * ids both count from 0, so they line up with positions in processList.
     */
    public void setProcessList(List<String> list) {
    	
     	List<String> listItems = processListView.getItems();
    	
    	for(int i = 0; i < list.size(); i++) {
        	
    		String strKeyName = Integer.toString(i);
    		listItems.add(strKeyName);
           	
    		Button btn = new Button();
    		btn.setId(Integer.toString(i));
    		btn.setText("Select");
    		selectButtons.add(btn);
    	}
    	
    	processList = list;
    	
    }
    
}
