/*
 * Stores the measured shape, margin and intensity features of one lesion next to its segmentation.
 * Each value is written by its own setter and keeps its default (0, an empty list, empty size
 * text, a null segmentation) until then.
 */
package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;

import mview.plugin.mod.Segmentation;

/**
 * BI-RADS features of one segmented lesion, as returned by the AI server, with its
 * segmentation.
 */
public class BiRadsDataModel {
	/** BI-RADS categories; the ordinal rises with severity. */
	public enum Category {
		/**
		 * Declaration order fixes the ordinals, so inserting a constant shifts every later one and
		 * changes any comparison made by ordinal.
		 */
		C0, C2, C3, C4, C4A, C4B, C4C, C5
	}

	private Segmentation segmentation = null;
	private double sharpness;
	private double sizeRatio;
	private double ovality;
	private double irregularity;
	private double haloIntensity;
	private double massFatIntensityRatio;
	private double calcificity;
	private double acousticRatio;
	/**
	 * Both lists start empty. Their setters store the caller's list itself, so later changes to
	 * that list show here, and passing null replaces the empty default.
	 */
	private List<Double> convexDefects = new ArrayList<Double>();
	private List<Double> marginAngles = new ArrayList<Double>();
	/**
	 * Empty until the OCR size text is set.
	 */
	private String sizeAsMm_UserDefined = "";

	public void setSegmentation(Segmentation segmentation) {
		this.segmentation = segmentation;
	}

	/** May be null. */
	public Segmentation getSegmentation() {
		return segmentation;
	}

	public void setSharpness(double sharpness) {
		this.sharpness = sharpness;
	}

	public void setSizeRatio(double sizeRatio) {
		this.sizeRatio = sizeRatio;
	}

	public void setOvality(double ovality) {
		this.ovality = ovality;
	}

	public void setIrregularity(double irregularity) {
		this.irregularity = irregularity;
	}

	public void setHaloIntensity(double haloIntensity) {
		this.haloIntensity = haloIntensity;
	}

	public void setMassFatIntensityRatio(double massFatIntensityRatio) {
		this.massFatIntensityRatio = massFatIntensityRatio;
	}

	public void setCalcificity(double calcificity) {
		this.calcificity = calcificity;
	}

	public void setAcousticRatio(double acousticRatio) {
		this.acousticRatio = acousticRatio;
	}

	public void setConvexDefects(List<Double> convexDefects) {
		this.convexDefects = convexDefects;
	}

	public void setMarginAngles(List<Double> marginAngles) {
		this.marginAngles = marginAngles;
	}

	/** The size text read by OCR, e.g. "1.20x0.85". */
	public void setSizeAsMm_UserDefined(String s) {
		sizeAsMm_UserDefined = s;
	}
}
