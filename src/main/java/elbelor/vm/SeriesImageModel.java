/*
 * Holds one image of a series for the viewer. It keeps the trimmed study, series and SOP instance
 * UIDs, the series and image numbers used for sorting, a mammography view position, file paths and
 * an optional DicomImage with the pixels and data set. Pixels and tags are read through getBi and
 * getDs, which return null until a valid DicomImage is set, so getStudydatetime and
 * getSliceLocation fall back to defaults until then. makeBlank builds a placeholder copy that
 * shares one blank picture, loaded once for the class.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.dcm.DcmDataSet;
import elbelor.util.EtcUtil;

public class SeriesImageModel {
    // stdinstuid, srsinstuid, sopinstuid
    private String stdinstuid = null;
    private String srsinstuid = null;
    private String sopinstuid = null;
    private int srsno = 0; // keep for sort
    private int imgno = 0; // keep for sort

    /**
     * Defaults to Undefined, but the constructor and setter store whatever they are given,
     * including null.
     */
    private MGViewPosition mgViewPosition = MGViewPosition.Undefined;

    /**
     * Only the string value is exposed, and setExternalPath turns null into the empty string, so
     * getExternalPath never returns null.
     */
    private StringProperty pathExternal = new SimpleStringProperty("");

    private String fpath = null;

    private String fpath2 = null;
    private DicomImage dcmImg = null;

    /**
     * Set to true by makeBlank; otherwise false unless setIsBlank changes it.
     */
    private boolean isBlank = false;

    public String getStdinstuid() {
        return stdinstuid;
    }

    public String getSrsinstuid() {
        return srsinstuid;
    }

    public String getSopinstuid() {
        return sopinstuid;
    }

    public int getSrsno() {
        return srsno;
    }

    public int getImgno() {
        return imgno;
    }

    public String getFpath() {
        return fpath;
    }

    public String getFpath2() {
        return fpath2;
    }

    public DicomImage getDcmImg() {
        return dcmImg;
    }

    /**
     * An invalid DicomImage is treated like none, so callers get null instead of its picture.
     */
    public BufferedImage getBi() {
        return (dcmImg != null && dcmImg.isValid()) ? dcmImg.getBi() : null;
    }

    public DcmDataSet getDs() {
        return (dcmImg != null && dcmImg.isValid()) ? dcmImg.getDs() : null;
    }

    public MGViewPosition getmgViewPosition() {
        return mgViewPosition;
    }

    public String getExternalPath() {
        return pathExternal.get();
    }

    /**
     * Joins StudyDate and StudyTime with a space. Missing tags give a string of one space, while a
     * missing data set gives the empty string, so the two cases sort apart in the text comparison.
     */
    public String getStudydatetime(){
        DcmDataSet ds = getDs();
        if(ds ==null) return "";
        return ds.findValue("StudyDate", "") + " " + ds.findValue("StudyTime","");
    }

    /**
     * Returns 0 without a data set; otherwise it parses the tag text through EtcUtil.safeCastDbl,
     * with "0.0" used when the tag is missing.
     */
    public double getSliceLocation(){
        DcmDataSet ds = getDs();
        if(ds ==null) return 0;
        return EtcUtil.safeCastDbl(ds.findValue("SliceLocation","0.0"));
    }

    public void setExternalPath(String s) {
        pathExternal.set(s != null ? s : "");
    }

    public void setStdinstuid(String s) {
        stdinstuid = s != null ? s.trim() : null;
    }

    public void setSrsinstuid(String s) {
        srsinstuid = s != null ? s.trim() : null;
    }

    public void setSopinstuid(String s) {
        sopinstuid = s != null ? s.trim() : null;
    }

    public void setSrsno(int n) {
        srsno = n;
    }

    public void setImgno(int n) {
        imgno = n;
    }

    /**
     * Stored as given, whereas the full constructor trims the path.
     */
    public void setFpath(String s) {
        fpath = s;
    }

    public void setFpath2(String s) {
        fpath2 = s;
    }

    public void setDcmImg(DicomImage dcmImg) {
        this.dcmImg = dcmImg;
    }

    public void setDcmImg(BufferedImage bi, DcmDataSet ds, String filepath) {
        this.dcmImg = new DicomImage(bi, ds, filepath);
    }

    public boolean getIsBlank() {
        return isBlank;
    }

    public void setIsBlank(boolean isBlank) {
        this.isBlank = isBlank;
    }

    public void setmgViewPosition(MGViewPosition mgViewPosition) {
        this.mgViewPosition = mgViewPosition;
    }

    public SeriesImageModel() {
    }

    /**
     * UIDs and the path are trimmed and null stays null; the view position is stored unchecked.
     */
    public SeriesImageModel(String stdinstuid, String srsinstuid, String sopinstuid, int srsno, int imgno, MGViewPosition mgViewPosition, String fpath) {
        this.stdinstuid = stdinstuid != null ? stdinstuid.trim() : null;
        this.srsinstuid = srsinstuid != null ? srsinstuid.trim() : null;
        this.sopinstuid = sopinstuid != null ? sopinstuid.trim() : null;
        this.srsno = srsno;
        this.imgno = imgno;
        this.mgViewPosition = mgViewPosition;
        this.fpath = fpath != null ? fpath.trim() : null;
    }

    /**
     * Loaded once when the class initializes and shared by every blank model; stays null if
     * reading the resource throws IOException.
     */
    private static final BufferedImage blankImage = getBlankImage();

    private static BufferedImage getBlankImage() {
        try {
            URL urlImage = SeriesImageModel.class.getResource("/res/img/blank.png");
            return ImageIO.read(urlImage);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a new model with sim's identifiers and path, keeping sim's view position when
     * viewPosition is null. It flags the copy blank and pairs the shared blank picture with sim's
     * data set, which is null if sim has no valid image. sim itself is not modified.
     */
    public static SeriesImageModel makeBlank(SeriesImageModel sim, MGViewPosition viewPosition) {
        final SeriesImageModel newSim = new SeriesImageModel(sim.getStdinstuid(), sim.getSrsinstuid(), sim.getSopinstuid(), sim.getSrsno(), sim.getImgno(), viewPosition == null ? sim.getmgViewPosition() : viewPosition, sim.getFpath());
        newSim.setIsBlank(true);
        DicomImage di = new DicomImage(SeriesImageModel.blankImage, sim.getDs(), sim.getFpath());
        newSim.setDcmImg(di);
        return newSim;
    }
}
