package mview.plugin.ctr;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import mview.plugin.mod.AmText;
import mview.plugin.mod.DrawerModel;
import mview.plugin.mod.Segmentation;

/**
 * One image of a study with its diagnosis: the lesions (auto segmentations), the user-drawn
 * (custom) segmentations, the scores, the category and what is sent to the report server.
 */
public class BiRadsImageModel {
	/**
	 * Null until setImg; getImg returns it as stored.
	 */
	private BufferedImage img = null;
	/**
	 * The lists and the drawer model are final: callers fill them through the getters and cannot
	 * replace them.
	 */
	private final List<BiRadsDataModel> listBiRadsDataModel = new ArrayList<BiRadsDataModel>();
	private final List<Segmentation> listCustomSeg = new ArrayList<Segmentation>();
	private final DrawerModel drawerModel = new DrawerModel();
	/**
	 * Empty, not null, until set; the setters store whatever they get, null included.
	 */
	private String strSopInstUid = "";
	private String strTag = "";
	/**
	 * Before a diagnosis the category is C0 and both scores are 0.
	 */
	private BiRadsDataModel.Category category = BiRadsDataModel.Category.C0;
	private double diseaseScore = 0;
	private double malignantScore = 0;
	private String posStr = "";
	/**
	 * Null until setAmDiagText.
	 */
	private AmText amDiagText = null;

	public void setImg(BufferedImage img) {
		this.img = img;
	}

	public BufferedImage getImg() {
		return img;
	}

	public List<BiRadsDataModel> getListBiRadsDataModel() {
		return listBiRadsDataModel;
	}

	public List<Segmentation> getListCustomSeg() {
		return listCustomSeg;
	}

	public DrawerModel getDrawerModel() {
		return drawerModel;
	}

	public void setStrSopInstUid(String strSopInstUid) {
		this.strSopInstUid = strSopInstUid;
	}

	public String getStrSopInstUid() {
		return strSopInstUid;
	}

	public void setStrTag(String strTag) {
		this.strTag = strTag;
	}

	/** Kept on the drawer model, which sends it. */
	public void setStrManufacturer(String strManufacturer) {
		drawerModel.setManufacturer(strManufacturer);
	}

	public void setCategory(BiRadsDataModel.Category category) {
		this.category = category;
	}

	/** C0 until set. */
	public BiRadsDataModel.Category getCategory() {
		return category;
	}

	public void setDiseaseScore(double diseaseScore) {
		this.diseaseScore = diseaseScore;
	}

	public void setMalignantScore(double malignantScore) {
		this.malignantScore = malignantScore;
	}

	/** Position text read by OCR. */
	public void setPosStr(String posStr) {
		this.posStr = posStr;
	}

	public void setAmDiagText(AmText amDiagText) {
		this.amDiagText = amDiagText;
	}
}
