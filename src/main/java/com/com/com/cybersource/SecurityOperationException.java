/*
 * Wrapped security exception whose message passes through without any prefix.
 */
package com.com.com.cybersource;

public class SecurityOperationException extends WrappedSecurityException
{

    public SecurityOperationException(String message) {
        super(message);
    }

}
