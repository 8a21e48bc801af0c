/*
 * Swaps the cell's text for one reused TextField while editing, and back afterwards. The field's
 * key filter and focus listener end the edit, and updateItem shows the text or the field to match
 * the editing state.
 */
package mview.plugin.ctr;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Editable text cell of the custom segment list (tag columns). Enter or leaving the field
 * commits (the column's onEditCommit), Escape cancels (onEditCancel).
 */
public class TagCell extends TableCell<CustomSegModel, String> {
	private TextField tf = null;

	@Override
	public void startEdit() {
		super.startEdit();
		// super.startEdit leaves editing off for an empty or non-editable cell, so nothing is
		// swapped in then.
		if (!isEditing()) return;
		if (tf == null) {
			tf = new TextField();
			tf.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
				if (e.getCode() == KeyCode.ENTER) {
					commitEdit(tf.getText());
					e.consume();
				} else if (e.getCode() == KeyCode.ESCAPE) {
					cancelEdit();
					e.consume();
				}
			});
			tf.focusedProperty().addListener((o, oldVal, newVal) -> {
				// The isEditing check skips a second commit after Enter or Escape has already
				// ended the edit.
				if (!newVal && isEditing()) commitEdit(tf.getText());
			});
		}
		tf.setText(getItem());
		setText(null);
		setGraphic(tf);
		tf.selectAll();
		tf.requestFocus();
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setText(getItem());
		setGraphic(null);
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else if (isEditing()) {
			tf.setText(item);
			setText(null);
			setGraphic(tf);
		} else {
			setText(item);
			setGraphic(null);
		}
	}
}
