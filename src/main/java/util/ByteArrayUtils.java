/*
 * Small byte and string helpers: random alphanumeric strings, hex dumps, decoding of NUL-padded
 * text and comparison of dotted versions.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class ByteArrayUtils {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits, and length 0 gives
            // an empty string.
            builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return builder.toString();
    }

    /** The bytes as hex pairs separated by spaces, such as "0A FF". */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // Formatting a byte with %02X prints it unsigned, so -1 comes out as FF.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /** The bytes as UTF-8 text, without the padding zeros and blanks at its ends. */
    public static String bytesToString(byte[] data) {
        // NUL bytes anywhere become spaces, and trim then drops them along with other blanks at
        // the ends. NULs inside the text stay as spaces.
        return new String(data, StandardCharsets.UTF_8).replace('\0', ' ').trim();
    }

    /**
     * Compares dotted version numbers part by part, so "2.5.10" is newer than "2.5.9". A missing
     * part counts as 0 and a part that is not a number as -1. Positive when a is newer than b.
     */
    public static int compareVersions(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // The shorter version is padded with 0, so "2.5" equals "2.5.0". The first part that
            // differs decides, and an empty string counts as one part of -1.
            int l = i < left.length ? versionPart(left[i]) : 0;
            int r = i < right.length ? versionPart(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
