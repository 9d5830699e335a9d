// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.cert;

public class CertificateException extends Exception {

    public CertificateException(String message) {
        super(message);
    }
}
