// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj;

public class NoServiceException extends Exception {

    public NoServiceException(String message) {
        super(message);
    }
}
