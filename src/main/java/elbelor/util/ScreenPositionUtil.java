package elbelor.util;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX screens under stages and screen points.
 */
public class ScreenPositionUtil {
	protected static Logger log = LoggerFactory.getLogger(ScreenPositionUtil.class);

	/** The screen holding most of the stage; null for a null or unplaced stage, or without the FX toolkit. */
	public static Screen getStageScreen(Stage stage) {
		if (stage == null || Double.isNaN(stage.getX()) || Double.isNaN(stage.getY())) {
			return null;
		}
		try {
			// NaN or sub-pixel sizes become 1, so an unsized stage still gives a 1×1 rectangle at
			// its corner.
			double w = Double.isNaN(stage.getWidth()) ? 1 : Math.max(1, stage.getWidth());
			double h = Double.isNaN(stage.getHeight()) ? 1 : Math.max(1, stage.getHeight());
			Rectangle2D rc = new Rectangle2D(stage.getX(), stage.getY(), w, h);
			Screen best = null;
			double bestArea = 0;
			for (Screen s : Screen.getScreensForRectangle(rc)) {
				Rectangle2D b = s.getBounds();
				// Overlap area of stage and screen, e.g. a 100×100 stage at x = 1870 on a
				// 1920-wide screen overlaps 50 × 100 = 5000.
				double a = Math.max(0, Math.min(b.getMaxX(), rc.getMaxX()) - Math.max(b.getMinX(), rc.getMinX()))
						* Math.max(0, Math.min(b.getMaxY(), rc.getMaxY()) - Math.max(b.getMinY(), rc.getMinY()));
				// The first screen is taken even with zero overlap; on a tie the earlier screen
				// stays.
				if (best == null || a > bestArea) {
					best = s;
					bestArea = a;
				}
			}
			return best;
		} catch (Exception e) {
			log.debug("getStageScreen failed", e);
			return null;
		}
	}

	/**
	 * Output scale of the screen under the screen pixel (x, y); 1.0 if none. The point is matched
	 * against each screen's bounds in pixels (logical bounds times its scale), then in logical units.
	 */
	public static double getDisplayScaleFactor(int x, int y) {
		try {
			for (Screen s : Screen.getScreens()) {
				Rectangle2D b = s.getBounds();
				double sx = s.getOutputScaleX(), sy = s.getOutputScaleY();
				// Bounds are logical; times the scale they give pixel ranges, e.g. at scale 1.5 a
				// 1920-wide screen at 0 covers pixels 0 to 2879.
				if (x >= b.getMinX() * sx && x < b.getMaxX() * sx && y >= b.getMinY() * sy && y < b.getMaxY() * sy) {
					return sx;
				}
			}
			// Used when no pixel range matched: (x, y) is read as logical coordinates.
			for (Screen s : Screen.getScreens()) {
				if (s.getBounds().contains(x, y)) {
					return s.getOutputScaleX();
				}
			}
		} catch (Exception e) {
			log.debug("getDisplayScaleFactor failed", e);
		}
		return 1.0;
	}
}
