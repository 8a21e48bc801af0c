package elbelor.rpt;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One report item: the text the report maker wrote and the user's modified text.
 */
public class RMItem {
	private final String originalText;
	/**
	 * Starts as an empty string, not null; only this text changes, and the original stays as
	 * constructed.
	 */
	public StringProperty additional_text = new SimpleStringProperty("");

	public RMItem(String originalText) {
		this.originalText = originalText;
	}

	public String getOriginalText() {
		return originalText;
	}
}
