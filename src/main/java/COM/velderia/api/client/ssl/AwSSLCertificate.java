/*
 * Holds one certificate's server and issuer DNs, status, serial and begin and end dates as
 * read-only values.
 */
package COM.velderia.api.client.ssl;

public class AwSSLCertificate {

	private String serverDn="";
	private String issuerDn="";
	private String status="";
	private String serial="";
	private int beginDate=0;
	private int endDate=0;

	/**
	 * Package-private, so code outside this package gets instances only from the methods that
	 * return them. Every field is overwritten here, so the empty-string and zero defaults are
	 * never visible.
	 */
	AwSSLCertificate(
			String serverDnIn,
			String issuerDnIn,
			String statusIn,
			String serialIn,
			int beginDateIn,
			int endDateIn)
	{
		serverDn=serverDnIn;
		issuerDn=issuerDnIn;
		status=statusIn;
		serial=serialIn;
		beginDate=beginDateIn;
		endDate=endDateIn;
	}
	
	public String getServerDn(){
		return serverDn;
	}
	public String getIssuerDn(){	
		return issuerDn;
	}
	public String getStatus(){	
		return status;
	}
	public String getSerial(){
		return serial;
	}
	public int getBeginDate  (){
		return beginDate;
	}
	public int getEndDate(){
		return endDate;
	}
	
}
