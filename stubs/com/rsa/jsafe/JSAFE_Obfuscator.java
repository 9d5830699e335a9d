// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

import java.util.Arrays;

public final class JSAFE_Obfuscator {

    private JSAFE_Obfuscator() {
    }

    /** Zeroes the array. */
    public static void overwrite(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}
