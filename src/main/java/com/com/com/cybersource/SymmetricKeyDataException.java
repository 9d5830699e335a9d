/*
 * Checked exception that prefixes its message with "Symmetric Key Data : ".
 */
package com.com.com.cybersource;

public class SymmetricKeyDataException extends BaseSecurityException
{

    public SymmetricKeyDataException(String message) {
        super("Symmetric Key Data : " + message);
    }

}
