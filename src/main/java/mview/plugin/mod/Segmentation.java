package mview.plugin.mod;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One segmented lesion in image pixels: the outline vertices, the area, the major axis pt1-pt2
 * and the pixel spacing (mm per pixel). It is drawn on a pane through a Viewport; all its nodes
 * sit in one Group, so one detachGui() removes them.
 */
public class Segmentation {
	protected static Logger log = LoggerFactory.getLogger(Segmentation.class);

	private List<Pt> vtx = new ArrayList<Pt>();
	private double area = 0;
	private Pt pt1 = null, pt2 = null;
	/**
	 * Used until setPixelSpacing is called.
	 */
	private double pxlspcX = 0.08, pxlspcY = 0.08;
	private Pt ltPt = null, rbPt = null;
	private int id = 0;
	private int groupId = 0;
	private boolean groupLock = false;
	private String sopInstUid = "";
	private String type = "Auto";// "Custom" for user-drawn segments
	private boolean bAxisVisible = false;
	private boolean bPolyline = false;

	private AnchorPane pane = null;
	private Group grp = null;
	private ObservableList<Double> outlinePts = null;
	private Line axis = null;
	private Text txDetail = null;

	public Segmentation() {
	}

	/** Copies the data, not the GUI nodes. */
	public Segmentation(Segmentation src) {
		// The points are copied, so moving a vertex of the copy leaves the source outline as it
		// is.
		for (Pt p : src.vtx) vtx.add(new Pt(p.x, p.y));
		area = src.area;
		pt1 = cp(src.pt1);
		pt2 = cp(src.pt2);
		pxlspcX = src.pxlspcX;
		pxlspcY = src.pxlspcY;
		ltPt = cp(src.ltPt);
		rbPt = cp(src.rbPt);
		id = src.id;
		groupId = src.groupId;
		groupLock = src.groupLock;
		sopInstUid = src.sopInstUid;
		type = src.type;
		bAxisVisible = src.bAxisVisible;
		bPolyline = src.bPolyline;
	}

	public Segmentation(List<Pt> vtx, double area, Pt pt1, Pt pt2) {
		// The list is kept as given, as in setVtx.
		this.vtx = vtx;
		this.area = area;
		this.pt1 = pt1;
		this.pt2 = pt2;
	}

	private static Pt cp(Pt p) {
		return p == null ? null : new Pt(p.x, p.y);
	}

	/** The list itself is kept, so callers may add to getVtx() and set it back. */
	public void setVtx(List<Pt> vtx) {
		this.vtx = vtx;
	}

	public List<Pt> getVtx() {
		return vtx;
	}

	/** set lt_pt, rb_pt from the bounding box of the vertices */
	public void setBound(Rectangle rc) {
		ltPt = new Pt(rc.getX(), rc.getY());
		rbPt = new Pt(rc.getX() + rc.getWidth(), rc.getY() + rc.getHeight());
	}

	public void setArea(double area) {
		this.area = area;
	}

	/** Major axis start, image pixels. */
	public void setPt1(double x, double y) {
		pt1 = new Pt(x, y);
	}

	/** Major axis end, image pixels. */
	public void setPt2(double x, double y) {
		pt2 = new Pt(x, y);
	}

	public void setPixelSpacing(double x, double y) {
		pxlspcX = x;
		pxlspcY = y;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSopInstUid(String sopInstUid) {
		this.sopInstUid = sopInstUid;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setGroupLock(boolean groupLock) {
		this.groupLock = groupLock;
	}

	/** Shows the major axis (tumor width arrow) with the outline. */
	public void setAxisVisible(boolean b) {
		bAxisVisible = b;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** true draws an open polyline (while a stroke is drawn), false a closed polygon. */
	public void usePolyline(boolean b) {
		bPolyline = b;
	}

	/** Length of the major axis in mm; 0 without both axis points. */
	public double getDistance() {
		if (pt1 == null || pt2 == null) return 0;
		return Math.hypot((pt2.x - pt1.x) * pxlspcX, (pt2.y - pt1.y) * pxlspcY);
	}

	/** Draws the outline on pane. Calling it again redraws it, it never doubles it. */
	public void attachGui(AnchorPane pane, Viewport vp) {
		attach(pane, vp, false);
	}

	/** For auto (AI) segments; showDetails adds the major axis and the size text. */
	public void attachGui2(AnchorPane pane, Viewport vp, boolean showDetails) {
		attach(pane, vp, showDetails);
	}

	private void attach(AnchorPane pane, Viewport vp, boolean bDetails) {
		// Removes any earlier Group first, so attaching again replaces the nodes instead of adding
		// a second set.
		detachGui();
		Color c = "Custom".equals(type) ? Color.ORANGE : Color.RED;
		grp = new Group();
		// The overlay takes no mouse events, so clicks reach the nodes under it.
		grp.setMouseTransparent(true);
		if (bPolyline) {
			Polyline pl = new Polyline();
			pl.setStroke(c);
			pl.setStrokeWidth(2);
			outlinePts = pl.getPoints();
			grp.getChildren().add(pl);
		} else {
			Polygon pg = new Polygon();
			pg.setStroke(c);
			pg.setStrokeWidth(2);
			// The fill is the stroke colour at 15% opacity.
			pg.setFill(c.deriveColor(0, 1, 1, 0.15));
			outlinePts = pg.getPoints();
			grp.getChildren().add(pg);
		}
		// The axis is made only when both points exist; resetDest reads pt1 and pt2 whenever axis
		// is not null.
		if ((bAxisVisible || bDetails) && pt1 != null && pt2 != null) {
			axis = new Line();
			axis.setStroke(Color.AQUA);
			axis.setStrokeWidth(1.5);
			axis.getStrokeDashArray().addAll(6., 4.);
			grp.getChildren().add(axis);
		}
		if (bDetails) {
			txDetail = new Text();
			txDetail.setFill(Color.AQUA);
			txDetail.setFont(Font.font(12));
			txDetail.setTextOrigin(VPos.BOTTOM);
			grp.getChildren().add(txDetail);
		}
		// Stored before the Group is added, so detachGui can always remove it: pane is never null
		// while grp is set.
		this.pane = pane;
		resetDest(vp);
		pane.getChildren().add(grp);
	}

	/** Safe when not attached. */
	public void detachGui() {
		if (grp != null) pane.getChildren().remove(grp);
		grp = null;
		pane = null;
		outlinePts = null;
		axis = null;
		txDetail = null;
	}

	/** Re-maps the nodes after resize, pan or zoom. */
	public void resetDest(Viewport vp) {
		if (grp == null) return;
		List<Double> l = new ArrayList<Double>();
		// The top-left of the mapped outline anchors the text when no bound is set. With no
		// vertices both stay Double.MAX_VALUE.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		for (Pt p : vtx) {
			Pt d = vp.src2dst(p.x, p.y, 0);
			l.add(d.x);
			l.add(d.y);
			minX = Math.min(minX, d.x);
			minY = Math.min(minY, d.y);
		}
		outlinePts.setAll(l);
		if (axis != null) {
			Pt a = vp.src2dst(pt1.x, pt1.y, 0);
			Pt b = vp.src2dst(pt2.x, pt2.y, 0);
			axis.setStartX(a.x);
			axis.setStartY(a.y);
			axis.setEndX(b.x);
			axis.setEndY(b.y);
		}
		if (txDetail != null) {
			Pt lt = ltPt != null ? vp.src2dst(ltPt.x, ltPt.y, 0) : new Pt(minX, minY);
			// The area is in pixels. Example: 1000 px at 0.08 x 0.08 mm gives 6.4 mm².
			txDetail.setText(String.format("%.1f mm, %.1f mm²", getDistance(), area * pxlspcX * pxlspcY));
			txDetail.setX(lt.x);
			// The text origin is its bottom, so the text ends 2 px above the box top.
			txDetail.setY(lt.y - 2);
		}
	}
}
