/*
 * Binds the AwSSL interface to native code, choosing between a 32-bit and a 64-bit library at
 * class load so the JNI methods match the running JVM.
 */
package COM.velderia.api.client.ssl;

public class AwSSLNative implements AwSSL
{

	/** the name of the native library */
	private static final String ssl_jni_so				= "awssl65jn";

	/** the name of the native 64-bit library */
	private static final String ssl_jni_64_so					= "awssl65jn64";
	
	 static {
		// This property reports the JVM's data model, such as "32" or "64". A JVM that does not
		// set it yields null, which falls through to the 32-bit library name.
		String bit = System.getProperty("sun.arch.data.model");
	    // Any value containing "64" selects awssl65jn64: "64" loads awssl65jn64, while "32" loads
	    // awssl65jn. A failed load throws UnsatisfiedLinkError, and class initialization fails.
	    if (bit != null && 	bit.indexOf("64") != -1)
	    	System.loadLibrary(ssl_jni_64_so);
	    else
	    	System.loadLibrary(ssl_jni_so);	    	
	 }	

		public native long createContext(String dalled, byte [] password) throws RuntimeException;
		public native void destroyContext(long context);
		public native boolean isExportLibrary();
		public native boolean modifyPassword(long context, byte [] password) throws RuntimeException;
		public native String [] getDnList(long context) throws RuntimeException;
		public native String [] getTRList(long context) throws RuntimeException;
		public native boolean selectEncryptionDn(long context, String name) throws RuntimeException;
		public native boolean isDnAvailable(long context,String dn) throws RuntimeException;
		public native AwSSLCertificate getCertificateForDn(long context, String dn) throws RuntimeException;
		public native AwSSLSocketInfo createClientSocket(long context, int in , String password, int range, int rng) throws RuntimeException;
		public native void closeSocket(long context) throws RuntimeException;
		public native byte [] read(long context, int len) throws RuntimeException;
		public native int write(long context, byte[] b) throws RuntimeException;
		public native int isMoreDataAvailable(long context) throws RuntimeException;
		public native AwSSLCertificate getOtherPartysCertificate(long context) throws RuntimeException;
		public native AwSSLSecurityInfo getSecurityInfo(long context) throws RuntimeException;
}
