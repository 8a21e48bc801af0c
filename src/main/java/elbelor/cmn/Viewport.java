package elbelor.cmn;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.transform.Affine;

import elbelor.geom.Pt;
import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps image (source) pixels to pane (destination) pixels: the image is fitted into the pane and
 * centred, then zoomed about its centre and panned. dst = paneCentre + (src - imgCentre) * fit *
 * zoom + pan. Building it and setting the image touch no scene graph, so both may run on a worker
 * thread; setImg/setVp must run on the FX thread.
 */
public class Viewport {
	protected static Logger log = LoggerFactory.getLogger(Viewport.class);

	private StudyModel smo;
	private DicomImage img = null;
	private Image fxImg = null;
	private double paneW, paneH;
	/**
	 * These stay 1 until an image is set, so the mapping never divides by zero.
	 */
	private double orgW = 1, orgH = 1;
	private double fitX = 1, fitY = 1;
	private double zoom = 1;
	private double panX = 0, panY = 0;
	private double lastX = 0, lastY = 0;
	private boolean bStretch = false;

	public Viewport(StudyModel smo, double paneW, double paneH) {
		this.smo = smo;
		this.paneW = paneW;
		this.paneH = paneH;
	}

	/**
	 * Sets the image and fits it into the pane, with zoom and pan reset. bStretch fills the pane
	 * in both directions instead of keeping the aspect ratio.
	 */
	public void setDcmImg(DicomImage img, boolean bStretch) {
		this.img = img;
		this.bStretch = bStretch;
		fxImg = null;
		// img must hold a decoded image, or this throws NullPointerException.
		BufferedImage bi = img.getBi();
		orgW = bi.getWidth();
		orgH = bi.getHeight();
		zoom = 1;
		panX = panY = 0;
		fit();
	}

	public DicomImage getImgFirst() {
		return img;
	}

	private void fit() {
		fitX = paneW / orgW;
		fitY = paneH / orgH;
		// For example, pane 800x600 and image 1000x500 give fitX 0.8 and fitY 1.2. Both become
		// 0.8, so the image shows at 800x400.
		if (!bStretch) fitX = fitY = Math.min(fitX, fitY);
	}

	public double getOrgW() {
		return orgW;
	}

	public double getOrgH() {
		return orgH;
	}

	/** Displayed image width in pane pixels. */
	public double getDstW() {
		return orgW * fitX * zoom;
	}

	public double getDstH() {
		return orgH * fitY * zoom;
	}

	/** idx is the frame index; there is one mapping for all frames. */
	public Pt src2dst(double x, double y, int idx) {
		// With the numbers above, zoom 1 and no pan, source (0,0) maps to (400 - 500*0.8, 300 -
		// 250*0.8) = (0, 100).
		return new Pt(paneW / 2 + (x - orgW / 2) * fitX * zoom + panX, paneH / 2 + (y - orgH / 2) * fitY * zoom + panY);
	}

	public Pt dst2src(double x, double y) {
		// Exact inverse of src2dst. Both must change together.
		return new Pt((x - paneW / 2 - panX) / (fitX * zoom) + orgW / 2, (y - paneH / 2 - panY) / (fitY * zoom) + orgH / 2);
	}

	/**
	 * New pane size. bFit re-fits the image to it (zoom and pan are kept); otherwise the scale
	 * stays and the image stays centred. bStretch as in setDcmImg.
	 */
	public void resize(double w, double h, boolean bFit, boolean bStretch) {
		paneW = w;
		paneH = h;
		this.bStretch = bStretch;
		// Without bFit the fit factors stay. The formulas use the new pane centre, so the image
		// stays centred.
		if (bFit) fit();
	}

	/** Start point of a pan. */
	public void click(double x, double y) {
		lastX = x;
		lastY = y;
	}

	/** Pans by the movement since the last click or pan point. */
	public void pan(double x, double y) {
		panX += x - lastX;
		panY += y - lastY;
		lastX = x;
		lastY = y;
	}

	/** One wheel step zooms by 10 %, in (delta > 0) or out, between 0.2 and 20. */
	public void zoom(double delta) {
		if (delta == 0) return;
		zoom *= delta > 0 ? 1.1 : 1 / 1.1;
		// An in step followed by an out step cancels, except where the clamp has cut the first
		// step.
		zoom = Math.max(0.2, Math.min(20, zoom));
	}

	/** Loads the image into the view. */
	public void setImg(ImageView iv) {
		// Converted once per image. setDcmImg clears the cache.
		if (fxImg == null) fxImg = SwingFXUtils.toFXImage(img.getBi(), null);
		iv.setImage(fxImg);
	}

	/**
	 * Sizes the view to the pane and transforms it so the image lands where src2dst puts it.
	 */
	public void setVp(ImageView iv) {
		iv.setPreserveRatio(false);
		iv.setFitWidth(paneW);
		iv.setFitHeight(paneH);
		Bounds b = iv.getLayoutBounds();
		// Empty bounds leave the previous transform in place.
		if (b.getWidth() <= 0 || b.getHeight() <= 0) return;
		double sx = getDstW() / b.getWidth();
		double sy = getDstH() / b.getHeight();
		Pt d = src2dst(0, 0, 0);
		// Scales the view's layout bounds to the displayed image size and moves their corner to
		// src2dst(0,0).
		iv.getTransforms().setAll(new Affine(sx, 0, d.x - b.getMinX() * sx, 0, sy, d.y - b.getMinY() * sy));
	}

	public void release() {
		img = null;
		fxImg = null;
		smo = null;
	}
}
