/*
 * Checks WmJMSConfig, which the class comment says reads its file once per JVM, by running Probe
 * in a fresh java process for each case. runProbe builds a command of java, any -D options and a
 * class path that puts the temp folder first, then the code sources of Probe, WmJMSConfig and the
 * JMS API, then the parent's class path. It returns the child's combined output after checking the
 * child exits with 0 within 60 seconds. Probe prints "settings" and four values, broker timeout,
 * max receive, reconnect attempts and password, which tests match as one string; one test changes
 * settings in this JVM and resets them in a finally block.
 */
package com.talrero.jms;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.jms.util.StringConversionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WmJMSConfig reads wmjms.properties once, at class initialization, from the system
 * class path, so those runs happen in a child JVM with the folder holding the file first on its
 * class path.
 */
class WmJMSConfigTest {

    /** Main of the child JVM: prints the settings it sees. */
    public static class Probe {
        public static void main(String[] args) {
            // The four values are printed in a fixed order on one line, so the tests can match
            // them as a single string.
            System.out.println("settings " + WmJMSConfig.getBrokerTimeout() + " " + WmJMSConfig.getMaxReceive() + " "
                               + WmJMSConfig.getReconnectAttempts() + " " + WmJMSConfig.getPassword());
        }
    }

    private static String runProbe(Path classDir, String... systemProperties) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(systemProperties));
        command.add("-cp");
        StringBuilder classPath = new StringBuilder(classDir.toString());
        // Each class's code source location is added as its own entry, so the child finds these
        // classes even when they come from different jars or folders.
        for (Class<?> c : new Class<?>[] { Probe.class, WmJMSConfig.class, javax.jms.JMSException.class })
            classPath.append(File.pathSeparator).append(Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
        command.add(classPath + File.pathSeparator + System.getProperty("java.class.path"));
        command.add(Probe.class.getName());
        // Stderr is merged into stdout, so the exit-code check can show everything the child
        // printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, which keeps the child from blocking on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    @Test
    void passwordIsEncryptedAndTheConfigFileKeepsItObfuscated(@TempDir Path dir) throws Exception {
        StringConversionUtil util = new StringConversionUtil();
        // The encrypted form starts with {OBF} and does not contain the clear text, and decString
        // turns it back into the original.
        String encrypted = util.encString("pass word");
        assertTrue(encrypted.startsWith("{OBF}") && !encrypted.contains("pass"), encrypted);
        assertEquals("pass word", util.decString(encrypted));

        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream selfTest = new ByteArrayOutputStream();
        System.setOut(new PrintStream(selfTest, true));
        // The self-test's stderr is thrown away; only its stdout is checked for "Test Passed" and
        // the absence of "Failed".
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            StringConversionUtil.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(selfTest.toString().contains("Test Passed") && !selfTest.toString().contains("Failed"), selfTest.toString());

        Path file = dir.resolve(WmJMSConfig.CONFIG_FILENAME);
        // The file holds a clear password and max receive 7; the other settings keep their
        // defaults, broker timeout 60 and reconnect attempts 1.
        Files.writeString(file, WmJMSConfig.PASSWORD + "=secret1\n" + WmJMSConfig.MAX_RECEIVE + "=7\n");
        assertTrue(runProbe(dir).contains("settings 60 7 1 secret1"));
        // After the first run the file stores the password with the {OBF} prefix and keeps max
        // receive; the second run still reads the clear password and leaves the file exactly as it
        // was.
        String stored = Files.readString(file);
        assertTrue(stored.contains(WmJMSConfig.PASSWORD + "={OBF}") && !stored.contains("secret1"), stored);
        assertTrue(stored.contains(WmJMSConfig.MAX_RECEIVE + "=7"), stored);
        assertTrue(runProbe(dir).contains("settings 60 7 1 secret1"));
        assertEquals(stored, Files.readString(file));
    }

    @Test
    void fileOnClassPathIsReadAndSystemPropertyWins(@TempDir Path dir) throws Exception {
        // With no file on the class path the defaults are 60, 160, 1 and a null password.
        assertTrue(runProbe(dir).contains("settings 60 160 1 null"));
        Files.writeString(dir.resolve(WmJMSConfig.CONFIG_FILENAME),
                          WmJMSConfig.BROKER_TIMEOUT + "=42\n" + WmJMSConfig.MAX_RECEIVE + "=7\n");
        // The -D value 9 overrides the file's 7 for max receive, while broker timeout 42 still
        // comes from the file; the output also names the file that was found.
        String out = runProbe(dir, "-D" + WmJMSConfig.MAX_RECEIVE + "=9");
        assertTrue(out.contains("JMS Property file '" + dir.resolve(WmJMSConfig.CONFIG_FILENAME) + "' found"), out);
        assertTrue(out.contains("settings 42 9 1 null"), out);
    }

    @Test
    void settersCheckRangesAndBadValuesFallBackToDefaults() {
        // These calls change the static config of this JVM, so the finally block sets both touched
        // properties back to null for later tests in the same JVM.
        try {
            assertThrows(IllegalArgumentException.class, () -> WmJMSConfig.setBrokerTimeout(-1));
            assertThrows(IllegalArgumentException.class, () -> WmJMSConfig.setDefaultPriority(10));
            assertThrows(IllegalArgumentException.class, () -> WmJMSConfig.setDefaultDeliveryMode(3));
            // A non-numeric value is ignored and the getter returns the default 60.
            WmJMSConfig.setProperty(WmJMSConfig.BROKER_TIMEOUT, "ten");
            assertEquals(60, WmJMSConfig.getBrokerTimeout());
            WmJMSConfig.setMaxReceive(20);
            // The auto-ack batch size follows max receive here: setting 20 gives 20.
            assertEquals(20, WmJMSConfig.getAutoAckBatchSize());
        } finally {
            WmJMSConfig.setProperty(WmJMSConfig.BROKER_TIMEOUT, (String) null);
            WmJMSConfig.setProperty(WmJMSConfig.MAX_RECEIVE, (String) null);
        }
        // Setting a property to null clears it, so max receive is back to its default 160.
        assertEquals(160, WmJMSConfig.getMaxReceive());
    }
}
