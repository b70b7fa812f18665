package com.talrero.jms.util;

import java.net.InetAddress;
import java.util.Random;

/** Generates unique identifiers as hex strings.
 *
 * The identifier is the hex form of a 64-bit random number followed by
 * the hex form of the current time mixed with 'hwid'.  The 'hwid' static
 * field is built from the address of the local host when the class is
 * loaded.
 */
public class UUID {

    static long hwid = 0;
    static Random rand = new Random();

    static {
        try {
            byte[] b = InetAddress.getLocalHost().getAddress();
            for (int i=0; i<b.length; i++) {
                hwid = hwid | ((((long) b[i]) & 0xff) << (i * 8));
            }
        }
        catch (Exception e) { }
    }

    public static String generate () {
        long timeMix = System.currentTimeMillis() ^ hwid;
        byte[] b = new byte[8];
        rand.nextBytes(b);
        long randomPart = 0;
        for (int i=0; i<b.length; i++) {
            randomPart = randomPart | ((((long) b[i]) & 0xff) << (i * 8));
        }
        return String.format("%016x", randomPart) + Long.toHexString(timeMix);
    }

    public static void main (String argv[]) {
        System.out.println("sample1: "+generate());
        System.out.println("sample2: "+generate());
        System.out.println("sample3: "+generate());
        long time = System.currentTimeMillis();
        long iter = 100000;
        for (int i=0; i<iter; i++) {
            generate();
        }
        time = System.currentTimeMillis() - time;
        System.out.println("generated " + iter + " uuid's in " + time + " ms or " + (1000 * iter / time) + "/s");
    }
}
