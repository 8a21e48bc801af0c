/*
 * Holds report items under string keys in insertion order. Add replaces the item for a key already
 * present, and UpdateAdditionalText edits one item's additional text in place.
 */
package elbelor.rpt;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Report items by key; needUpdate is set when the user changed one.
 */
public class BaseReportMaker {
	public BooleanProperty needUpdate = new SimpleBooleanProperty(false);

	private final Map<String, RMItem> items = new LinkedHashMap<>();

	public void Add(String key, RMItem item) {
		items.put(key, item);
	}

	public RMItem Find(String key) {
		return items.get(key);
	}

	/**
	 * Unknown keys are ignored without an error.
	 */
	public void UpdateAdditionalText(String key, String text) {
		RMItem ri = items.get(key);
		if (ri != null) ri.additional_text.set(text);
	}
}
