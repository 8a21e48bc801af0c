package elbelor.fx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the FXML dialog controllers: keeps the stage and the loaded root.
 */
public abstract class MyFxSceneController implements Initializable {
	protected static Logger log = LoggerFactory.getLogger(MyFxSceneController.class);

	private Stage stage = null;
	private Parent root = null;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	/** Called by the creator once the scene is set. */
	public void afterInit() {
	}

	public Stage getStage() {
		return stage;
	}

	public Parent getRoot() {
		return root;
	}

	/**
	 * Loads fxml into a w x h scene on stage and returns its controller; the stage is shown only
	 * when bShow is true.
	 */
	public static MyFxSceneController create(URL fxml, Stage stage, double w, double h, URL css, boolean bShow) {
		try {
			FXMLLoader loader = new FXMLLoader(fxml);
			Parent root = loader.load();
			// The fx:controller of the fxml must be a subclass of this class. Otherwise the cast
			// fails and the catch returns null.
			MyFxSceneController ctr = loader.getController();
			Scene scene = new Scene(root, w, h);
			if (css != null) scene.getStylesheets().add(css.toExternalForm());
			stage.setScene(scene);
			// Set only after load, so initialize() still sees a null stage and root. afterInit()
			// is where code that needs them belongs.
			ctr.stage = stage;
			ctr.root = root;
			if (bShow) stage.show();
			return ctr;
		} catch (Exception e) {
			log.error("create scene failed {}", fxml, e);
			// Any load failure gives null, and the stage is left as it was.
			return null;
		}
	}
}
