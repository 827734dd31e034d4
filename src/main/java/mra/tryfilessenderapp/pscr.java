package mra.tryfilessenderapp;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Password and link helpers shared by the senders and the receivers.
 */
public class pscr {
    private static final String chs = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom rnd = new SecureRandom();

    /** the value with all its whitespace removed */
    public String clpw(String s) {
        return s.replaceAll("\\s", "");
    }

    /** n random lower-case letters and digits */
    public String makepw(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // Each of the 36 characters is equally likely at each place, and n of 0 gives an empty
            // string.
            sb.append(chs.charAt(rnd.nextInt(chs.length())));
        }
        return sb.toString();
    }

    /** the UTF-8 bytes of a file name as hex digits, so that it can stand in a "/"-separated link */
    public String textToHex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // The & 0xff keeps bytes above 0x7f positive, so every byte gives exactly two digits:
            // "é" gives "c3a9".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** reverses textToHex */
    public String hexToText(String h) {
        // With an odd length the last digit is dropped, and a pair that is not hex throws
        // NumberFormatException.
        byte[] bs = new byte[h.length() / 2];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bs, StandardCharsets.UTF_8);
    }
}
