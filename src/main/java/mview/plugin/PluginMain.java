package mview.plugin;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import mview.plugin.ctr.SegDrawerController;

/**
 * Starts the Segment Drawer: loads the main view, shows it, then calls afterInit. The main class
 * is not the Application itself, so JavaFX can be loaded from the class path.
 */
public class PluginMain {

	public static class App extends Application {
		@Override
		public void start(Stage stage) throws Exception {
			// An absolute class-path resource; if it is missing, load throws and start fails.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/SegDrawer.fxml"));
			Parent root = loader.load();
			SegDrawerController ctr = loader.getController();
			stage.setTitle("Segment Drawer");
			stage.setScene(new Scene(root));
			// Closing the window runs the controller's closeApp.
			stage.setOnCloseRequest(e -> ctr.closeApp());
			stage.show();
			// after the first layout pass, so the pane has its real size
			Platform.runLater(ctr::afterInit);
		}
	}

	public static void main(String[] args) {
		// launch blocks until the JavaFX application exits.
		Application.launch(App.class, args);
	}
}
