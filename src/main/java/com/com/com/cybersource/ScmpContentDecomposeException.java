/*
 * Checked exception that prefixes its message with "SCMP Content Decompose : ".
 */
package com.com.com.cybersource;

public class ScmpContentDecomposeException extends BaseSecurityException
{

    public ScmpContentDecomposeException(String message) {
        super("SCMP Content Decompose : " + message);
    }

}
