package mview.plugin.ctr;

/**
 * Category data of the smart report; the report keeps one and reads nothing from it yet.
 */
public class SmartReportCategoryDataModel {
	/**
	 * There are no fields, so all instances are alike.
	 */
	public SmartReportCategoryDataModel() {
	}
}
