/*
 * Holds one lesion row of a stored smart report. The full constructor fills the descriptor codes,
 * size, position and categories; the second image number, group number, segmentation and image are
 * set afterwards through their own setters. The ten *_B flags, imgView, lrIdx and btnId are JavaFX
 * properties whose setters replace the property object rather than its value.
 */
package mview.plugin.ctr;

import java.awt.image.BufferedImage;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import mview.plugin.mod.Segmentation;

/**
 * One lesion row of a stored smart report: image numbers, anatomical plane, size, position,
 * categories and the BI-RADS descriptor codes, with the per-column check flags (*_B) and the
 * image shown for the row. surroundingTissue holds seven 0/1 flags: EMPTY, DC, CLC, E, AD, ST,
 * SRI.
 */
public class TableModel {
	/**
	 * All int codes default to 0; imgNum2 and groupNumber stay at 0 when their setters are never
	 * called.
	 */
	private int segId, imgNum, imgNum2, anatomicalPlane, nature, groupNumber;
	private String size = "", position = "", modifiableCategory = "", category = "";
	private int echoPattern, shape, orientation, margin, lesionBoundary, acousticPosterior;
	/**
	 * Defaults to seven zeros. The full constructor replaces it with the caller's array, which is
	 * kept by reference and whose length is not checked here.
	 */
	private int[] surroundingTissue = new int[7];
	private int calcifications, lymphNodes, vascularity;
	/**
	 * Final and starting empty; callers set its value through the returned property.
	 */
	private final StringProperty image_number_list_P = new SimpleStringProperty("");
	private Segmentation segmentation = null;
	/**
	 * Each check flag starts true, so every descriptor column is checked until a setter supplies
	 * another property.
	 */
	private BooleanProperty echo_pattern_B = new SimpleBooleanProperty(true);
	private BooleanProperty shape_B = new SimpleBooleanProperty(true);
	private BooleanProperty orientation_B = new SimpleBooleanProperty(true);
	private BooleanProperty margin_B = new SimpleBooleanProperty(true);
	private BooleanProperty lesion_boundary_B = new SimpleBooleanProperty(true);
	private BooleanProperty acoustic_posterior_B = new SimpleBooleanProperty(true);
	private BooleanProperty surrounding_tissue_B = new SimpleBooleanProperty(true);
	private BooleanProperty calcifications_B = new SimpleBooleanProperty(true);
	private BooleanProperty lymph_nodes_B = new SimpleBooleanProperty(true);
	private BooleanProperty vascularity_B = new SimpleBooleanProperty(true);
	private IntegerProperty imgView = new SimpleIntegerProperty(0);
	private IntegerProperty lrIdx = new SimpleIntegerProperty(0);// 0 unused, 1 before, 2 after
	/**
	 * Null until setImage.
	 */
	private BufferedImage image = null;
	private StringProperty btnId = new SimpleStringProperty("");

	/**
	 * Leaves every field at its default: 0 codes, empty strings, seven zero tissue flags, and a
	 * null segmentation and image.
	 */
	public TableModel() {
	}

	/**
	 * Takes one image number; the second is added with setImage_number2 and the group with
	 * setGroup_number.
	 */
	public TableModel(int segId, int imgNum, int anatomicalPlane, String size, int nature, String position, String modifiableCategory, String category, int echoPattern, int shape, int orientation, int margin, int lesionBoundary, int acousticPosterior, int[] surroundingTissue, int calcifications, int lymphNodes, int vascularity) {
		this.segId = segId;
		this.imgNum = imgNum;
		this.anatomicalPlane = anatomicalPlane;
		this.size = size;
		this.nature = nature;
		this.position = position;
		this.modifiableCategory = modifiableCategory;
		this.category = category;
		this.echoPattern = echoPattern;
		this.shape = shape;
		this.orientation = orientation;
		this.margin = margin;
		this.lesionBoundary = lesionBoundary;
		this.acousticPosterior = acousticPosterior;
		this.surroundingTissue = surroundingTissue;
		this.calcifications = calcifications;
		this.lymphNodes = lymphNodes;
		this.vascularity = vascularity;
	}

	public void setImage_number2(int imgNum2) {
		this.imgNum2 = imgNum2;
	}

	/** Comma list of the image numbers the lesion is seen on. */
	public StringProperty getImage_number_list_P() {
		return image_number_list_P;
	}

	public void setGroup_number(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	public void setSegmentation(Segmentation segmentation) {
		this.segmentation = segmentation;
	}

	/**
	 * Like the other property setters, this replaces the property itself, so bindings made to the
	 * old property do not follow.
	 */
	public void setEcho_pattern_B(BooleanProperty b) {
		echo_pattern_B = b;
	}

	public void setShape_B(BooleanProperty b) {
		shape_B = b;
	}

	public void setOrientation_B(BooleanProperty b) {
		orientation_B = b;
	}

	public void setMargin_B(BooleanProperty b) {
		margin_B = b;
	}

	public void setLesion_boundary_B(BooleanProperty b) {
		lesion_boundary_B = b;
	}

	public void setAcoustic_posterior_B(BooleanProperty b) {
		acoustic_posterior_B = b;
	}

	public void setSurrounding_tissue_B(BooleanProperty b) {
		surrounding_tissue_B = b;
	}

	public void setCalcifications_B(BooleanProperty b) {
		calcifications_B = b;
	}

	public void setLymph_nodes_B(BooleanProperty b) {
		lymph_nodes_B = b;
	}

	public void setVascularity_B(BooleanProperty b) {
		vascularity_B = b;
	}

	public void setImgView(IntegerProperty imgView) {
		this.imgView = imgView;
	}

	public void setLrIdx(IntegerProperty lrIdx) {
		this.lrIdx = lrIdx;
	}

	/**
	 * Kept by reference; a null image is accepted.
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public void setBtnId(StringProperty btnId) {
		this.btnId = btnId;
	}
}
