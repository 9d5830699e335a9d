/*
 * Checked exception that prefixes its message with "Base64 Decoding : ".
 */
package com.com.com.cybersource;

public class Base64DecodingException extends BaseSecurityException
{

    public Base64DecodingException(String message) {
        super("Base64 Decoding : " + message);
    }

}
