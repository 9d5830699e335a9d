/*
 * Checked exception that prefixes its message with "Base64 Instantion : ".
 */
package com.com.com.cybersource;

public class Base64InstantiationException extends BaseSecurityException
{

    public Base64InstantiationException(String message) {
        super("Base64 Instantion : " + message);
    }

}
