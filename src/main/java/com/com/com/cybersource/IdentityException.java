/*
 * Parent of the expired, invalid and not-found identity exceptions, passing messages and causes
 * through unprefixed.
 */
package com.com.com.cybersource;

public class IdentityException extends BaseSecurityException
{

    public IdentityException(String message) {
        super(message);
    }

    public IdentityException(String message, Throwable e) {
        super(message, e);
    }

}
