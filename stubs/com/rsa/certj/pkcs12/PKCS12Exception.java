// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.pkcs12;

public class PKCS12Exception extends Exception {

    public PKCS12Exception(String message) {
        super(message);
    }
}
