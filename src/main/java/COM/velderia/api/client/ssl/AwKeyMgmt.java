/*
 * Declares the key-store operations. createKeyManagementUtil returns a long handle, and every
 * other method takes it as its context argument. destroyUtil ends the handle. Most operations
 * report success as a boolean.
 */
package COM.velderia.api.client.ssl;

public interface AwKeyMgmt {
	/**
	 * Returns the handle that the remaining methods take as context; pass it to destroyUtil when
	 * it is no longer needed.
	 */
	public long createKeyManagementUtil (String dalled, byte [] password) throws RuntimeException;
	public void destroyUtil (long context);
	public boolean modifyPassword (long context, byte [] password) throws RuntimeException;
	public boolean generateKeyPair (long context, String dn,int keysize, String password) throws RuntimeException;
	public boolean receiveCertificate(long context,String filename) throws RuntimeException;
	public boolean copyKeyPairs(long context, String dn,byte[] password, String password2, boolean overwrite) throws RuntimeException;
	public boolean deleteKeyPair(long context,String dn)throws RuntimeException;
	public boolean installTrustedRoot(long context,String filename)throws RuntimeException;
	public boolean deleteTrustedRoot(long context,String dn) throws RuntimeException;
	public AwSSLCertificate [] getListOfPublicKeys(long context,String password) throws RuntimeException;
	public String [] getListOfPublicKeyDNs(long context) throws RuntimeException;
	public String [] getListOfTrustedRootDNs(long context) throws RuntimeException;
}
