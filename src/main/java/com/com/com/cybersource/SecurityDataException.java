/*
 * Checked exception that prefixes "Security Data : " to its message and optionally keeps a cause;
 * CertificateGenerator rethrows library failures as it.
 */
package com.com.com.cybersource;

public class SecurityDataException extends BaseSecurityException
{

    public SecurityDataException(String message) {
        super("Security Data : " + message);
    }

    public SecurityDataException(String message, Throwable e) {
        super("Security Data : " + message, e);
    }
}
