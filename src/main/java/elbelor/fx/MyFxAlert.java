package elbelor.fx;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import elbelor.util.EtcUtil;

/**
 * Message boxes; called on the FX thread.
 */
public class MyFxAlert {

	private static Alert create(AlertType type, String msg) {
		Alert alert = new Alert(type, msg);
		alert.setHeaderText(null);
		// Without an owner the box is a top-level window of its own.
		if (EtcUtil.getOwner() != null) alert.initOwner(EtcUtil.getOwner());
		return alert;
	}

	public static void showErrBox(String msg) {
		// Returns at once without waiting for the user.
		create(AlertType.ERROR, msg).show();
	}

	/** Waits until the user closes the box. */
	public static void showMsgBoxUntilChecked(String msg) {
		create(AlertType.INFORMATION, msg).showAndWait();
	}
}
