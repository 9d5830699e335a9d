// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

import java.security.PublicKey;

/** An RSA public key over the JDK's key. */
public class JSAFE_PublicKey {

    private final PublicKey key;

    public JSAFE_PublicKey(PublicKey key) {
        this.key = key;
    }

    /** The JDK key, for the other parts of the stand-in. */
    public PublicKey toJavaKey() {
        return key;
    }
}
