/*
 * Reports a certificate, using its toString, as invalid, optionally with a cause; a null
 * certificate makes construction throw NullPointerException.
 */
package com.com.com.cybersource;

import com.com.com.security.MerchantCertificate;

public class IdentityInvalidException extends IdentityException
{

    public IdentityInvalidException(MerchantCertificate identity) {
        super("Identity '" + identity.toString() + "' is invalid");
    }

    public IdentityInvalidException(MerchantCertificate identity, Throwable e) {
        super("Identity '" + identity.toString() + "' is invalid", e);
    }

}
