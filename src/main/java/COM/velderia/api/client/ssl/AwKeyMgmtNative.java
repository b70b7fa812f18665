/*
 * Binds the key-management interface to native code: every method is native, so each call runs in
 * the library loaded by the static block.
 */
package COM.velderia.api.client.ssl;

public class AwKeyMgmtNative implements AwKeyMgmt{

	static{
		// Runs once when the class is initialized. If the library is not on java.library.path,
		// loadLibrary throws UnsatisfiedLinkError and the class cannot be used. This library name
		// differs from the ones AwSSLNative loads.
		System.loadLibrary("awssl40jn");
	}
	
	public native long createKeyManagementUtil (String dalled, byte [] password) throws RuntimeException;
	public native void destroyUtil (long context);
	public native boolean modifyPassword (long context, byte [] password) throws RuntimeException;
	public native boolean generateKeyPair (long context, String dn,int keysize, String password) throws RuntimeException;
	public native boolean receiveCertificate(long context,String filename) throws RuntimeException;
	public native boolean copyKeyPairs(long context, String dn,byte[] password, String password2, boolean overwrite) throws RuntimeException;
	public native boolean deleteKeyPair(long context,String dn)throws RuntimeException;
	public native boolean installTrustedRoot(long context,String filename)throws RuntimeException;
	public native boolean deleteTrustedRoot(long context,String dn) throws RuntimeException;
	public native AwSSLCertificate [] getListOfPublicKeys(long context,String password) throws RuntimeException;
	public native String [] getListOfPublicKeyDNs(long context) throws RuntimeException;
	public native String [] getListOfTrustedRootDNs(long context) throws RuntimeException;
}
