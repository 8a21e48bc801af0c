package elbelor.geom;

/**
 * 2D point (x, y). Field names are read by Gson.
 */
public class Pt {
	/**
	 * Public fields with no checks.
	 */
	public double x, y;

	public Pt() {
	}

	public Pt(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
