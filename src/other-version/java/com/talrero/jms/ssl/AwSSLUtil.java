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
 * This class provides utility functions for AwSSLProvider
 */
public class AwSSLUtil {
    /** On the client side, this means the client will authenticate the server. */
    public static final int CLIENT_WANTS_SERVER_AUTHENTICATID = 0x0001;

	/**
     * On the client side, this means the client will authenticate itself to the
     * server. For this to work, the client must be given a certificate.
	 */
    public static final int CLIENT_WANTS_CLIENT_AUTHENTICATED = 0x0002;

    /** On the client side, this means the client will NOT authenticate the
     * server. Or the server authenticate itself to the client.
     */
    public static final int CLIENT_WANTS_CLEARTEXT_CONNECTION = 0x0004;

	/** Possible keystore types. */
	public static final String KEYSTORE_TYPE_ENTRUST = "Entrust";

	public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";

	public static final String KEYSTORE_TYPE_JKS = "jks";

    /** JSSE provider name. */
    public static final String JSSE_PROVIDER_IAIK = "IAIK_JSSE";

	/** Protocol types */
    public static final String PROTOCOL_TYPE_SSLv3 = "SSLv3";

    public static final String PROTOCOL_TYPE_TLSv1 = "TLSv1";

    public static final String PROTOCOL_TYPE_TLSv1_1 = "TLSv1.1";

    public static final String PROTOCOL_TYPE_TLSv1_2 = "TLSv1.2";
	
	/** Name of the operating system. */
	public static final String osname = System.getProperty("os.name");

    /** SSL Provider types */
	/** Entrust SSL Provider. */
    public static final String SSL_PROVIDER_ENTRUST = "Entrust";
	/** JSSE SSL Provider. */
    public static final String SSL_PROVIDER_JSSE = "JSSE";
	
	/**
	 * Creates a new instance of AwSSLUtil.
	 * @return a new AwSSLUtil instance.
	 */
	public static AwSSLUtil getInstance() {
		// Every call returns a new instance, but all other members are static, so an instance
		// carries no state.
		return new AwSSLUtil() ;
	}
	
	/**
	 * <code>AwSSLUtil</code> constructor - private, instances are created
	 * through getInstance().
	 */
    private AwSSLUtil() { }


    /**
     * Validates the client certificate.
     * 
     * @param keystoreInstance KeyStore
     * 
     * @throws RuntimeException
     */
    public static void validateSslClientCertificate(KeyStore keystoreInstance)
            throws RuntimeException {

        // Every alias that has a certificate must be valid at the current time, and the first one
        // outside its range stops the scan. An empty keystore passes, and a certificate that is
        // not an X509Certificate fails the cast and is reported like any other failure.
        try {
            Enumeration<String> aliases = keystoreInstance.aliases();
            Date now = new Date();

            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                Certificate cert = keystoreInstance.getCertificate(alias);

                if (cert != null) {
                    Date startdate = ((X509Certificate) cert).getNotBefore();
                    Date expdate = ((X509Certificate) cert).getNotAfter();

                    // Both bounds are inclusive, so a certificate whose notBefore or notAfter
                    // equals now is accepted.
                    if (!startdate.after(now) && !expdate.before(now)) {
                        // Certificate is valid
                    } else {
                        throw new RuntimeException();
                    }
                }
            }

        } catch (Exception ex) {
            // The bare RuntimeException thrown above is caught here too, so it reaches the caller
            // wrapped in a second RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Get DnList from the keystore
     * 
     * @param keystoreInstance
     * @return String[]
     * @throws RuntimeException
     */
    public static String[] getDnList(KeyStore keystoreInstance)
            throws RuntimeException{
        // Subject DNs are kept in keystore order, except that a subject whose issuer DN is already
        // listed goes in just ahead of that issuer. For example, if the aliases yield a CA and
        // then a leaf issued by it, the CA is appended and the leaf is inserted at the CA's index,
        // giving [leaf, CA].
        ArrayList<String> al = new ArrayList<String>();

        try {
            Enumeration<String> aliases = keystoreInstance.aliases();

            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                Certificate cert = keystoreInstance.getCertificate(alias);

                if (cert != null) {
                    String DN = ((X509Certificate) cert).getSubjectDN().getName();
                    String issuerDN = ((X509Certificate) cert).getIssuerDN()
                            .getName();

                    if(Log.isLoggable(6, Log.Level.DEBUG)){
                        Log.debug(6, "AwSSLUtil:getDnList() DN " + DN );
                        Log.debug(6, "AwSSLUtil:getDnList()  issuerDN " + issuerDN );
                    }

                    // Duplicates are compared as exact strings, so DNs that differ only in case or
                    // spacing are both kept.
                    if (!al.contains(DN)) {
                        if (al.contains(issuerDN)) {
                            int index = al.indexOf(issuerDN);
                            al.add(index, DN);
                        } else {
                            al.add(DN);
                        }
                    } 
                }
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        if(Log.isLoggable(6, Log.Level.DEBUG)){
            Log.debug(6, "AwSSLUtil:getDnList() DN list size " + al.size() );
            for(int i = 0 ; i < al.size() ; i++){
                Log.debug(6, "AwSSLUtil:getDnList() DN list " + al.get(i) );
            }
        }
        // An empty keystore gives a zero-length array, not null.
        String[] ret = new String[ al.size() ] ;
        for(int i = 0 ; i < al.size() ; i++){
            ret[i] = (String)al.get(i) ;
        }
        return (ret);
    }

    /**
     * Get the first Certificate from the keystore
     * 
     * @param keystoreInstance
     * @return Certificate
     * @throws RuntimeException
     */
    public static Certificate getCert(KeyStore keystoreInstance)
            throws RuntimeException{

        // This uses the same ordering as getDnList. The two lists stay index-aligned, so
        // dnList.get(i) is the subject of al.get(i), and the certificate returned is whichever one
        // ends up at index 0.
        ArrayList<Certificate> al = new ArrayList<Certificate>();
        ArrayList<String> dnList = new ArrayList<String>();

        try {
            Enumeration<String> aliases = keystoreInstance.aliases();

            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                Certificate cert = keystoreInstance.getCertificate(alias);
                if (cert == null) {
                    continue;
                }
                String DN = ((X509Certificate) cert).getSubjectDN().getName();
                String issuerDN = ((X509Certificate) cert).getIssuerDN()
                        .getName();

                if(Log.isLoggable(6, Log.Level.DEBUG)){
                    Log.debug(6, "AwSSLUtil:getCert() DN " + DN );
                    Log.debug(6, "AwSSLUtil:getCert()  issuerDN " + issuerDN );
                }

                if (cert != null) {
                    // Only the first certificate seen for each subject DN is kept; a later
                    // certificate with the same subject is skipped even if it differs.
                    if (!al.contains(cert) && !dnList.contains(DN)) {
                        if (dnList.contains(issuerDN)) {
                            // get the index of the issuer DN from the
                            // list
                            int index = dnList.indexOf(issuerDN);
                            dnList.add(index, DN);
                            al.add(index, cert);
                        } else {
                            dnList.add(DN);
                            al.add(cert);
                        }
                    } 
                }

            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        
        if(Log.isLoggable(6, Log.Level.DEBUG)){
            Log.debug(6, "AwSSLUtil:getCert() Certificate size " + al.size() );
            for(int i = 0 ; i < al.size() ; i++){
                Certificate cert = al.get(i);
                String DN = ((X509Certificate) cert).getSubjectDN().getName();
                String issuerDN = ((X509Certificate) cert).getIssuerDN().getName();
                Log.debug(6, "AwSSLUtil:getCert() Certificates DN " + DN );
                Log.debug(6, "AwSSLUtil:getCert() Certificates Issuer DN " + issuerDN );
            }
        }

        // An empty keystore fails here rather than returning null.
        if(al == null || al.isEmpty()){
            throw new RuntimeException("No Certificate found in Keystore.");
        }
        return al.get(0) ;
    }

    /**
     * Get AwSSLCertificate for a dn from the keystore
     * 
     * @param context
     * @param dn
     * @return AwSSLCertificate
     * @throws RuntimeException
     */
    public static AwSSLCertificate getCertificateForDn(AwSSLContext context,
            String dn) throws RuntimeException{
        // Returns null when no alias matches; otherwise cert is filled from the first matching
        // certificate in keystore order.
        AwSSLCertificate cert = new AwSSLCertificate();
        Certificate x509cert = null;
        boolean found = false;
        String certdn = null;

        try {
            KeyStore keystoreInstance = (KeyStore) context
                    .getKeystoreInstance();
            Enumeration<String> aliases = keystoreInstance.aliases();

            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                x509cert = keystoreInstance.getCertificate(alias);

                if (x509cert == null) {
                    continue;
                }

                certdn = ((X509Certificate) x509cert).getSubjectDN().getName();
                // Matching goes through compareDNs, so case and spaces around commas are ignored
                // here, unlike in isDnAvailable.
                boolean isSameDN = AwSSLUtil.compareDNs(certdn, dn);

                if (isSameDN) {
                    found = true;
                    break;
                }
            }

            if (found) {
                cert.setIssuerDn(((X509Certificate) x509cert).getIssuerDN()
                        .getName());

                cert.setSerial(((X509Certificate) x509cert).getSerialNumber()
                        .toString());

                cert.setServerDn(((X509Certificate) x509cert).getSubjectDN()
                        .getName());
                // Dates are stored as whole seconds since the epoch, and the division truncates
                // milliseconds, e.g. 1999 ms becomes 1.
                cert.setBeginDate(
                        ((X509Certificate) x509cert).getNotBefore().getTime()
                        / 1000);
                cert.setEndDate(
                        ((X509Certificate) x509cert).getNotAfter().getTime()
                        / 1000);
                // The status is fixed text, and no revocation check is made.
                cert.setStatus("Revocation Unknown");
            }
            else {
                return (null);
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return (cert);
    }

    /**
     * Gets Trusted certificates list
     * 
     * @param context
     * @return String[]
     */
    public static String[] getTRList(AwSSLContext context) {
        // This reads the truststore, not the keystore. Each subject DN appears once, in alias
        // order, compared case-sensitively.
        ArrayList<String> al = new ArrayList<String>();

        try {
            KeyStore keystoreInstance = (KeyStore)context.getTruststoreInstance();

			Enumeration<String> aliases = keystoreInstance.aliases();

            while(aliases.hasMoreElements()) {
				String alias = (String)aliases.nextElement() ;
				
				Certificate x509certs = keystoreInstance.getCertificate(alias) ;
				
				if(x509certs == null) {
					continue ;
				}
				String certdn = ((X509Certificate)x509certs).getSubjectDN().getName() ;
				
				if (!al.contains(certdn)) {
					al.add(certdn) ;
				}
			}
		} 
		catch(Exception ex) {
            throw new RuntimeException(ex);
		}
		String[] ret = new String[ al.size() ] ;
		for(int i = 0 ; i < al.size() ; i++) {
			ret[i] = (String)al.get(i) ;
		}
		return(ret) ;
	}

	/**
	 * Returns an empty certificate for the other party
	 * @param socket
	 * @return AwSSLCertificate
	 */
	public static AwSSLCertificate getOtherPartysCertificate(AwSSLSocketInfo socket) 
                throws Exception {

		// Always returns an empty certificate; the socket argument is not read.
		AwSSLCertificate cert = new AwSSLCertificate() ;
		return(cert) ;
	}
	

	/**
	 * Check if the given dn is available in keystore
	 * @param context
	 * @param dn
	 * @return boolean
	 */
    public static boolean isDnAvailable(AwSSLContext context, String dn)
        throws RuntimeException {
		// The match is on the whole string, ignoring case: "CN=a,O=b" matches "cn=A,o=B" but not
		// "CN=a, O=b", which compareDNs would accept.
		boolean ret = false ;
		try {
			KeyStore keystoreInstance = (KeyStore)context.getKeystoreInstance() ;
			Enumeration<String> aliases = keystoreInstance.aliases();
			while(aliases.hasMoreElements()) {
				String alias = (String)aliases.nextElement() ;
				Certificate x509cert = keystoreInstance.getCertificate(alias) ;
				if(x509cert == null) {
					continue ;
				}
				String certdn = ((X509Certificate)x509cert).getSubjectDN().getName() ;
				if(certdn.equalsIgnoreCase(dn)) {
					ret = true ;
					break ;
				}
			}
		} 
        catch(Exception ex) {
            throw new RuntimeException(ex);
		}
		return(ret) ;

	}

    /**
     * Sends "length" bytes of "data" starting at "offset" over the
	 * SSL socket "sock".
	 * @param sock
	 * @param data
	 * @param offset
	 * @param length
	 */
    public static void send(SSLSocket sock, byte[] data, int offset, int length) {
		// A slice is copied into its own array and written from index 0. An offset or length
		// outside data throws from arraycopy before anything is written.
		if(offset!=0 || length!=data.length) {
			byte[] tempdata=new byte[length];
			System.arraycopy(data,offset,tempdata,0,length);
			data=tempdata;
			offset=0;
		}
        try {
            OutputStream out = sock.getOutputStream();
            out.write(data, offset, length);
		} 
        catch (IOException ex) {
            throw new RuntimeException(ex);
		}
    }

    /**
	 * Receives up to "length" bytes into "buf" at "offset" from the
	 * SSL socket "sock".
	 * @param sock
	 * @param buf
	 * @param offset
	 * @param length
	 * @return int
	 */
    public static int recv(SSLSocket sock, byte[] buf, int offset, int length) {
		// A return of -1 means end of stream. Otherwise the count may be less than length, so a
		// caller needing a full buffer must loop.
		int len = -1;
        try {
            InputStream in = sock.getInputStream();
            len = in.read(buf, offset, length);
		} 
        catch (IOException ex) {
		    throw new RuntimeException(ex);
		}
		return(len) ;
    }
    

    /**
	 * @param commaSeparatedString
	 * @return the tokens of the string, or null if the string is null
	 */
    public static String[] convertStringToArray(String commaSeparatedString) {
        // StringTokenizer drops empty tokens and does not trim: "a,,b" gives ["a","b"], "a, b"
        // gives ["a"," b"], and an empty string gives a zero-length array.
        if(commaSeparatedString == null) {
            return null;
        }

        String[] array = null;

        int idx = 0;
        StringTokenizer st = new StringTokenizer(commaSeparatedString, ",");
        if(st != null) {
            array = new String[st.countTokens()];
            while(st.hasMoreTokens()) {
                array[idx++] = st.nextToken();
            }
        }

        return array;
    }

	/**
	 * @param dn1
	 * @param dn2
	 * @return boolean
	 */
    public static boolean compareDNs(String dn1, String dn2) {
        // only one of them is null
        if((dn1 == null && dn2 != null) || (dn1 != null && dn2 == null)) {
            return false;
        } else {

            // dns should be separated by ','
            String[] dns1 = dn1.split(",");
            // Attributes are compared by position, trimmed and ignoring case: "CN=a, O=b" equals
            // "cn=A,O=B", but "O=b,CN=a" does not.
            String[] dns2 = dn2.split(",");

            if(dns1.length != dns2.length) {
                // DNs differ in number of attribute field
                return false;
            } else {
                for( int i=0; i< dns1.length; i++) {

                    if(!dns1[i].trim().equalsIgnoreCase(dns2[i].trim())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * This probes with a full TCP connect and sets no timeout of its own, so it blocks until the
     * connect finishes or the platform gives up. Any failure, including an unknown host, gives
     * false.
     */
    public static boolean checkPort(String hostname, int port) {
        boolean open = false;

        try {
            Socket socket = new Socket(hostname, port);
            socket.close();

            open = true;
        } catch(Exception exp) { }

        return open;
    }

}
