package mview.plugin.ctr;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;

/**
 * Text cell of the custom segment list with mouse events: the full text shows as a tooltip,
 * and a double click copies it to the clipboard.
 */
public class MyCell extends TableCell<CustomSegModel, String> {
	/**
	 * One tooltip per cell, reused as the cell is recycled for other rows.
	 */
	private final Tooltip tip = new Tooltip();

	public MyCell() {
		setOnMouseClicked(e -> {
			// An empty cell or a null item copies nothing, so the clipboard stays as it was.
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !isEmpty() && getItem() != null) {
				ClipboardContent cc = new ClipboardContent();
				cc.putString(getItem());
				Clipboard.getSystemClipboard().setContent(cc);
			}
		});
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setTooltip(null);
		} else {
			setText(item);
			tip.setText(item);
			setTooltip(tip);
		}
	}
}
