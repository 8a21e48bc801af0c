/*
 * Backs one row of a JavaFX table. The shown columns are StringProperty objects created once and
 * updated in place through the *_S setters, so bound cells refresh; the check box is a swappable
 * BooleanProperty and the SOP id is a plain string.
 */
package mview.plugin.ctr;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A row of the custom segment list: one stored record. Each *_S setter sets the property the
 * table column shows (*_P).
 */
public class CustomSegModel {
	/**
	 * Not final: setChecked swaps the whole property, so anything bound or listening to the
	 * previous object keeps watching that one.
	 */
	private BooleanProperty checked = new SimpleBooleanProperty(false);
	/**
	 * A plain String rather than a property, so changing it fires no notifications.
	 */
	private String SOPId = "";
	/**
	 * Each column property is final and starts as an empty string; only its value ever changes.
	 */
	private final StringProperty patientId = new SimpleStringProperty("");
	private final StringProperty patientName = new SimpleStringProperty("");
	private final StringProperty patientAge = new SimpleStringProperty("");
	private final StringProperty studyTime = new SimpleStringProperty("");
	private final StringProperty createTime = new SimpleStringProperty("");
	private final StringProperty serialNumber = new SimpleStringProperty("");
	private final StringProperty tag = new SimpleStringProperty("");
	private final StringProperty tag2 = new SimpleStringProperty("");

	public BooleanProperty getChecked() {
		return checked;
	}

	public void setChecked(BooleanProperty checked) {
		this.checked = checked;
	}

	public String getSOPId() {
		return SOPId;
	}

	public void setSOPId(String SOPId) {
		this.SOPId = SOPId;
	}

	public void setPatientId_S(String s) {
		patientId.set(s);
	}

	public StringProperty getPatientId_P() {
		return patientId;
	}

	public void setPatientName_S(String s) {
		patientName.set(s);
	}

	public StringProperty getPatientName_P() {
		return patientName;
	}

	public void setPatientAge_S(String s) {
		patientAge.set(s);
	}

	public StringProperty getPatientAge_P() {
		return patientAge;
	}

	public void setStudyTime_S(String s) {
		studyTime.set(s);
	}

	public StringProperty getStudyTime_P() {
		return studyTime;
	}

	public void setCreateTime_S(String s) {
		createTime.set(s);
	}

	public StringProperty getCreateTime_P() {
		return createTime;
	}

	public void setSerialNumber_S(String s) {
		serialNumber.set(s);
	}

	/**
	 * The *_S getters read the property's current value.
	 */
	public String getSerialNumber_S() {
		return serialNumber.get();
	}

	public StringProperty getSerialNumber_P() {
		return serialNumber;
	}

	public void setTag_S(String s) {
		tag.set(s);
	}

	public String getTag_S() {
		return tag.get();
	}

	public StringProperty getTag_P() {
		return tag;
	}

	public void setTag2_S(String s) {
		tag2.set(s);
	}

	public String getTag2_S() {
		return tag2.get();
	}

	public StringProperty getTag2_P() {
		return tag2;
	}
}
