/*
 * Reports a certificate, using its toString, as expired; a null certificate causes
 * NullPointerException.
 */
package com.com.com.cybersource;

import com.com.com.security.MerchantCertificate;

public class IdentityExpiredException extends IdentityException
{

    public IdentityExpiredException(MerchantCertificate identity) {
        super("Identity '" + identity.toString() + "' has expired");
    }
    
}
