/*
 * Drives the Log facade through three destinations in turn: standard error, a file named by
 * WmJMSConfig.setLogFileName, and log4j 2 configured from a file. Each step changes WmJMSConfig,
 * calls Log.init and then logs, reading back what the destination got. The finally block clears
 * every setting, puts System.err back and calls Log.init again.
 */
package com.talrero.jms.log;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.jms.WmJMSConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Log writes to standard error, to a file and through log4j 2, at the levels set per category. */
class LogTest {

    /**
     * Per-category level property for JMS_XA, set to debug while the global level is INFO.
     */
    private static final String XA_LEVEL = "com.talrero.jms.log.JMS_XA.level";

    @Test
    void logGoesToStandardErrorFileAndLog4jAtCategoryLevels(@TempDir Path dir) throws Exception {
        PrintStream realErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is swapped for an autoflushing buffer before init, so the standard error
        // destination writes into it and the test can read it at once.
        System.setErr(new PrintStream(err, true));
        try {
            WmJMSConfig.setProperty(XA_LEVEL, "debug");
            Log.init();
            // With global INFO, debug lines are dropped unless their category, JMS_XA here, has a
            // lower level.
            Log.setLevel(Log.Level.INFO);
            Log.info("hello-log");
            Log.debug("hidden-global");
            Log.debug(Log.JMS_XA, "xa-debug");
            Log.debug(Log.JMS, "hidden-jms");
            String stderr = err.toString();
            // Expected line: timestamp to milliseconds, one token without spaces, level and text;
            // \R accepts any line ending.
            assertTrue(Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\S+ INFO: hello-log\\R").matcher(stderr).find(), stderr);
            // The category line carries "[JMS_XA]", and none of the three "hidden" lines may
            // appear.
            assertTrue(stderr.contains(" [JMS_XA] DEBUG: xa-debug") && !stderr.contains("hidden"), stderr);

            Path file = dir.resolve("jms.log");
            WmJMSConfig.setLogFileName(file.toString());
            // Re-init with a file name moves logging to that file, which must get the error but
            // not the warning.
            Log.init();
            Log.error("to-file");
            Log.warning("hidden-warning");
            String logged = Files.readString(file);
            assertTrue(logged.contains(" ERROR: to-file") && !logged.contains("hidden"), logged);
            // switching destination closed the standard error writer, but not System.err itself
            System.err.println("still-open");
            assertTrue(err.toString().contains("still-open"));

            Path log4jFile = dir.resolve("log4j.log");
            Path config = dir.resolve("log4j2.xml");
            // A small log4j 2 config: one file appender with the pattern level|message and a root
            // logger at all, so the file shows exactly what Log passed on.
            Files.writeString(config, "<Configuration><Appenders><File name=\"f\" fileName=\"" + log4jFile
                                      + "\"><PatternLayout pattern=\"%p|%m\"/></File></Appenders>"
                                      + "<Loggers><Root level=\"all\"><AppenderRef ref=\"f\"/></Root></Loggers></Configuration>");
            WmJMSConfig.setLogDestination(LogLog4J.class.getName());
            WmJMSConfig.setLogLog4JProperties(config.toString());
            Log.init();
            assertTrue(Log.getDestination() instanceof LogLog4J);
            Log.fatal(Log.JMS_XA, "via-log4j");
            logged = Files.readString(log4jFile);
            // log4j's own "FATAL|" prefix followed by Log's formatted line with category and
            // level.
            assertTrue(Pattern.compile("FATAL\\|.* \\[JMS_XA\\] FATAL: via-log4j").matcher(logged).find(), logged);
        } finally {
            System.setErr(realErr);
            WmJMSConfig.setProperty(XA_LEVEL, null);
            WmJMSConfig.setLogFileName(null);
            WmJMSConfig.setLogDestination(null);
            WmJMSConfig.setLogLog4JProperties(null);
            // Re-init after clearing so later logging uses the default destination.
            Log.init();
        }
    }

    @Test
    void levelNamesParseLooselyAndUnknownOnesAreRefused() {
        // Surrounding spaces and letter case are ignored.
        assertEquals(Log.Level.VERBOSE, Log.parseLevel(" Verbose "));
        assertThrows(IllegalArgumentException.class, () -> Log.parseLevel("loud"));
    }
}
