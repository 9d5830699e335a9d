/*
 * Checked exception that prefixes its message with "Symmetric Cipher Initialization : " for cipher
 * setup failures.
 */
package com.com.com.cybersource;

public class SymmetricCipherInitializationException extends BaseSecurityException
{

    public SymmetricCipherInitializationException(String message) {
        super("Symmetric Cipher Initialization : " + message);
    }

}
