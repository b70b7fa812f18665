package com.talrero.jms.ssl;

import com.talrero.jms.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * Utilities for AwSSLContext, AwSSLSocketInfo, etc
 * 
 */

public class AwSSLUtil {

	
	/* client wants server to authenticate itself */
	public static final	int CLIENT_WANTS_SERVER_AUTHENTICATID = 0x0001;
	
	/* client wants to authenticate itself */
	public static final int CLIENT_WANTS_CLIENT_AUTHENTICATED = 0x0002;

	/* client wants cleartext connection */
	public static final int CLIENT_WANTS_CLEARTEXT_CONNECTION = 0x0004;

	public static final String KEYSTORE_TYPE_ENTRUST = "Entrust";
	public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";
	public static final String KEYSTORE_TYPE_JKS = "jks";
	
	public static final String JSSE_PROVIDER_IAIK = "IAIK_JSSE";
	
	public static final String PROTOCOL_TYPE_SSLv3 = "SSLv3";
	public static final String PROTOCOL_TYPE_TLSv1 = "TLSv1";
	public static final String PROTOCOL_TYPE_TLSv1_1 = "TLSv1.1";
	public static final String PROTOCOL_TYPE_TLSv1_2 = "TLSv1.2";
	public static final String PROTOCOL_TYPE_TLSv1_3 = "TLSv1.3";
	
	/**
	 * Read once, when the class loads.
	 */
	public static final String osname = System.getProperty("os.name");
	
	/* supported ssl providers */
	public static final String SSL_PROVIDER_ENTRUST = "Entrust";
	public static final String SSL_PROVIDER_JSSE = "JSSE";
	
		
	/*
	 *  returns a new instance 
	 */
	
	public static AwSSLUtil getInstance() {
		// All members are static, and each call returns a new instance.
		return new AwSSLUtil();
	}
	
	private AwSSLUtil() {
	}
	
	
	/* convert a string to a string array
	 * 'commaSeparatedString' - the string
	 * returns the 'array' or null
	 */
	public static String[] convertStringToArray(String commaSeparatedString) {
		if (commaSeparatedString == null)
			return null;
		
		String[] array = null;
		
		int idx = 0;
		// StringTokenizer skips empty tokens and does not trim. "a,,b" gives ["a","b"], " a" keeps
		// its space, and "" gives an empty array.
		StringTokenizer st = new StringTokenizer(commaSeparatedString, ",");
		if (null != st) {
			array = new String[st.countTokens()];
			while (st.hasMoreTokens()) {
				array[idx++] = st.nextToken();
			}
		}
		
		return array;
	}

	/**
	 * Compares two DNs
	 * 'dn1'  - DN 
	 * 'dn2'   - DN
	 * returns TRUE if DNs match, FALSE otherwise
	 */

	public static boolean compareDNs(String dn1, String dn2) {

		boolean equals = true;
		
		if (((dn1 == null) && (dn2 != null)) || ((dn1 != null) && (dn2 == null))) {
			equals = false;
			return equals;
		}
		
		// The DN is split on every comma and compared part by part, trimmed and ignoring case,
		// with order kept. "CN=a, O=b" matches "cn=A,O=B", but "O=b,CN=a" does not.
		String[] dns1 = dn1.split(",");
		String[] dns2 = dn2.split(",");
		if (dns1.length != dns2.length) {
			equals = false;
			return equals;
		}
		
		for (int i = 0; i < dns1.length; i++) {
			if (!dns1[i].trim().equalsIgnoreCase(dns2[i].trim())) {
				equals = false;
				return equals;
			}
		}
		return equals;
	}
	
	/**
	 * Check if certificate is valid now or not, according to its notBefore() and notAfter(). 
	 * Throws a RuntimeException if any certificate is not currently valid.
	 * 
	 * @param keystoreInstance - an instance of an XMLJavaKeystore
	 */
	public static void validateSslClientCertificate(KeyStore keystoreInstance) throws RuntimeException	{
				
		try	{
			Enumeration<String> aliases = keystoreInstance.aliases();
			Date now = new Date();
			
			while (aliases.hasMoreElements()) {
				
				String alias = aliases.nextElement();
				Certificate cert = keystoreInstance.getCertificate(alias);		
				if(cert == null) 
					continue;
				
				Date startdate = ((X509Certificate)cert).getNotBefore();
				Date expdate = ((X509Certificate)cert).getNotAfter();					
				// A certificate not yet valid or already expired stops the scan. The catch below
				// wraps this exception, so the caller gets a RuntimeException whose cause is a
				// RuntimeException.
				if((startdate.after(now)) || (expdate.before(now))) {
					throw new RuntimeException();
				}
			}
		}
		catch(Exception ex)	{
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Method for getting the list of DNs for client certificates in the XMLJavaKeystore. 
	 * Returns a string array of DNs or no element at all.
	 * 
	 * @param keystoreInstance -  XMLJavaKeystore 
	 */
	public static String[] getDnList(KeyStore keystoreInstance) throws RuntimeException	{

		ArrayList<String> dns = new ArrayList<String>();
	
		try	{
		
			Enumeration<String> aliases = keystoreInstance.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate cert = keystoreInstance.getCertificate(alias);
				if(cert != null) {
					String dn = ((X509Certificate)cert).getSubjectDN().getName();
					String issuerDN = ((X509Certificate)cert).getIssuerDN().getName();

					if(Log.isLoggable(6, Log.Level.DEBUG)) {
						Log.debug(6,"AwSSLUtil:getDnList() DN "+dn);
						Log.debug(6,"AwSSLUtil:getDnList()  issuerDN "+issuerDN);
					}
					// place a certificate's DN before its issuer's DN
					if( !dns.contains(dn)) {
						if (dns.contains(issuerDN)) {
							int index = dns.indexOf(issuerDN);
							dns.add(index, dn);
						}
						else {
							dns.add(dn);
						}
					}
				}
			}		
			
		}
		catch(Exception ex)	{
			throw new RuntimeException(ex);
		}
		
		if(Log.isLoggable(6, Log.Level.DEBUG)) {
		Log.debug(6,"AwSSLUtil:getDnList() DN list size "+dns.size());
		for (int i=0 ; i < dns.size(); i++) {
			Log.debug(6,"AwSSLUtil:getDnList() DN list "+dns.get(i));
		}
		}
		String[]  ret = new String[dns.size()];
		for (int i = 0; i < dns.size(); i++) {
			ret[i] = dns.get(i);
		}
		
		return ret;
	}

	/**
	 * Method that extracts the client X509 certificate out of supplied javax keystore. 
	 * Returns the Certificate; throws a RuntimeException if none is found.
	 * 
	 * @param keystoreInstance -  keystore
	 */
	public static Certificate getCert(KeyStore keystoreInstance) throws RuntimeException	{

		// certs and certDns are kept parallel: the entry at each index of certDns is the subject DN of the
		// certificate at the same index of certs. Every insert must go into both lists at the same
		// index.
		ArrayList<Certificate> certs = new ArrayList<Certificate>();
		ArrayList<String> certDns = new ArrayList<String>();
	
		try	{
		
			Enumeration<String> aliases = keystoreInstance.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate cert = keystoreInstance.getCertificate(alias);
				if (cert == null) {
					continue;
				}
				String dn = ((X509Certificate)cert).getSubjectDN().getName();
				String issuerDN = ((X509Certificate)cert).getIssuerDN().getName();

				if(Log.isLoggable(6, Log.Level.DEBUG)) {
					Log.debug(6,"AwSSLUtil:getCert() DN "+dn);
					Log.debug(6,"AwSSLUtil:getCert()  issuerDN "+issuerDN);
				}

				// place a certificate before its issuer's certificate
				if((cert != null) && !certs.contains(cert) && !certDns.contains(dn))	{
					if (certDns.contains(issuerDN)) {
						int index = certDns.indexOf(issuerDN);
						certDns.add(index, dn);
						certs.add(index, cert);
					}
					else {
						certDns.add(dn);
						certs.add(cert);
					}
				}
			}		
			
		}
		catch(Exception ex)	{
			// Any entry that is not an X509Certificate fails the cast and comes out wrapped here.
			throw new RuntimeException(ex);
		}
		
		if(Log.isLoggable(6, Log.Level.DEBUG)) {
		Log.debug(6,"AwSSLUtil:getCert() Certificate size "+certs.size());
		for (int i=0 ; i < certs.size(); i++) {
			Certificate cert = certs.get(i);
			String dn = ((X509Certificate)cert).getSubjectDN().getName();
			String issuerDN = ((X509Certificate)cert).getIssuerDN().getName();
			Log.debug(6,"AwSSLUtil:getCert() Certificates DN "+dn);
			Log.debug(6,"AwSSLUtil:getCert() Certificates Issuer DN "+issuerDN);
		}
		}
		if( (certs == null) || certs.isEmpty() )
			throw new RuntimeException("No Certificate found in Keystore.");
		
		// The first entry is the certificate placed ahead of its issuer, if that issuer was seen
		// earlier in the aliases.
		return certs.get(0);
	}

	/**
	 * Method for getting an AwSSLCertificate instance for a DN. 
	 * Returns an AwSSLCertificate instance or null.
	 * 
	 * @param context -  context holding the keystore instance
	 * @param dn -  DN for which certificate has to be found
	 */
	public static AwSSLCertificate getCertificateForDn(AwSSLContext context, String dn) throws RuntimeException	{
		
		AwSSLCertificate cert = new AwSSLCertificate();
		boolean found = false;
		
		try	{
			KeyStore keystoreInstance = context.getKeystoreInstance();
			Enumeration<String> aliases = keystoreInstance.aliases();
			Certificate x509cert = null;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				x509cert = keystoreInstance.getCertificate(alias);
				
				if (x509cert == null) {
					continue;
				}
				
				String certdn = ((X509Certificate)x509cert).getSubjectDN().getName();		
				// The match uses compareDNs, so spacing after commas and letter case do not matter
				// here.
				if(compareDNs(certdn, dn)) {		
					found = true;
					break;
				}
			}
			
			if(found) {
				cert.setIssuerDn(((X509Certificate)x509cert).getIssuerDN().getName()); 
				cert.setSerial(((X509Certificate)x509cert).getSerialNumber().toString()); 
				cert.setServerDn(((X509Certificate)x509cert).getSubjectDN().getName()); 
				// The dates are stored as whole seconds since the epoch, rounded down. 1500 ms
				// becomes 1.
				cert.setBeginDate(((X509Certificate)x509cert).getNotBefore().getTime() / 1000);
				cert.setEndDate(((X509Certificate)x509cert).getNotAfter().getTime() / 1000);
			
				cert.setStatus("Revocation Unknown");
			
				return cert;
			}
				
		}
		catch(Exception ex)	{
			/* this really only happens when something goes wrong 
			 * with the keystore - when did this method(s) fail?
			 */
			throw new RuntimeException(ex);
		}
		
		return null;
	}


	/**
	 * Method for getting the list of DNs for certificates in the truststore. 
	 * Returns a string array of DNs.
	 * 
	 * @param context - context holding the truststore instance
	 */
	public static String[] getTRList(AwSSLContext context)	{

		ArrayList<String> dns = new ArrayList<String>();
		
		try	{
		
			KeyStore keystoreInstance = context.getTruststoreInstance();
			Enumeration<String> aliases = keystoreInstance.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate x509certs = keystoreInstance.getCertificate(alias);
				if(x509certs!=null){
					String certdn = ((X509Certificate)x509certs).getSubjectDN().getName();
					// Duplicate subject DNs are dropped, and the first-seen order is kept.
					if( !dns.contains(certdn))
						dns.add(certdn);	
				}
			}		
			
		}
		catch(Exception ex)	{
			/* this really only happens when something goes wrong 
			 * with the keystore - when did this method(s) fail?
			 */
			throw new RuntimeException(ex);
		}
		
		String[]  ret = new String[dns.size()];
		for(int i=0 ; i < dns.size(); i++){
			
				ret[i] = dns.get(i);
		}
		return ret;
	}

	/**
	 * Method for getting an AwSSLCertificate instance for 'other party's' certificate. 
	 * Returns a new, empty AwSSLCertificate instance.
	 * 
	 * @param socket -  socket info object
	 */
	public static AwSSLCertificate getOtherPartysCertificate(AwSSLSocketInfo socket) throws Exception	{
		
		AwSSLCertificate cert = new AwSSLCertificate();		
       
		return cert;
	}
	
	/**
	 * Method for checking if given distinguished name is available in the store of certificates. 
	 * Returns true if distinguished name is available in the store.
	 * 
	 * @param  AwSSLContext context which has keystore instance.
	 * @param  String dn
	 */
	public static boolean isDnAvailable(AwSSLContext context, String dn) throws RuntimeException {

		
		boolean ret = false;
		try {

			KeyStore keystoreInstance = context.getKeystoreInstance();

			Enumeration<String> aliases = keystoreInstance.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate x509cert = keystoreInstance.getCertificate(alias);
				if (x509cert != null) {
					String certdn = ((X509Certificate) x509cert).getSubjectDN()
							.getName();
					// This compares the whole string ignoring case, unlike getCertificateForDn.
					// "CN=a, O=b" does not match "CN=a,O=b".
					if (certdn.equalsIgnoreCase(dn)) {
						ret = true;
						break;
					}
				}
			}

		} catch (Exception ex) {
			/*
			 * this really only happens when something goes wrong with the
			 * keystore - when did this method(s) fail?
			 */
			throw new RuntimeException(ex);
		}
		return ret;
	}

	public static void send(SSLSocket sock, byte[] data, int offset, int length) {
		// Copies the requested slice into a fresh array so that the write always starts at offset
		// 0. The caller's array is not changed.
		if(offset != 0 || length != data.length)
		{
			byte[] tempdata = new byte[length];		
			System.arraycopy(data, offset, tempdata, 0, length);
			data = tempdata;
			offset = 0;
		}
		
		try {
			OutputStream out = sock.getOutputStream();
			out.write(data, offset, length);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static int recv(SSLSocket sock, byte[] buf, int offset, int length) {
		int len = -1;

		try {
			InputStream in = sock.getInputStream();
			// Returns -1 at end of stream, following InputStream.read. It may return fewer bytes
			// than length.
			len = in.read(buf, offset, length);

		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		return len;
	}

	public static boolean checkPort(String hostname, int port) {
		try {
			// Opens and closes a plain TCP connection. Any failure, including an unknown host,
			// gives false.
			Socket socket = new Socket(hostname,port);
			socket.close();
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	

}
