/*
 * Holds one server entry (qrn, aet, ip, port, protocol, isUsed flag and sort order), plus a
 * validity check and the equality rule that QRServers uses to reject duplicates.
 */
package elbelor.mod;

import elbelor.cmn.Enums;

public class QRServerModel {

	private String qrn = "";
	private String aet = "";
	private String ip = "";
	private int port = 0;
	private Enums.QRProtocol protocol = Enums.QRProtocol.Move;
	private boolean isUsed;
	/**
	 * -1 marks an unset order; QRServers.getAll sorts ascending by this value.
	 */
	private int order = -1;

	public String getQrn() {
		return qrn;
	}

	public String getAet() {
		return aet;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public Enums.QRProtocol getProtocol() {
		return protocol;
	}

	public boolean getIsUsed() {
		return isUsed;
	}

	public int getOrder() {
		return order;
	}

	public void setQrn(String qrn) {
		this.qrn = qrn;
	}

	public void setAet(String aet) {
		this.aet = aet;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProtocol(Enums.QRProtocol protocol) {
		this.protocol = protocol;
	}

	public void setIsUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public QRServerModel() {

	}

	public QRServerModel(String qrn, String aet, String ip, int port, Enums.QRProtocol protocol, boolean isUsed, int order) {
		this.qrn = qrn;
		this.aet = aet;
		this.ip = ip;
		this.port = port;
		this.protocol = protocol;
		this.isUsed = isUsed;
		this.order = order;

	}

	/**
	 * qrn is not checked here; an entry is valid only with a non-blank aet and ip and a port above
	 * zero.
	 */
	public boolean isValid() {
		if (aet.isBlank()) {
			return false;
		}
		if (ip.isBlank()) {
			return false;
		}
		if (port <= 0) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return String.format("[%s] %s, %s:%d", getQrn(), getAet(), getIp(), getPort());
	}

	/**
	 * Two entries are equal when their qrn matches ignoring case. Failing that, they are equal
	 * when ip and aet match ignoring case and the ports are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof QRServerModel))
			return false;
		QRServerModel svr = (QRServerModel) o;
		if (svr.qrn.equalsIgnoreCase(this.qrn) == false) {
			if (svr.ip.equalsIgnoreCase(this.ip) == false || svr.port != this.port || svr.aet.equalsIgnoreCase(this.aet) == false)
				return false;
		}
		return true;
	}
}
