// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.spi.db;

public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }
}
