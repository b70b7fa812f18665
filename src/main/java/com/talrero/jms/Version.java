package com.talrero.jms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Extract version information from version.properties
 * or from the constructed JAR manifest file.
 */
public class Version {

    /**
     * Resolved relative to this class's package, so the file must sit beside Version.class as
     * com/talrero/jms/version.properties.
     */
    private final static String versionResourceName = "version.properties";
    private static Properties properties = new Properties();
    /**
     * Chooses the source for every getter. It is set false only when the properties load fails, so
     * the two sources are never mixed.
     */
    private static boolean useProperties = true;
    /**
     * Replaced by the JAR manifest in the fallback path. If reading the JAR fails it stays empty,
     * and getNumber, getDate and getLabel then return null.
     */
    private static Manifest manifest = new Manifest();

    static {

        // Exception is caught rather than IOException because a missing resource gives a null
        // stream, which Properties.load rejects with NullPointerException.
        try (InputStream versionStream =
                Version.class.getResourceAsStream(versionResourceName)) {
            // First try to extract the version information from
            // the resource contained in the un-packed class libs.
            properties.load(versionStream);

        } catch (Exception exc) {

            // The resource may not be loadable if the package
            // has been archived in a JAR file.  In this case,
            // use the manifest file to get the version info.

            useProperties = false;
            URL url =
                Version.class.getProtectionDomain().getCodeSource().getLocation();

            try {

                // Fails with IOException when the code source is a directory rather than a JAR
                // file.
                JarFile jar = new JarFile(new File(url.toURI()));
                Manifest jarManifest = jar.getManifest();
                if (jarManifest != null) {
                    manifest = jarManifest;
                }
                // The Manifest object has already been read into memory, so closing the JAR here
                // leaves it usable.
                jar.close();

            } catch (IOException | URISyntaxException | IllegalArgumentException exc2) {

                // The class wasn't loaded from a readable JAR file,
                // so no version information is available.
                System.err.println("Missing manifest file for URL: "
                    + url.toString() );

            }

        }
    }

    /**
     * @return the major version number.
     */
    public static int getMajor() {

        // Never returned as -1; both branches either assign a value or throw.
        int majorVersion = -1;

        if (useProperties) {

            // Extract the major version from properties
            majorVersion = Integer.parseInt(
                properties.getProperty("Version.Major"));

        } else {

            // Extract the major version from the
            // jar manifest file.  The Bundle-Version is
            // expected in the form "major.minor.line".

            String version =
                manifest.getMainAttributes().getValue("Bundle-Version");
            // Requires at least one '.'; for example "7.1.0" gives "7".
            version = version.substring(0, version.indexOf('.'));
            majorVersion = Integer.parseInt(version);

        }

        return majorVersion;
    }


    /**
     * @return the minor version number.
     */
    public static int getMinor() {

        int minorVersion = -1;

        if (useProperties) {

            // Extract the minor version from properties
            minorVersion = Integer.parseInt(
                properties.getProperty("Version.Minor") );

        } else {

            // Extract the minor version from the
            // jar manifest file.  The Bundle-Version is
            // expected in the form "major.minor.line".

            String version =
                manifest.getMainAttributes().getValue("Bundle-Version");
            // Skips the major part: "7.1.0" becomes "1.0".
            version = version.substring( version.indexOf('.') + 1 );
            // Requires a second '.': "1.0" becomes "1", but "7.1" would fail here.
            version = version.substring( 0, version.indexOf('.') );
            minorVersion = Integer.parseInt(version);

        }

        return minorVersion;
    }


    /**
     * @return the version number.
     */
    public static String getNumber() {

        String number;

        if ( useProperties ) {

            // return the full version number
            number = properties.getProperty( "Version.Number" );

        } else {

            // Extract the full version, including        
            // line, from the jar manifest file.
            number =
                manifest.getMainAttributes().getValue("Bundle-Version");
        }

        return number;
    }


    /**
     * @return the date/time stamp.
     */
    public static String getDate() {

        String date;

        if (useProperties) {

            // return the date/time
            date = properties.getProperty("Version.Date");

        } else {

            // Extract the date/time from the jar manifest file.
            date = manifest.getMainAttributes().getValue("Build-Time");

        }

        return date;
    }


    /**
     * @return the version label.
     */
    public static String getLabel() {

        String label;

        if (useProperties) {

            // return the label
            label = properties.getProperty("Version.Label");

        } else {

            // Extract the SCM label from the jar manifest file.
            label = manifest.getMainAttributes().getValue("Build-Revision");

        }

        return label;
    }


    /**
     * Returns a full version string of the form:
     * "<full-version> <date/time> <label>"
     * @return the full version string.
     */
    public static String getVersion() {

        // A null part appears as the text "null", for example "7.1.0 null null".
        return getNumber() + " " + getDate() + " " + getLabel();

    }


    /**
     * Dump full version to stdout.
     */
    public static void main(String args[]) {

        System.out.println("Version " + getVersion());
    }

}
