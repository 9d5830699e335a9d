/*
 * Intermediate security exception that passes its message and optional cause to the base
 * unchanged.
 */
package com.com.com.cybersource;

public class WrappedSecurityException extends BaseSecurityException
{

    public WrappedSecurityException(String message) {
        super(message);
    }

    public WrappedSecurityException(String message, Throwable e) {
        super(message, e);
    }

}
