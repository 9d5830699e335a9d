// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.spi.path;

public class CertPathException extends Exception {

    public CertPathException(String message) {
        super(message);
    }
}
