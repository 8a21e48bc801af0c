package elbelor.geom;

import java.io.Serializable;

/**
 * Size (w, h), e.g. pixel spacing handed over RMI.
 */
public class Sz implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Written by default Java serialisation.
	 */
	public double w, h;

	public Sz(double w, double h) {
		this.w = w;
		this.h = h;
	}
}
