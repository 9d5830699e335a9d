/*
 * Checked exception that prefixes its message with "CertificateSignatureException Data : ".
 */
package com.com.com.cybersource;

public class CertificateSignatureDataException extends BaseSecurityException
{

    public CertificateSignatureDataException(String message) {
        super("CertificateSignatureException Data : " + message);
    }

}
