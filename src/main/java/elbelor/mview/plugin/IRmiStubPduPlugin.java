package elbelor.mview.plugin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import elbelor.cmn.SerializableDicomImage;
import elbelor.geom.Sz;
import elbelor.rpt.LoadedReport;

/**
 * What the host viewer (mView) hands the plugin over RMI.
 */
public interface IRmiStubPduPlugin extends Remote {
	/** Keys sessionId, id, pw, role, name, group, dns, expiration; may be null. */
	Map<String, String> plugin_getUserInfo() throws RemoteException;

	/** Pixel spacing in mm (w = x, h = y); 1.0 means unset. */
	Sz plugin_getPixelSpacing() throws RemoteException;

	/** The images of the modality, in viewport order. */
	List<SerializableDicomImage> plugin_getDcmImgs(String modality) throws RemoteException;

	/**
	 * Like every method here, this is a remote call and throws RemoteException once the host
	 * viewer is gone.
	 */
	String plugin_getStdinstuid() throws RemoteException;

	/** Never null. */
	String plugin_getPatientName() throws RemoteException;

	/**
	 * Unlike the patient name, these getters promise nothing about null, so callers check.
	 */
	String plugin_getPatientId() throws RemoteException;

	String plugin_getPatientSex() throws RemoteException;

	String plugin_getPatientAge() throws RemoteException;

	String plugin_getModality() throws RemoteException;

	String plugin_getBodyPart() throws RemoteException;

	String plugin_getStudyDate() throws RemoteException;

	String plugin_getRefPhysicianName() throws RemoteException;

	String plugin_getInstitutionName() throws RemoteException;

	/** The stored report to show, or null when there is none. */
	List<LoadedReport> plugin_getUserReportToShow() throws RemoteException;

	/** [ip, port], or null when there is no OCR server. */
	List<String> plugin_getOcrServerIpPort() throws RemoteException;

	/** Selected viewports, keyed by 1-based index ("1".."n") into plugin_getDcmImgs. */
	Map<String, Object> plugin_getSelectedViewports2() throws RemoteException;
}
