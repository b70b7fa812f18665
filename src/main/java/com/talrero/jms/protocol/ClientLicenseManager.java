/*
 * Returns a product code for the license file named by a client system property, or null when no
 * path is set or an ignore property is "true". One shared instance reads the code through a class
 * loaded by reflection and caches it per path, so each path is read once while it succeeds.
 */
package com.talrero.jms.protocol;

import com.talrero.jms.resources.JMSResources;

import java.util.HashMap;

import javax.jms.JMSException;

/**
 * The ClientLicenseManager class reads the client system property
 * com.softwareag.um.client.SAGLicensePath and retrieves the product ID from
 * the license file it points to.
 */
public class ClientLicenseManager {
    private static final String CLIENT_LICENSE_PATH_KEY = "com.softwareag.um.client.SAGLicensePath";
    private static final String SAG_LIC_CLASS_NAME = "com.softwareag.common.lic.SagLic";
    private static final String BROKER_CLIENT_LIC_CHECK_IGNORE = "com.talrero.jms.brokerclientliccheckignore";
    private static final String BROKER_CLIENT_LIC_CHECK_IGNORE_VALUE = "true";


    /**
     * Maps license path to product code; a path is added only after a non-empty code is read, so
     * failed reads are retried on the next call.
     */
    private final HashMap<String, String> licenseProductIDMap;
    private static final ClientLicenseManager instance = new ClientLicenseManager();

    public static ClientLicenseManager getInstance() {
        return instance;
    }

    private ClientLicenseManager() {
        licenseProductIDMap = new HashMap<>();
    }

    // Reads the product code from the license file via SagLic (loaded by
    // reflection) and caches it per license path.
    public String getClientProductID() throws JMSException {
        String productID = null;
        String clientLicPath = System.getProperty(CLIENT_LICENSE_PATH_KEY);
        if (clientLicPath == null || clientLicPath.isEmpty()) {
            return null;
        }

        // Runs after the path test, so with a path set, the ignore flag still returns null without
        // reading the file.
        if (skipClientLicCheck()) {
            return null;
        }

        productID = licenseProductIDMap.get(clientLicPath);

        if (productID == null) {
            try {
                // Any failure here, such as a missing class, a missing method or an error from the
                // call, is turned into a JMSException carrying the property name, the path and the
                // error text.
                Class saglicClass = Class.forName(SAG_LIC_CLASS_NAME);
                Object saglicObj = saglicClass.getDeclaredConstructor().newInstance();
                productID = (String) saglicClass.getMethod("LICreadParameter",
                        new Class[] { String.class, String.class, String.class }).invoke(saglicObj,
                                new Object[] { clientLicPath, "ProductInfo", "ProductCode" });
            } catch (Exception e) {
                Object[] args = new Object[] { CLIENT_LICENSE_PATH_KEY, clientLicPath, e.toString() };
                throw new JMSException(JMSResources.getMessage("10", "2128", args));
            }
            // A null or empty code raises the same message with an empty detail and is not cached.
            if (productID == null || productID.isEmpty()) {
                Object[] args = new Object[] { CLIENT_LICENSE_PATH_KEY, clientLicPath, "" };
                throw new JMSException(JMSResources.getMessage("10", "2128", args));
            }
            licenseProductIDMap.put(clientLicPath, productID);
        }

        return productID;
    }

    private boolean skipClientLicCheck() {
        String licCheck = System.getProperty(BROKER_CLIENT_LIC_CHECK_IGNORE);
        // The match ignores case, so "TRUE" also skips the check.
        if (licCheck != null && licCheck.equalsIgnoreCase(BROKER_CLIENT_LIC_CHECK_IGNORE_VALUE)) {
            return true;
        }

        return false;
    }

}
