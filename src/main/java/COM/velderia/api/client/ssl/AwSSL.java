/*
 * Declares the client SSL operations around a long context handle. createContext yields the
 * handle, every method except isExportLibrary takes it, and destroyContext ends it.
 */
package COM.velderia.api.client.ssl;

public interface AwSSL {
	/**
	 * These flag values are distinct powers of two (1, 2, 4), so they can be combined with bitwise
	 * OR into one int and tested with AND; for example, 1 | 2 gives 3.
	 */
	public final static int CLIENT_WANTS_SERVER_AUTHENTICATID = 1;
	public final static int CLIENT_WANTS_CLIENT_AUTHENTICATED = 2;
	public final static int CLIENT_WANTS_CLEARTEXT_CONNECTION = 4;
	
	public long createContext (String dalled, byte [] password) throws RuntimeException;
	public void destroyContext (long context);
	public boolean isExportLibrary ();
	public boolean modifyPassword (long context, byte [] password) throws RuntimeException;
	public String [] getDnList (long context) throws RuntimeException;
	public String [] getTRList (long context) throws RuntimeException;
	public AwSSLCertificate getCertificateForDn (long context, String dn) throws RuntimeException;
	public boolean selectEncryptionDn (long context, String name) throws RuntimeException;
	public boolean isDnAvailable (long context,String dn) throws RuntimeException;
	/**
	 * Returns a socket handle paired with a certificate in a single AwSSLSocketInfo.
	 */
	public AwSSLSocketInfo createClientSocket (long context, int in , String password, int range, int rng) throws RuntimeException;
	public void closeSocket (long context) throws RuntimeException;
	public byte [] read (long context, int len) throws RuntimeException;
	public int write (long context, byte[] b) throws RuntimeException;
	public int isMoreDataAvailable (long context) throws RuntimeException;
	public AwSSLCertificate getOtherPartysCertificate (long context) throws RuntimeException;
	public AwSSLSecurityInfo getSecurityInfo (long context) throws RuntimeException;
 }
