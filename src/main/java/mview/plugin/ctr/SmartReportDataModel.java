package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import elbelor.mod.UserModel;

/**
 * What the smart report window is opened with: the study, its image models and diagnosis
 * states (matched by index), the user and the stage to go back to.
 */
public class SmartReportDataModel {
	private BiRadsStudyModel studyModel = null;
	private String stdInstUid = "";
	private UserModel userModel = null;
	private String reportWriter = "";
	/**
	 * Empty by default. The setters and the study constructor replace the lists with the given
	 * ones, not with copies.
	 */
	private List<BiRadsImageModel> listImgModel = new ArrayList<BiRadsImageModel>();
	/**
	 * Entry i describes the same image as entry i of listImgModel, so both lists must keep the
	 * same order and size.
	 */
	private List<SingleDiagInfoModel> listDiag = new ArrayList<SingleDiagInfoModel>();
	private Stage backStage = null;

	public SmartReportDataModel() {
	}

	public SmartReportDataModel(BiRadsStudyModel studyModel) {
		this.studyModel = studyModel;
		// Shares the study's list, so a change through either object shows in both.
		listImgModel = studyModel.getListImgModel();
	}

	public void setStdInstUid(String stdInstUid) {
		this.stdInstUid = stdInstUid;
	}

	public void setUserModel(UserModel userModel) {
		this.userModel = userModel;
	}

	/** May be null. */
	public UserModel getUserModel() {
		return userModel;
	}

	public void setReportWriter(String reportWriter) {
		this.reportWriter = reportWriter;
	}

	public void setListImgModel(List<BiRadsImageModel> listImgModel) {
		this.listImgModel = listImgModel;
	}

	public List<BiRadsImageModel> getListImgModel() {
		return listImgModel;
	}

	public void setListDiag(List<SingleDiagInfoModel> listDiag) {
		this.listDiag = listDiag;
	}

	public List<SingleDiagInfoModel> getListDiag() {
		return listDiag;
	}

	/** The drawer window, hidden while the report is open. */
	public void setBackStage(Stage backStage) {
		this.backStage = backStage;
	}

	/** Null when the report was not opened by the drawer. */
	public Stage getBackStage() {
		return backStage;
	}
}
