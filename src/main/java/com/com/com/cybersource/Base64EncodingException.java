/*
 * Checked exception that prefixes its message with "Base64 Encoding : ".
 */
package com.com.com.cybersource;

public class Base64EncodingException extends BaseSecurityException
{

    public Base64EncodingException(String message) {
        super("Base64 Encoding : " + message);
    }

}
