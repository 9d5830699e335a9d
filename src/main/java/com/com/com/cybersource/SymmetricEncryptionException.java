/*
 * Checked exception that prefixes its message with "Symmetric Encryption : ".
 */
package com.com.com.cybersource;

public class SymmetricEncryptionException extends BaseSecurityException
{

    public SymmetricEncryptionException(String message) {
        super("Symmetric Encryption : " + message);
    }

}
