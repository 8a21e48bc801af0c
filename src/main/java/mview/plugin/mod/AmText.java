package mview.plugin.mod;

import javafx.geometry.VPos;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A text annotation anchored (top-left) at an image position and placed on a pane through a
 * Viewport. Call order: detach, setSorcData, reattach, resetDest.
 */
public class AmText {
	protected static Logger log = LoggerFactory.getLogger(AmText.class);

	private String text = "";
	private double sx = 0, sy = 0;
	private Color color = Color.WHITE;
	private String fontFamily = "Arial";
	private FontWeight fontWeight = FontWeight.NORMAL;
	private double textSize = 13;

	private AnchorPane pane = null;
	private Text node = null;

	public void setColor(Color color) {
		this.color = color;
		style();
	}

	public Color getColor() {
		return color;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
		style();
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontWeight(FontWeight fontWeight) {
		this.fontWeight = fontWeight;
		style();
	}

	public FontWeight getFontWeight() {
		return fontWeight;
	}

	public void setTextSize(double textSize) {
		this.textSize = textSize;
		style();
	}

	public double getTextSize() {
		return textSize;
	}

	/** The text and its anchor in image pixels. */
	public void setSorcData(String text, double x, double y) {
		this.text = text;
		sx = x;
		sy = y;
		// Before the first reattach there is no node yet; reattach copies the stored text onto it
		// then.
		if (node != null) node.setText(text);
	}

	public String getText() {
		return text;
	}

	/** Safe when not attached. */
	public void detach() {
		// The node is kept after removal, so its style and text survive a later reattach.
		if (pane != null) pane.getChildren().remove(node);
		pane = null;
	}

	public void reattach(AnchorPane pane) {
		// Detaching first means reattaching to the same pane never adds the node to its children
		// twice, which JavaFX rejects.
		detach();
		if (node == null) {
			node = new Text();
			// A TOP origin makes setY place the top of the glyphs at the anchor, as the top-left
			// anchoring requires.
			node.setTextOrigin(VPos.TOP);
			// Clicks pass through the label to the pane below.
			node.setMouseTransparent(true);
			style();
		}
		node.setText(text);
		this.pane = pane;
		pane.getChildren().add(node);
	}

	/** Places the text at the pane position of its image anchor. */
	public void resetDest(Viewport vp) {
		// Calling this before any reattach does nothing.
		if (node == null) return;
		Pt d = vp.src2dst(sx, sy, 0);
		node.setX(d.x);
		node.setY(d.y);
	}

	private void style() {
		// Style changes made before the node exists stay in the fields and are applied when
		// reattach creates it.
		if (node == null) return;
		node.setFill(color);
		node.setFont(Font.font(fontFamily, fontWeight, textSize));
	}
}
