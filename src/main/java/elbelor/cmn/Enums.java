package elbelor.cmn;

public class Enums {

	public enum QRProtocol {
		Move, Get;

		/** An unknown or null name gives Move. */
		public static QRProtocol getType(String s) {
			// Matching ignores case, so "get" and "GET" both give Get.
			for (QRProtocol p : values())
				if (p.name().equalsIgnoreCase(s)) return p;
			return Move;
		}
	}

	/** Declared in mammography order; the mg_order sort uses this order. */
	public enum MGViewPosition {
		/**
		 * Undefined is last, so views without a known position sort after all the others.
		 */
		RCC, LCC, RMLO, LMLO, RAP, LAP, Undefined
	}

	public enum MGSortType {
		none, right_left, mg_order
	}

	public enum ImageSortType {
		instance_no_asc, instance_no_des, study_time_asc, study_time_des, slice_location_asc, slice_location_des, sop_instance_asc, sop_instance_des
	}

	/** Kind of content in a study, shown as an icon in the study table. */
	public enum ContentType {
		/**
		 * Only Video sets iconInverse.
		 */
		Image("/res/img/ct_image.png", false), Video("/res/img/ct_video.png", true), PDF("/res/img/ct_pdf.png", false);

		private final String iconResource;
		private final boolean iconInverse;

		ContentType(String iconResource, boolean iconInverse) {
			this.iconResource = iconResource;
			this.iconInverse = iconInverse;
		}

		public String getIconResource() {
			return iconResource;
		}

		public boolean isIconInverse() {
			return iconInverse;
		}
	}

	/** Kind of report stored for a study, shown as an icon in the study table. */
	public enum ReportType {
		Report("/res/img/rt_report.png"), GeneralReport("/res/img/rt_general.png");

		private final String iconResource;

		ReportType(String iconResource) {
			this.iconResource = iconResource;
		}

		public String getIconResource() {
			return iconResource;
		}
	}
}
