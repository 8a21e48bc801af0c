package mview.plugin.mod;

import javafx.scene.Group;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editable rectangle. It keeps a destination rectangle on the pane (x, y, w, h in pane pixels)
 * and a source rectangle on the image (two corners in image pixels); resetDest and resetSorc
 * convert one into the other through a Viewport. Handles are numbered clockwise from the top-left
 * corner: 0 top-left, 1 top, 2 top-right, 3 right, 4 bottom-right, 5 bottom, 6 bottom-left,
 * 7 left; -1 is the body.
 */
public class AmRect {
	protected static Logger log = LoggerFactory.getLogger(AmRect.class);

	private static final double HS = 8;// handle size
	private static final String VP_KEY = "AmRect.viewport";// the viewport last used on a pane

	private final Rc rc = new Rc(0, 0, 0, 0);
	private double sx1 = 0, sy1 = 0, sx2 = 0, sy2 = 0;
	private Color color = Color.YELLOW;
	private Color fill = Color.TRANSPARENT;
	private boolean bShowHandles = true;
	private boolean bVisible = false;// attach() or show() makes it visible
	private int iHandle = -1;
	private double lastX = 0, lastY = 0;

	private AnchorPane pane = null;
	private final Group grp = new Group();
	private final Rectangle body = new Rectangle();
	private final Rectangle[] handles = new Rectangle[8];

	public AmRect() {
		// The group ignores the mouse; select() does the hit tests instead.
		grp.setMouseTransparent(true);
		grp.getChildren().add(body);
		for (int i = 0; i < 8; i++) {
			handles[i] = new Rectangle(HS, HS);
			grp.getChildren().add(handles[i]);
		}
		update();
	}

	/**
	 * Attaches to pane, visible. Non-zero values place the rectangle at (x, y, w, h); a negative
	 * w or h is counted back from the pane's right or bottom edge. All zero keeps the current
	 * rectangle.
	 */
	public void attach(AnchorPane pane, double x, double y, double w, double h) {
		if (x != 0 || y != 0 || w != 0 || h != 0) {
			// e.g. a pane width of 800 with x 100 and w -20 gives 800 - 20 - 100 = 680.
			if (w < 0) w = Math.max(0, pane.getWidth() + w - x);
			if (h < 0) h = Math.max(0, pane.getHeight() + h - y);
			rc.resize(x, y, w, h);
		}
		bVisible = true;
		update();
		// Visible is set before reattaching, so the rectangle shows as soon as it is added.
		reattach(pane);
	}

	/** Attaches to pane keeping the rectangle and its visibility (hidden until shown). */
	public void reattach(AnchorPane pane) {
		// Detaching first keeps the rectangle on one pane at a time.
		detach();
		this.pane = pane;
		pane.getChildren().add(grp);
	}

	public void detach() {
		if (pane != null) pane.getChildren().remove(grp);
		pane = null;
	}

	public void show() {
		bVisible = true;
		update();
	}

	public void hide() {
		bVisible = false;
		update();
	}

	/** Destination rectangle; the values are copied. */
	public void setRc(Rc r) {
		rc.resize(r.x, r.y, r.w, r.h);
		update();
	}

	/** The live destination rectangle. */
	public Rc getRc() {
		return rc;
	}

	public double getY() {
		return rc.y;
	}

	public double getW() {
		return rc.w;
	}

	public double getH() {
		return rc.h;
	}

	public void setShowHandlePoints(boolean b) {
		bShowHandles = b;
		update();
	}

	public void setColor(Color c) {
		color = c;
		update();
	}

	public void setFill(Color c) {
		fill = c;
		update();
	}

	/**
	 * Handle x: 0, 6 and 7 on the left; 1 and 5 in the middle; 2, 3 and 4 on the right.
	 */
	private double hx(int i) {
		return i == 0 || i == 6 || i == 7 ? rc.x : i == 1 || i == 5 ? rc.x + rc.w / 2 : rc.x + rc.w;
	}

	/**
	 * Handle y: 0 to 2 at the top; 3 and 7 in the middle; 4 to 6 at the bottom.
	 */
	private double hy(int i) {
		return i <= 2 ? rc.y : i == 3 || i == 7 ? rc.y + rc.h / 2 : rc.y + rc.h;
	}

	/**
	 * Hit-tests a handle, then the body, at pane coordinates. true when the rectangle is attached
	 * and was hit; the handle id is kept for move().
	 */
	public boolean select(double x, double y) {
		if (pane == null || !bVisible) return false;
		lastX = x;
		lastY = y;
		// Handles are tested before the body and hit within HS of their point, so a click near a
		// corner grabs the handle, even inside the body.
		if (bShowHandles) {
			for (int i = 0; i < 8; i++) {
				if (Math.abs(x - hx(i)) <= HS && Math.abs(y - hy(i)) <= HS) {
					iHandle = i;
					return true;
				}
			}
		}
		// A body hit and a miss both leave -1, which move() takes as the body.
		iHandle = -1;
		return x >= rc.x && x <= rc.x + rc.w && y >= rc.y && y <= rc.y + rc.h;
	}

	/**
	 * Moves the selected handle to (x, y), the opposite side staying; or moves the whole body.
	 * The handle id may change here (see below).
	 */
	public void move(double x, double y) {
		// Working on corners lets one side move while the other stays.
		double x1 = rc.x, y1 = rc.y, x2 = rc.x + rc.w, y2 = rc.y + rc.h;
		switch (iHandle) {
		case -1:
			x1 += x - lastX;
			x2 += x - lastX;
			y1 += y - lastY;
			y2 += y - lastY;
			break;
		case 0: x1 = x; y1 = y; break;
		case 1: y1 = y; break;
		case 2: x2 = x; y1 = y; break;
		case 3: x2 = x; break;
		case 4: x2 = x; y2 = y; break;
		case 5: y2 = y; break;
		case 6: x1 = x; y2 = y; break;
		case 7: x1 = x; break;
		}
		lastX = x;
		lastY = y;
		// a handle dragged across the opposite side becomes the mirrored handle
		if (iHandle >= 0 && x1 > x2) iHandle = new int[] { 2, 1, 0, 7, 6, 5, 4, 3 }[iHandle];
		// e.g. handle 4 dragged above the top becomes 2; dragged past both sides it becomes 6,
		// then 0.
		if (iHandle >= 0 && y1 > y2) iHandle = new int[] { 6, 5, 4, 3, 2, 1, 0, 7 }[iHandle];
		// Normalised so that w and h stay non-negative whichever corner was dragged.
		rc.resize(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		update();
	}

	public int getSelectedHandleId() {
		return iHandle;
	}

	/**
	 * Source rectangle as corners, image pixels. When attached, it is placed at once through the
	 * viewport last used by a rectangle on the same pane (new disease rectangles get no
	 * resetDest).
	 */
	public void setSorcData(double x1, double y1, double x2, double y2) {
		sx1 = x1;
		sy1 = y1;
		sx2 = x2;
		sy2 = y2;
		if (pane != null && pane.getProperties().get(VP_KEY) instanceof Viewport) resetDest((Viewport) pane.getProperties().get(VP_KEY));
	}

	public Pt getSorcLtPt() {
		// The corners may be stored in any order; these getters sort them.
		return new Pt(Math.min(sx1, sx2), Math.min(sy1, sy2));
	}

	public Pt getSorcRbPt() {
		return new Pt(Math.max(sx1, sx2), Math.max(sy1, sy2));
	}

	/** dst -> src */
	public void resetSorc(Viewport vp) {
		// Remembering vp on the pane lets a later setSorcData there place itself.
		if (pane != null) pane.getProperties().put(VP_KEY, vp);
		Pt p1 = vp.dst2src(rc.x, rc.y);
		Pt p2 = vp.dst2src(rc.x + rc.w, rc.y + rc.h);
		setSorcData(p1.x, p1.y, p2.x, p2.y);
	}

	/** src -> dst */
	public void resetDest(Viewport vp) {
		if (pane != null) pane.getProperties().put(VP_KEY, vp);
		Pt p1 = vp.src2dst(sx1, sy1, 0);
		Pt p2 = vp.src2dst(sx2, sy2, 0);
		rc.resize(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
		update();
	}

	private void update() {
		body.setX(rc.x);
		body.setY(rc.y);
		body.setWidth(Math.max(0, rc.w));
		// Clamped for drawing only; rc keeps its own value.
		body.setHeight(Math.max(0, rc.h));
		body.setStroke(color);
		body.setStrokeWidth(2);
		body.setFill(fill);
		grp.setVisible(bVisible);
		for (int i = 0; i < 8; i++) {
			handles[i].setX(hx(i) - HS / 2);
			handles[i].setY(hy(i) - HS / 2);
			handles[i].setFill(color);
			// Hidden handles are also skipped by select(), since both read bShowHandles.
			handles[i].setVisible(bShowHandles);
		}
	}
}
