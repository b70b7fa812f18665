package com.talrero.jms.ssl;

/**
 * Certificate holder. The strings start as "" and the dates as 0, so no getter returns null.
 * Dates are in seconds since the epoch.
 */
public class AwSSLCertificate {

	private String serverDn = "";
	private String issuerDn = "";
	private String status = "";
	private String serial = "";
	private long beginDate = 0;
	private long endDate = 0;

	public AwSSLCertificate() {
	}

	public String getServerDn() {
		return serverDn;
	}

	public void setServerDn(String serverDn) {
		this.serverDn = serverDn;
	}

	public String getIssuerDn() {
		return issuerDn;
	}

	public void setIssuerDn(String issuerDn) {
		this.issuerDn = issuerDn;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public long getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(long beginDate) {
		this.beginDate = beginDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
}
