// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.xml;

public final class KeyInfoUtils {

    private KeyInfoUtils() {
    }

    /** Registers the class of the given KeyInfo under its getKeyInfoName(). */
    public static void addKeyInfoClass(KeyInfo keyInfo) {
        synchronized (KeyInfo.REGISTERED) {
            KeyInfo.REGISTERED.put(keyInfo.getKeyInfoName(), keyInfo.getClass());
        }
    }
}
