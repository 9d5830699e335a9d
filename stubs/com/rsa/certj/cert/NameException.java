// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.cert;

public class NameException extends Exception {

    public NameException(String message) {
        super(message);
    }
}
