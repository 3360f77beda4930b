/*
 * Builds random strings of letters and digits drawn from a secure random source.
 */
package com.fenlarex.smartdoorbell2.util;

import java.security.SecureRandom;

public class RandomUtil {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is one of 62, so length 8 gives 62^8 possible strings. Length 0 gives
            // "", and a negative length makes the StringBuilder throw.
            sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }
}
