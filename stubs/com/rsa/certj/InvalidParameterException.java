// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj;

public class InvalidParameterException extends Exception {

    public InvalidParameterException(String message) {
        super(message);
    }
}
