package elbelor.geom;

/**
 * Rectangle holder. Either (x, y, w, h) or two corners (x1, y1, x2, y2), as the caller uses it;
 * values are stored as given.
 */
public class Rc {
	public double x, y, w, h;

	public Rc(double x, double y, double w, double h) {
		resize(x, y, w, h);
	}

	/**
	 * Not normalised: negative w or h stay as given.
	 */
	public void resize(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
