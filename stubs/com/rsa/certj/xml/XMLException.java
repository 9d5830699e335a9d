// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.xml;

public class XMLException extends Exception {

    public XMLException(String message) {
        super(message);
    }
}
