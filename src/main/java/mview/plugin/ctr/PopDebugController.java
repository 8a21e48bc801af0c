package mview.plugin.ctr;

/*
 * View /mview/plugin/vw/PopDebug.fxml, fx:controller="mview.plugin.ctr.PopDebugController":
 *   fx:id fxTxaLog : TextArea (the log; editable="false", fills the window)
 *   onAction #onClear : Button "Clear"
 */

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug log window: each setText call adds a line.
 */
public class PopDebugController {
	protected static Logger log = LoggerFactory.getLogger(PopDebugController.class);

	/**
	 * Injected when the view loads; setText before that fails on null.
	 */
	@FXML TextArea fxTxaLog;

	/** Adds s as a line at the end and scrolls to it. FX thread. */
	public void setText(String s) {
		fxTxaLog.appendText(s + "\n");
	}

	@FXML void onClear(ActionEvent e) {
		// The lines are kept nowhere else, so clearing loses them.
		fxTxaLog.clear();
	}
}
