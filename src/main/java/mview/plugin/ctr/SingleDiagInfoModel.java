/*
 * Keeps the diagnosis state of one image. Scores and rates are plain fields with getters and
 * setters, while the crop, segmentation, view and disease-rectangle lists are created once and
 * returned live, so callers add to and clear them in place. isDisease derives the yes/no result
 * from the disease score alone.
 */
package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.ImageView;

import elbelor.cmn.Viewport;
import elbelor.geom.Rc;

import mview.plugin.mod.AmText;
import mview.plugin.mod.Segmentation;

/**
 * Diagnosis state of one image in the drawer: its viewport, crops (corners x1, y1, x2, y2),
 * scores, segmentations, heat map views, disease rectangles (x, y, w, h) and result text.
 */
public class SingleDiagInfoModel {
	/** Disease score from which the image counts as diseased. */
	private static final double DISEASE_TH = 0.5;

	/**
	 * Null until setViewport is called.
	 */
	private Viewport viewport = null;
	private final List<Rc> cropRcList = new ArrayList<Rc>();
	/**
	 * False until setDiagDone(true); the scores keep their zero defaults until set.
	 */
	private boolean diagDone = false;
	private double disease = 0;
	private double malignant = 0;
	/**
	 * Sensitivity, specificity, PPV and NPV are only stored and returned here; nothing in this
	 * class computes them.
	 */
	private double sensitivity = 0;
	private double specificity = 0;
	private double ppv = 0;
	private double npv = 0;
	/**
	 * Boxed Integer starting at 1, so setRoiCount(null) is accepted and getRoiCount then returns
	 * null.
	 */
	private Integer roiCount = 1;
	/**
	 * These final lists are never replaced; getSegList and the other list getters return these
	 * same objects.
	 */
	private final List<Segmentation> segList = new ArrayList<Segmentation>();
	private final List<ImageView> imgViewSegList = new ArrayList<ImageView>();
	private final List<ImageView> imgViewGradCamList = new ArrayList<ImageView>();
	private final List<Rc> diseaseRcList = new ArrayList<Rc>();
	private AmText amDiagText = null;

	public Viewport getViewport() {
		return viewport;
	}

	public void setViewport(Viewport viewport) {
		this.viewport = viewport;
	}

	public List<Rc> getCropRcList() {
		return cropRcList;
	}

	public boolean getDiagDone() {
		return diagDone;
	}

	public void setDiagDone(boolean diagDone) {
		this.diagDone = diagDone;
	}

	public double getDisease() {
		return disease;
	}

	public void setDisease(double disease) {
		this.disease = disease;
	}

	public double getMalignant() {
		return malignant;
	}

	public void setMalignant(double malignant) {
		this.malignant = malignant;
	}

	/**
	 * The threshold is inclusive: a disease score of 0.5 gives true, and 0.49 gives false.
	 */
	public boolean isDisease() {
		return disease >= DISEASE_TH;
	}

	public double getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(double sensitivity) {
		this.sensitivity = sensitivity;
	}

	public double getSpecificity() {
		return specificity;
	}

	public void setSpecificity(double specificity) {
		this.specificity = specificity;
	}

	public double getPPV() {
		return ppv;
	}

	public void setPPV(double ppv) {
		this.ppv = ppv;
	}

	public double getNPV() {
		return npv;
	}

	public void setNPV(double npv) {
		this.npv = npv;
	}

	/** 1 or 2 ROIs. */
	public Integer getRoiCount() {
		return roiCount;
	}

	public void setRoiCount(Integer roiCount) {
		this.roiCount = roiCount;
	}

	public List<Segmentation> getSegList() {
		return segList;
	}

	public List<ImageView> getImgViewSegList() {
		return imgViewSegList;
	}

	public List<ImageView> getImgViewGradCamList() {
		return imgViewGradCamList;
	}

	public List<Rc> getDiseaseRcList() {
		return diseaseRcList;
	}

	public AmText getAmDiagText() {
		return amDiagText;
	}

	public void setAmDiagText(AmText amDiagText) {
		this.amDiagText = amDiagText;
	}
}
