// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends JSAFE_Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
