/*
 * Shows report text in a wrapping label, reshaping it with a first-line or hanging indent measured
 * in the label's font, and when editable lets a primary click open a dialog that edits the
 * matching report item's additional text. The raw text sits in originaltext and is converted once
 * inside setOriginalText, so the indent, font and max width should be set before that call. On OK
 * the dialog hands the new text to the report maker, keyed by the node's user data, and raises its
 * needUpdate flag. Cancel leaves everything untouched.
 */
package elbelor.rpt;

import java.util.Optional;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * A Label node showing report text, which can be edited in a dialog when editable.
 */
public class EditableArea extends Label {
	/** Margin by which convertFirstlineIndent scales measured widths. */
	double WIDTH_CORRECTION_VALUE = 1.1;
	private static PseudoClass EDITABLE_PSEUDO_CLASS = PseudoClass.getPseudoClass("editable");
	BooleanProperty editable = new SimpleBooleanProperty(false);
	SimpleStringProperty originaltext = new SimpleStringProperty("");
	/**
	 * The sign selects the mode in convertIndent: positive prefixes that many spaces, negative
	 * gives a hanging indent of its absolute value, and zero leaves the text as is. The default -2
	 * means a two-space hanging indent.
	 */
	SimpleDoubleProperty firstlineIndent = new SimpleDoubleProperty(-2);

	public int getFirstlineIndent() {
		return (int) firstlineIndent.get();
	}

	public void setFirstlineIndent(int indent) {
		firstlineIndent.set(indent);
	}

	public void setEditable(boolean editable) {
		this.editable.set(editable);
	}

	public boolean isEditable() {
		return this.editable.get();
	}

	protected BaseReportMaker reportMaker = null;

	public BaseReportMaker getReportMaker() {
		return reportMaker;
	}

	public void setReportMaker(BaseReportMaker reportMaker) {
		this.reportMaker = reportMaker;
	}

	public EditableArea() {
		this.getStyleClass().add("editable-area");
		// Keeps the :editable CSS pseudo-class in step with the property; the property starts
		// false, so the class is off until setEditable(true) is called.
		editable.addListener(e -> pseudoClassStateChanged(EDITABLE_PSEUDO_CLASS, editable.get()));

		this.setWrapText(true);

		this.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (!isEditable()) {
					return;
				}

				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					// Primary button pressed

					if (reportMaker == null) {
						return;
					}
					// The user data must hold the item key; an unknown key makes Find return null
					// and the click is ignored.
					RMItem ri = reportMaker.Find(getUserData().toString());
					if (ri == null) {
						return;
					}

					Dialog<String> dialog = new Dialog<>();
					dialog.setTitle("Edit report content");
					DialogPane dialogPane = dialog.getDialogPane();
					dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

					Label textOrigin = new Label("Original content");
					TextArea textAreaOrigin = new TextArea(ri.getOriginalText());
					textAreaOrigin.setPrefHeight(50);
					textAreaOrigin.setEditable(false);

					// Prefilled with the item's additional text, or with the original text when
					// that is blank, so the user always starts from some content.
					TextArea textArea = new TextArea(ri.additional_text.get());

					HBox hbox = new HBox();
					Label textChanged = new Label("Modified Content");
					Button btnReset = new Button("Reset");
					// Reset only refills the editor; nothing is stored until OK is pressed.
					btnReset.setOnAction(e -> {
						textArea.setText(ri.getOriginalText());
					});
					Region rgnSpacer = new Region();
					HBox.setHgrow(rgnSpacer, Priority.ALWAYS);
					hbox.getChildren().addAll(textChanged, rgnSpacer, btnReset);

					if (textArea.getText().isBlank()) {
						textArea.setText(ri.getOriginalText());
					}
					textArea.setPrefHeight(50);
					textArea.positionCaret(textArea.getText().length());
					dialogPane.setContent(new VBox(10, textOrigin, textAreaOrigin, hbox, textArea));
					// Deferred so that the focus request runs after showAndWait has put the dialog
					// on screen.
					Platform.runLater(() -> textArea.requestFocus());
					// Cancel or closing the dialog maps to null, which showAndWait turns into an
					// empty Optional, so the update below is skipped.
					dialog.setResultConverter((ButtonType button) -> {
						if (button == ButtonType.OK) {
							return textArea.getText();
						}
						return null;
					});

					Optional<String> optionalResult = dialog.showAndWait();
					optionalResult.ifPresent((String text) -> {
						reportMaker.UpdateAdditionalText(getUserData().toString(), text);
						reportMaker.needUpdate.set(true);
					});

					// The event is consumed only when the dialog was actually shown; the early
					// returns let the click propagate.
					mouseEvent.consume();
				}
			}
		});
	}

	public EditableArea(String strText) {
		this();
		setOriginalText(strText);
	}

	public void setOriginalText(String strText) {
		originaltext.set(strText);
		// The label shows only the converted form, so changing the indent later has no effect
		// until setOriginalText runs again.
		setText(convertIndent());
	}

	protected String convertIndent() {
		String ori = originaltext.get();
		// Example: indent 3 puts three spaces before the whole text, which then wraps normally.
		if (getFirstlineIndent() > 0) {
			String strIndent = "";

			for (int n = 0; n < getFirstlineIndent(); ++n) {
				strIndent += " ";
			}

			return strIndent + ori;
		} else if (getFirstlineIndent() < 0) {
			return convertFirstlineIndent(ori, Math.abs(getFirstlineIndent()));

		} else {
			return ori;
		}
	}

	protected String convertFirstlineIndent(String strText, int indent) {
		// Both limits come from the max width, so a positive max width must be set before
		// conversion. The second limit is then reduced by the rendered width of the indent spaces.
		double limitWidthFirst = this.getMaxWidth();
		double limitWidthSecond = limitWidthFirst;
		String strIndent = "";
		for (int n = 0; n < Math.abs(indent); ++n) {
			strIndent += " ";
		}
		Text theTextSpace = new Text(strIndent);
		theTextSpace.setFont(this.getFont());
		theTextSpace.maxWidth(limitWidthFirst);
		Bounds tb = theTextSpace.getBoundsInLocal();
		// Example: a max width of 200 and indent spaces measuring 10 give 190 for every line after
		// the first visual line.
		limitWidthSecond = limitWidthFirst - tb.getWidth();

		// \R matches any line-break sequence, so each existing paragraph is handled separately and
		// then rejoined with the platform separator.
		String[] lines = strText.split("\\R");
		StringJoiner sj = new StringJoiner(System.lineSeparator());
		for (int n = 0; n < lines.length; ++n) {
			double limitWidth = n == 0 ? limitWidthFirst : limitWidthSecond;
			Text theText = new Text(lines[n]);
			theText.setFont(this.getFont());
			theText.maxWidth(limitWidth);
			Bounds tb1 = theText.getBoundsInLocal();
			double width = tb1.getWidth();
			if (width > limitWidth) {
				// Greedy word packing: each word is tried on the current line and measured
				// together with its trailing space.
				String[] words = lines[n].split(" ");
				// Later paragraphs start indented like their unwrapped form.
				String tempString = n == 0 ? "" : strIndent;
				int linec = 0;
				for (String word : words) {
					// Only the very first visual line of the first paragraph gets the full width;
					// every other line loses the indent width.
					limitWidth = n == 0 && linec == 0 ? limitWidthFirst : limitWidthSecond;
					theText.maxWidth(limitWidth);
					theText.setText(tempString + word + " ");
					// Widths are scaled by WIDTH_CORRECTION_VALUE; for example, a measured 175
					// becomes 192.5 and breaks against a limit of 190.
					double calcwidth = theText.getBoundsInLocal().getWidth() * WIDTH_CORRECTION_VALUE;
					if (calcwidth > limitWidth) {
						++linec;
						// A blank pending line is not emitted, so a word too wide for the first
						// line is not preceded by an empty line.
						if (!tempString.isBlank()) {
							sj.add(tempString);
						}
						// Each continuation line starts with the indent spaces, which produces the
						// hanging indent.
						tempString = strIndent + word;
						tempString += " ";
					} else {
						tempString += word;
						tempString += " ";
					}
				}
				// Drops the single trailing space added after the last word.
				if (tempString.endsWith(" ")) {
					tempString = tempString.substring(0, tempString.length() - 1);
				}
				if (!tempString.isBlank()) {
					sj.add(tempString);
				}
			} else {
				// 한 줄에 집어넣을 수 있으면 그대로 붙임.
				if (n == 0) {
					// 첫쨰 줄은 들여쓰기 없이
					sj.add(lines[n]);
				} else {
					// 두번째 줄부터는 들여쓰기
					sj.add(strIndent + lines[n]);
				}
			}
		}

		return sj.toString();

	}

}
