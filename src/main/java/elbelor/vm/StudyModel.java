/*
 * Holds one imaging study as JavaFX properties: patient, study identifiers, date and time, content
 * and report type sets, file paths and series images. Most string setters turn null into an empty
 * string and trim. The date and time setters normalize their input and rebuild the combined
 * date-time. setBirthday derives the age. fullPatientName is a binding recomputed from pnm and
 * modifiedName. equals and hashCode use modality, body part, instance UID, date and time, ignoring
 * case, and static helpers render the type sets as icon cells and normalize date and time strings.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.ReportType;
import elbelor.rpt.LoadedReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// study mode를 만드는 클래스
public class StudyModel {
    /**
     * Shared by all instances and the static helpers; used at trace level for age, time and icon
     * failures.
     */
    protected static Logger log = LoggerFactory.getLogger(StudyModel.class);

    private StringProperty acsno						= new SimpleStringProperty("");     // accession number
    private StringProperty stdinstuid 					= new SimpleStringProperty("");     // study instance uid
    private StringProperty stddt  						= new SimpleStringProperty("");     // study date
    private StringProperty stdtm  						= new SimpleStringProperty("");     // study time
    /**
     * Rebuilt by setStddt and setStdtm as the date, a space and the time, then trimmed, so with no
     * time it is just YYYY-MM-DD.
     */
    private StringProperty stddttm						= new SimpleStringProperty("");     // study date + time
    private StringProperty pid    						= new SimpleStringProperty("");     // patient id
    private StringProperty pnm    						= new SimpleStringProperty("");     // patient name
    private StringProperty sex							= new SimpleStringProperty("");     // patient sex
    /**
     * Set directly by setAge or derived in setBirthday; holds whole years as text, or empty when
     * none could be derived.
     */
    private StringProperty	age							= new SimpleStringProperty("");     // patient age
    private StringProperty birthdate					= new SimpleStringProperty("");     // patient birth date
    private StringProperty modality						= new SimpleStringProperty("");
    private StringProperty bodypart 	  				= new SimpleStringProperty("");    
    private IntegerProperty imgcnt 						= new SimpleIntegerProperty(0);
    private StringProperty stdkey 						= new SimpleStringProperty("");
    private StringProperty refPhysicianName 			= new SimpleStringProperty("");    
    private StringProperty operatorName 				= new SimpleStringProperty("");    
    private StringProperty  studyDescription 			= new SimpleStringProperty("");
    private StringProperty  seriesDescription 			= new SimpleStringProperty("");
    /**
     * setContentTypes stores the caller's set itself; addContentType, removeContentType and
     * clearContentType change that held set in place rather than replacing it.
     */
    private ObjectProperty<EnumSet<ContentType>> contentTypes = new SimpleObjectProperty<>(EnumSet.noneOf(ContentType.class));
    private ObjectProperty<EnumSet<ReportType>> reportTypes = new SimpleObjectProperty<>(EnumSet.noneOf(ReportType.class));
    private StringProperty institutionName				= new SimpleStringProperty("");    
    private StringProperty manufacturer					= new SimpleStringProperty("");    
    private StringProperty manufacturerModelName		= new SimpleStringProperty("");
    
    /**
     * Null until setUserReportShow is called, so getUserReportShow can return null.
     */
    private List<LoadedReport> _listUserReportShow 	    = null;    
    /**
     * A second name for the patient; when it differs from pnm, fullPatientName shows it first.
     */
    private StringProperty	modifiedName				= new SimpleStringProperty("");
    /**
     * Bound in every constructor through bindFullName, so it has no setter; a bound property
     * cannot be set directly.
     */
    private StringProperty	fullPatientName				= new SimpleStringProperty("");
    
    /**
     * A plain string, not a property; the setter stores null as given.
     */
    private String	iViewReportKey						= "";
    /**
     * The getters for both path lists return the live lists, so callers add to them directly;
     * clearLocalPaths empties only localPaths.
     */
    private List<String> remotePaths 					= new ArrayList<String>();
    private List<String> localPaths 					= new ArrayList<String>();
    
    /**
     * Replaced by a fresh instance in clearImages, so a reference taken earlier from getSis stays
     * on the old container.
     */
    private SeriesImages sis							= new SeriesImages();
    /**
     * Kept apart from sis; setSeriesImageModels swaps the list reference and the getter returns
     * the live list.
     */
    private List<SeriesImageModel> seriesImageModels 	= new ArrayList<SeriesImageModel>();
    
    public String getAcsno() {
        return acsno.get();
    }

    public String getStdinstuid() {
        return stdinstuid.get();
    }

    public String getStddt() {
        return stddt.get();
    }
    
    public String getStdtm() {
        return stdtm.get();
    }

    public String getStddttm() {
        return stddttm.get();
    }

    public String getPid() {
        return pid.get();
    }

    public String getPnm() {
        return pnm.get();
    }
    
    public String getFullPatientName() {
        return fullPatientName.get();
    }
    
    public String getSex() {
        return sex.get();
    }

    public String getBirthdate() {
        return birthdate.get();
    }

    public String getAge() {
        return age.get();
    }

    public String getModality() {
        return modality.get();
    }
	
	public String getBodypart() {
        return bodypart.get();
    }

   public int getImgcnt() {
        return imgcnt.get();
    }

    public String getStdkey() {
        return stdkey.get();
    }

    public String getRefPhysicianName() {
        return refPhysicianName.get();
    }

    public String getOperatorName() {
        return operatorName.get();
    }
    
    public String getStudyDescription() {
        return studyDescription.get();
    }

    public String getSeriesDescription() {
        return seriesDescription.get();
    }
    
    public EnumSet<ContentType> getContentTypes() {
        return contentTypes.get();
    }
    
    /**
     * Requires a non-null held set; the three-argument constructor can store null there.
     */
    public boolean hasContentType(ContentType ct) {
        return contentTypes.get().contains(ct);
    }
    
    /**
     * Returns true at the first constant found in both sets: held {A} with argument {B, A} gives
     * true, and an empty argument gives false.
     */
    public boolean hasContentType(EnumSet<ContentType> cts) {
        for (ContentType ct : cts) {
            if (contentTypes.get().contains(ct)) {
                return true;
            }
        }
        return false;
    }

    public EnumSet<ReportType> getReportTypes() {
        return reportTypes.get();
    }
    
    public boolean hasReportType(ReportType ct) {
        return reportTypes.get().contains(ct);
    }
    
    /**
     * Same overlap test as hasContentType, for report types; an empty argument gives false.
     */
    public boolean hasReportType(EnumSet<ReportType> rts) {
        for (ReportType rt : rts) {
            if (reportTypes.get().contains(rt)) {
                return true;
            }
        }
        return false;
    }

    public String getInstitutionName() {
        return institutionName.get();
    }

    public String getManufacturer() {
        return manufacturer.get();
    }
            
    public String getManufacturerModelname() {
        return manufacturerModelName.get();
    }
    
    public List<LoadedReport> getUserReportShow() {
        return this._listUserReportShow;
    }
    
    public String getModifiedName() {
        return modifiedName.get();
    }

    /**
     * setBodypart trims, so " breast-mammous " stored through it matches; any other body part, or
     * none, gives false.
     */
    public Boolean isMammousN() {
        if (bodypart.get() == null || bodypart.get().isBlank()) return false;
        
        if (bodypart.get().compareToIgnoreCase("BREAST-MAMMOUS") == 0) {
            return true;
        }
        return false;            
    }
            
    /**
     * Scans the current container's series and stops at the first non-blank external path.
     */
    public boolean hasExternalPath() {
        if (this.sis == null) return false;
        
        for (SeriesImageModel si : this.sis.getSims()) {
            if (si.getExternalPath() != null && !si.getExternalPath().isBlank()) {
                return true;
            }
        }
        return false;
    }
        
    public void setAcsno(String s) {
        acsno.set(s != null ? s.trim() : "");
    }

    public void setStdinstuid(String s) {
        stdinstuid.set(s != null ? s.trim() : "");
    }
    
    /**
     * After normalizing, combines with the current time; an 8-digit YYYYMMDD becomes YYYY-MM-DD,
     * and stddttm is rebuilt.
     */
    public void setStddt(String s) {
        s = (s != null ? s.trim() : "");
        
        stddt.set(translateDateFormat(s));
        setStddttm(getStddt() + " " + getStdtm());
    }

    /**
     * A value such as "143015.123" is stored as "14:30", and stddttm is then rebuilt with the
     * current date.
     */
    public void setStdtm(String s) {
        s = (s != null ? s.trim() : "");
        
        stdtm.set(translateTimeFormat(s));
        setStddttm(getStddt() + " " + getStdtm());
    }

    /**
     * The trim drops the trailing space left when the date or time part is empty.
     */
    public void setStddttm(String s) {
        stddttm.set(s != null ? s.trim() : "");
    }

    public void setPid(String s) {
        pid.set(s != null ? s.trim() : "");
    }

    public void setPnm(String s) {       
        pnm.set(s != null ? s.trim() : "");
    }
    
    public void setSex(String s) {
        sex.set(s != null ? s.trim() : "");
    }
        
    public void setAge(String s) {        
        age.set(s != null ? s.trim() : "");
    }

    /**
     * Accepts a birth date in YYYYMMDD form or a short age string. The raw value is stored
     * untrimmed, and age is derived from it.
     */
    public void setBirthday(String s) {
        if (s == null) {
            birthdate.set("");
            setAge(null);
            return;
        }
        
        birthdate.set(s);
            
        // Eight or more characters are read as YYYYMMDD. Any characters after the eighth are
        // ignored.
        if (s.length() >= 8) {
            try {
                int day = Integer.parseInt(s.substring(6,8));
                int month = Integer.parseInt(s.substring(4,6));
                int year = Integer.parseInt(s.substring(0,4));
                // A year field reading 0045 parses to 45 and becomes 2045.
                if (year < 1000) year += 2000;

                LocalDate birthDate = LocalDate.of(year, month, day);
                LocalDate curDate = LocalDate.now();
                // Period counts only full years. A birth date 30 years and 2 months before today
                // gives "30".
                setAge(String.format("%d", Period.between(birthDate, curDate).getYears()));
            }
            catch(Exception ex) {
                log.trace("rstAge is not number : ", ex);
                setAge("");
            }
        }
        else {
            // Under six characters, the value is read as an age: "045Y" loses the y, parses to 45
            // and is stored as "45" without the leading zero. "030M" keeps the m, fails to parse
            // and clears the age.
            if (s.length() < 6) {
                s = s.toLowerCase().replace("y", "");
                try {
                    int changeAge = Integer.parseInt(s);

                    s = Integer.toString(changeAge);
                    setAge(s);
                }
                catch(Exception ex) {
                    log.trace("rstAge is not number : ", ex);
                    setAge("");
                }                
            }
            else {
                // Six or seven characters fit neither form, so the age is cleared.
                setAge("");
            }
        }
    }

    public void setModality(String s) {
        modality.set(s != null ? s.trim() : "");
    }
	
	public void setBodypart(String s) {
        bodypart.set(s != null ? s.trim() : "");
    }

   public void setImgcnt(int n) {
        imgcnt.set(n);
    }

    public void setStdkey(String s) {
        stdkey.set(s != null ? s.trim() : "");
    }

    /**
     * These name and description setters turn null into an empty string but do not trim, unlike
     * the identifier setters above.
     */
    public void setRefPhysicianName(String s) {
        refPhysicianName.set(s != null ? s : "");
    }

    public void setOperatorName(String s) {
        operatorName.set(s != null ? s : "");
    }
    
    public void setStudyDescription(String s) {
        studyDescription.set(s != null ? s : "");
    }

    public void setSeriesDescription(String s) {
        seriesDescription.set(s != null ? s : "");
    }

    /**
     * A null set is accepted here, but hasContentType and the add, remove and clear methods then
     * dereference it.
     */
    public void setContentTypes(EnumSet<ContentType> cts) {
        contentTypes.set(cts);
    }

    public void addContentType(ContentType  ct) {
        contentTypes.get().add(ct);
    }

    public void removeContentType(ContentType  ct) {
        contentTypes.get().remove(ct);
    }

    public void clearContentType() {
        contentTypes.get().clear();
    }
    
    public void setReportTypes(EnumSet<ReportType> rts) {
        reportTypes.set(rts);
    }

    public void addReportType(ReportType  rt) {
        reportTypes.get().add(rt);
    }

    public void removeReportType(ReportType  rt) {
        reportTypes.get().remove(rt);
    }

    public void clearReportType() {
        reportTypes.get().clear();
    }

    public void setInstitutionName(String s) {
        institutionName.set(s != null ? s : "");
    }

    /**
     * Both manufacturer setters store null as given, with no empty-string default.
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer.set(manufacturer);
    }

    public void setManufacturerModelName(String manufacturerModelName) {
        this.manufacturerModelName.set(manufacturerModelName);
    }

    public void setUserReportShow(List<LoadedReport> listUserReportShow) {
        this._listUserReportShow = listUserReportShow;
    }

    public void setModifiedName(String s) {
        modifiedName.set(s != null ? s.trim() : "");
    }

    public String getiViewReportKey() {
        return iViewReportKey;
    }

    public void setiViewReportKey(String iViewReportKey) {
        this.iViewReportKey = iViewReportKey;
    }

    public SeriesImages getSis() {
        return sis;
    }

    public List<String> getRemotePaths() {
        return remotePaths;
    }

    public List<String> getLocalPaths() {
        return localPaths;
    }
    
    /**
     * A plain field, null until setThumb is called.
     */
    private BufferedImage thumb = null;
    public void setThumb(BufferedImage bi) {
        thumb = bi;
    }
    public BufferedImage getThumb() {
        return thumb;
    }
    
    /**
     * Calls clearImages on the old container before dropping it, so code still holding that object
     * sees it cleared.
     */
    public void clearImages() {
        // 이전 것을 삭제한다. 
        sis.clearImages();
        sis = new SeriesImages();    
    }
    
    public void clearLocalPaths() {
        localPaths.clear();
    }

    public List<SeriesImageModel> getSeriesImageModels() {
        return seriesImageModels;
    }

    public void setSeriesImageModels(List<SeriesImageModel> sims) {
        this.seriesImageModels = sims;
    }
    
    /**
     * Leaves every field at its default and installs the full-name binding.
     */
    public StudyModel() {
        bindFullName();
    }
    
    /**
     * Most fields are set directly here, not through the trimming setters, so a null argument
     * stays null. getModality and the other getters then return null, and equals would throw on
     * compareToIgnoreCase. Only the date and time go through setters to get their format
     * translation. reportTypes is not set and keeps its default.
     */
    public StudyModel(String acsno, String stdInsUid, String stdDate, String stdTime, String pid, String pnm, 
            String sex, String birthdate, String age, String modality, String bodypart, int imgCount, String stdKey,
            String refPhysicianName, String operatorName, String studyDescription, String seriesDescription,
            EnumSet<ContentType> contentTypes, String institutionName, String manufacturer, String manufacturerModelname) {
        this.acsno.set(acsno);
        this.stdinstuid.set(stdInsUid);
        setStddt(stdDate);
        setStdtm(stdTime);
        this.pid.set(pid);
        this.pnm.set(pnm);
        this.sex.set(sex);
        this.birthdate.set(birthdate);
        this.age.set(age);
        this.modality.set(modality);
        this.bodypart.set(bodypart);
        this.imgcnt.set(imgCount);
        this.stdkey.set(stdKey);
        this.refPhysicianName.set(refPhysicianName);
        this.operatorName.set(operatorName);
        this.studyDescription.set(studyDescription);
        this.seriesDescription.set(seriesDescription);
        this.contentTypes.set(contentTypes);
        this.institutionName.set(institutionName);
        this.manufacturer.set(manufacturer);
        this.manufacturerModelName.set(manufacturerModelname);
                
        // Bound last, after pnm is set; modifiedName is still empty here, so fullPatientName
        // equals pnm.
        bindFullName();
    }

    /**
     * Shows pnm alone when modifiedName is blank or equal to it ignoring case. Otherwise it shows
     * modifiedName with pnm in parentheses: pnm "A^B" and modifiedName "Ab" give "Ab (A^B)".
     * Recomputed whenever either source changes.
     */
    private void bindFullName() {
        fullPatientName.bind(Bindings.createStringBinding
            (
                () -> {
                    if (modifiedName.get().isBlank() || pnm.get().equalsIgnoreCase(modifiedName.get())) {
                        return pnm.get();
                    }
                    return modifiedName.get() + " (" + pnm.get() + ")";
                },
                pnm, modifiedName
            ));        
    }
   
    /**
     * 얕은 비교 (Modality, BodyPart, StudyInstanceUID, Study Date, Study Time 확인)
     */
    @Override
    public boolean equals(Object o) 
    {
        // A null argument fails the instanceof test and gives false.
        if (!(o instanceof StudyModel)) return false;

        StudyModel smo = (StudyModel) o;

        // Checks stop at the first field that differs ignoring case, in this order.
        if (getModality().compareToIgnoreCase(smo.getModality()) != 0) return false;
        if (getBodypart().compareToIgnoreCase(smo.getBodypart()) != 0) return false;
        if (getStdinstuid().compareToIgnoreCase(smo.getStdinstuid()) != 0) return false;
        if (getStddt().compareToIgnoreCase(smo.getStddt()) != 0) return false;
        if (getStdtm().compareToIgnoreCase(smo.getStdtm()) != 0) return false;

        return true;        
    }

    /**
     * Hashes the fields equals compares, upper-cased since equals ignores case.
     */
    @Override
    public int hashCode() {
        // The backslash separator keeps field boundaries, so modality "CT" with empty body part
        // hashes apart from "C" and "T".
        return (getModality() + "\\" + getBodypart() + "\\" + getStdinstuid() + "\\" + getStddt() + "\\" + getStdtm()).toUpperCase(java.util.Locale.ROOT).hashCode();
    }
            
    @Override
    public String toString() {
        // The date and time are joined by ", ", so the comma count does not equal the field count.
        StringJoiner sj = new StringJoiner(",");
        sj.add("Name:" + getFullPatientName());
        sj.add("Patient ID:" + getPid());
        sj.add("Modality:" + getModality());
        sj.add("BodyParts:" + getBodypart());
        sj.add("Study Date Time:" + getStddt() + ", " + getStdtm());
        sj.add("Study Instance UID:" + getStdinstuid());
        return sj.toString();
    }

    /**
     * Installs a cell factory that shows one icon per type in the set, in enum order. Returns
     * false only when the column is null.
     */
    public static boolean setupContentTypeIcon(TableColumn<StudyModel, EnumSet<ContentType>> tc) {
        if (tc == null) return false;
        
        tc.setCellFactory(tableCell -> {
            TableCell<StudyModel, EnumSet<ContentType>> cell = new TableCell<StudyModel, EnumSet<ContentType>>() {
                @Override
                protected void updateItem(EnumSet<ContentType> item, boolean empty) {
                    // Run first so the cell records its new item and empty state before the
                    // graphic is rebuilt.
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        // A new HBox is built on each update, so a reused cell never keeps icons
                        // from an earlier row.
                        HBox iconContainer = new HBox();
                        iconContainer.setSpacing(5);
                        iconContainer.setAlignment(Pos.CENTER);
                        item.forEach(type -> {
                            try {
                                ImageView imageView = new ImageView(
                                    new Image(getClass().getResource(type.getIconResource()).toString())
                                );                
                                imageView.setPreserveRatio(true);
                                // Icons are scaled to 16 pixels wide with their aspect ratio kept.
                                imageView.setFitWidth(16);
                                // Brightness 0.9 with saturation 0 renders the icon as a
                                // near-white gray.
                                if (type.isIconInverse()) {
                                    ColorAdjust ca = new ColorAdjust();
                                    ca.setBrightness(0.9);
                                    ca.setContrast(0);
                                    ca.setHue(0);
                                    ca.setSaturation(0);
                                    imageView.setEffect(ca);
                                }

                                Tooltip.install(imageView, new Tooltip(type.toString()));
                                iconContainer.getChildren().add(imageView);
                            }
                            catch(Exception e) {
                                log.trace("setupContentTypeIcon {} icon failed.", type, e);
                            }
                        });                                
                        setAlignment(Pos.CENTER);
                        setGraphic(iconContainer);
                    }
                    else {
                        // Empty or null rows clear both text and graphic, so recycled cells show
                        // nothing.
                        setText(null);
                        setGraphic(null);
                    }
                }
            };            
            return cell;
        });        
        return true;
    }

    /**
     * Works like setupContentTypeIcon for report types. Icon loading here is not wrapped in a try
     * block, and no inverse effect is applied.
     */
    public static boolean setupReportTypeIcon(TableColumn<StudyModel, EnumSet<ReportType>> tc) {
        if (tc == null) return false;
        
        tc.setCellFactory(tableCell -> {
            TableCell<StudyModel, EnumSet<ReportType>> cell = new TableCell<StudyModel, EnumSet<ReportType>>() {
                @Override
                protected void updateItem(EnumSet<ReportType> item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        HBox iconContainer = new HBox();
                        iconContainer.setSpacing(5);
                        iconContainer.setAlignment(Pos.CENTER);
                        item.forEach(type -> {
                            ImageView imageView = new ImageView(
                                new Image(getClass().getResource(type.getIconResource()).toString())
                            );                
                            imageView.setPreserveRatio(true);
                            imageView.setFitWidth(16);

                            Tooltip.install(imageView, new Tooltip(type.toString()));
                            iconContainer.getChildren().add(imageView);
                        });                                
                        setAlignment(Pos.CENTER);
                        setGraphic(iconContainer);
                    }
                    else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };            
            return cell;
        });        
        return true;
    }

    /**
     * Null gives "". Input is cut to 10 characters. When the fifth character is not '-' and at
     * least 8 remain, dashes are inserted: YYYYMMDDhhmmss becomes YYYYMMDDhh, then YYYY-MM-DD.
     * Dashed input, four or fewer characters, or 5 to 7 undashed characters are returned
     * unchanged.
     */
    public static String translateDateFormat(String strDate)
    {
        if (strDate == null)
            return "";

        strDate = (strDate != null && strDate.length() > 10) ? strDate.substring(0, 10) : strDate;
        if (strDate.length() > 4 && strDate.charAt(4) != '-') {

            if (strDate.length() >= 8) {
                strDate = strDate.substring(0, 4) + "-" + strDate.substring(4, 6) + "-" + strDate.substring(6, 8);
            }
        }

        return strDate;
    }
        
    /**
     * Null gives "". Otherwise the input is parsed with three patterns in turn, and a match is
     * returned as HH:mm. SimpleDateFormat is lenient by default, so "25:00:00" rolls over to
     * "01:00".
     */
    public static String translateTimeFormat(String strTime)
    {
        if (strTime == null) return "";

        // Drops everything from the first dot, so "143015.123" becomes "143015".
        int dot_index = strTime.indexOf(".");
        String strTimeNoFraction = dot_index >= 0 ? strTime.substring(0, dot_index) : strTime;
        try
        {
            // "14:30:15" matches here. For "143015", HH takes all the digits and then finds no
            // colon, so this pattern fails.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date date = sdf.parse(strTimeNoFraction);

            return new SimpleDateFormat("HH:mm").format(date);
        }
        catch(ParseException e)
        {
            try
            {
                // Handles values with hours and minutes only, such as "14:30".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date date = sdf.parse(strTimeNoFraction);

                return new SimpleDateFormat("HH:mm").format(date);
            }
            catch(ParseException e1)
            {
                try
                {
                    // Adjacent numeric fields are read two digits each, so "143015" becomes hour
                    // 14, minute 30 and second 15, giving "14:30".
                    SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
                    Date date = sdf.parse(strTimeNoFraction);

                    return new SimpleDateFormat("HH:mm").format(date);
                }
                catch(ParseException e2)
                {
                    log.trace("time format translate : " + e2.getMessage());

                    e2.printStackTrace();
                    // Reached when all three patterns fail, including empty input. Keeps at most
                    // the first five characters, so a 6-character unparsed value is cut to 5.
                    return strTimeNoFraction.length() > 4 ? strTimeNoFraction.substring(0, 5) : strTimeNoFraction;
                }
            }
        }
    }
}
