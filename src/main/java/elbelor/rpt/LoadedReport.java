/*
 * Wraps a string map of report fields and exposes its known keys, returning an empty string when a
 * key is absent. Setters ignore null or blank input and write straight into the same map the
 * constructor received, since it is stored without a copy. Equality uses six of the fields,
 * isSameReport uses only the report body, and ordering uses the created value, newest first.
 */
package elbelor.rpt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadedReport implements Comparable<LoadedReport>, Serializable {
	/**
	 * Slf4j logger
	 */
	protected static Logger log = LoggerFactory.getLogger(LoadedReport.class);

	private static final long serialVersionUID = 1L;
	/**
	 * The keys read here are writer, ReportData, certSignature, certPem, created, status and
	 * version; find reaches any other key.
	 */
	HashMap<String, String> mapReport = new HashMap<>();

	public LoadedReport(HashMap<String, String> mapReport) {
		this.mapReport = mapReport;
	}

	public String getReportWriter() {
		if (mapReport.containsKey("writer")) {
			return mapReport.get("writer");
		}
		return "";
	}

	public String getReport() {
		if (mapReport.containsKey("ReportData")) {
			return mapReport.get("ReportData");
		}
		return "";
	}

	public String getSignature() {
		if (mapReport.containsKey("certSignature")) {
			return mapReport.get("certSignature");
		}
		return "";
	}

	public String getPem() {
		if (mapReport.containsKey("certPem")) {
			return mapReport.get("certPem");
		}
		return "";
	}

	public String getCreated() {
		if (mapReport.containsKey("created")) {
			return mapReport.get("created");
		}
		return "";
	}

	public String getStatus() {
		if (mapReport.containsKey("status")) {
			return mapReport.get("status");
		}
		return "";
	}

	public String getVersion() {
		if (mapReport.containsKey("version")) {
			return mapReport.get("version");
		}
		return "";
	}

	/**
	 * A blank value never overwrites an existing entry, so these setters cannot clear a field.
	 */
	public void setPem(String strPem) {
		if (strPem == null || strPem.isBlank())
			return;
		mapReport.put("certPem", strPem);
	}

	public void setSignature(String strSignature) {
		if (strSignature == null || strSignature.isBlank())
			return;
		mapReport.put("certSignature", strSignature);
	}

	public void setCreated(String strCreated) {
		if (strCreated == null || strCreated.isBlank())
			return;
		mapReport.put("created", strCreated);
	}

	public void setStatus(String strStatus) {
		if (strStatus == null || strStatus.isBlank())
			return;
		mapReport.put("status", strStatus);
	}

	public String find(String strKey) {
		if (strKey == null || strKey.isBlank())
			return "";
		if (mapReport.containsKey(strKey)) {
			return mapReport.get(strKey);
		}
		return "";
	}

	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		sj.add(String.format("writer=%s", getReportWriter()));
		sj.add(String.format("created=%s", getCreated()));
		sj.add(String.format("version=%s", getVersion()));
		// Shown as yes only when both the signature and the PEM are non-blank.
		boolean bCertificate = !getSignature().isBlank() && !getPem().isBlank();
		sj.add(String.format("certificate=%s", bCertificate ? "yes" : "no"));
		return sj.toString();
	}

	/**
	 * Hashes the six fields that equals compares, so status and extra keys do not change it.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hash(getReportWriter(), getCreated(), getSignature(), getPem(), getVersion(), getReport());
	}

	@Override
	public boolean equals(Object object) {
		// Arguments that are not LoadedReport, including null, are unequal. Absent fields read as
		// empty strings, so an absent key matches a key stored with an empty value.
		if (object instanceof LoadedReport) {
			LoadedReport other = (LoadedReport) object;
			if (!this.getReportWriter().equals(other.getReportWriter()))
				return false;
			if (!this.getCreated().equals(other.getCreated()))
				return false;
			if (!this.getSignature().equals(other.getSignature()))
				return false;
			if (!this.getPem().equals(other.getPem()))
				return false;
			if (!this.getVersion().equals(other.getVersion()))
				return false;
			if (!this.getReport().equals(other.getReport()))
				return false;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * mapReport에 담겨 있는 value들 중에 보고서만 비교한다. 이유는 작성자나 생성일시등이 다르므로 다르다고 판정되기 떄문이다.
	 */
	public boolean isSameReport(LoadedReport other) {
		if (other == null) {
			return false;
		}

		// The trace output holds the full report text of both sides.
		log.trace("getReport()\n{}", this.getReport());
		log.trace("other.getReport()\n{}", other.getReport());

		if (!this.getReport().equals(other.getReport()))
			return false;

		return true;
	}

	@Override
	public int compareTo(LoadedReport other) {
		// Reports without a created value sort before dated ones, and two undated reports tie.
		if (this.getCreated().isBlank() && other.getCreated().isBlank()) {
			return 0;
		}
		if (!this.getCreated().isBlank() && other.getCreated().isBlank()) {
			return 1;
		}
		if (this.getCreated().isBlank() && !other.getCreated().isBlank()) {
			return -1;
		}

		String date1 = this.getCreated();
		String date2 = other.getCreated();
		// The negated string comparison gives descending order, so with same-format timestamps the
		// newer report comes first. For example, created B versus A compares as 1, which is
		// negated to -1.
		return -1 * date1.compareToIgnoreCase(date2);
	}

	public boolean isEmpty() {
		return this.mapReport.isEmpty();
	}
}
