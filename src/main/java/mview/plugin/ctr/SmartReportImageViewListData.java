package mview.plugin.ctr;

/**
 * Image list data of the smart report, built on its table model.
 */
public class SmartReportImageViewListData {
	/**
	 * The given table model itself, not a copy.
	 */
	private final TableModel tableModel;

	public SmartReportImageViewListData(TableModel tableModel) {
		this.tableModel = tableModel;
	}
}
