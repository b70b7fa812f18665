/*
 * Reports a connection's security state: whether the party is authenticated, the SSL version,
 * whether traffic is encrypted, and whether only export strength applies.
 */
package COM.velderia.api.client.ssl;

public class AwSSLSecurityInfo {
	private boolean partyIsAuthenticated;
	private int sslVersion;
	private boolean sslIsEncrypted;
	private boolean isExportStrengthOnly;

	/**
	 * Values are set only here and no setters exist, so an instance never changes after
	 * construction.
	 */
	public	AwSSLSecurityInfo (
			boolean party_is_authenticated, 
			int ssl_version, 
			boolean ssl_is_encrypted, 
			boolean is_export_strength_only)
	{
	
		partyIsAuthenticated = party_is_authenticated;
		sslVersion = ssl_version;
		sslIsEncrypted = ssl_is_encrypted;
		isExportStrengthOnly = is_export_strength_only;
	
	}
	
	public boolean getPartyIsAuthenticated(){
		return partyIsAuthenticated;
	}
	public int getSSLVersion(){
		return sslVersion;
	}
	public boolean getSSLIsEncrypted(){
		return sslIsEncrypted;
	}
	public boolean getIsExportStrengthOnly(){
		return isExportStrengthOnly;
	}
}
