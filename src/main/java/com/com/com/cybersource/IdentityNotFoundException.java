/*
 * Reports that an identity cannot be found, either by naming a certificate through its toString or
 * by using a caller's message as is, each with an optional cause; a null certificate throws
 * NullPointerException.
 */
package com.com.com.cybersource;

import com.com.com.security.MerchantCertificate;

public class IdentityNotFoundException extends IdentityException
{

    public IdentityNotFoundException(MerchantCertificate identity) {
        super("Identity '" + identity.toString() + "' cannot be found");
    }

    public IdentityNotFoundException(String message) {
        super(message);
    }

    public IdentityNotFoundException(MerchantCertificate identity, Throwable e) {
        super("Identity '" + identity.toString() + "' cannot be found", e);
    }

    public IdentityNotFoundException(String message, Throwable e) {
        super(message, e);
    }

}
