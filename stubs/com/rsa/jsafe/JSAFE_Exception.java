// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {

    public JSAFE_Exception(String message) {
        super(message);
    }
}
