/*
 * Checked exception that prefixes its message with "Symmetric Decryption : ", with or without a
 * cause.
 */
package com.com.com.cybersource;

public class SymmetricDecryptionException extends BaseSecurityException
{

    public SymmetricDecryptionException(String message) {
        super("Symmetric Decryption : " + message);
    }

    public SymmetricDecryptionException(String message, Throwable e) {
        super("Symmetric Decryption : " + message, e);
    }

}
