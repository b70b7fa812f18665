/*
 * Pairs a long socket handle with an AwSSLCertificate. The constructor always overwrites the -1
 * default, and both values are only read afterward.
 */
package COM.velderia.api.client.ssl;

//Socket connection info
public class AwSSLSocketInfo {
	private long socket =-1;
	private AwSSLCertificate certificate;
	public AwSSLSocketInfo(long socketin, AwSSLCertificate certificateIn){
		socket=socketin;
		certificate=certificateIn;
	}
	public long getClientSocket(){
		return socket;
	} 
	public AwSSLCertificate getCertificate(){
		return certificate;
	} 
}
