package com.com.com.security.com.com;

import com.com.com.cybersource.IdentityExpiredException;
import com.com.com.cybersource.IdentityInvalidException;
import com.com.com.cybersource.IdentityNotFoundException;
import com.com.com.security.MerchantCertificate;

import java.util.Date;

/**
 * The settings MerchantCertificate.verifyChain hands to its context: a ProviderLookup over the
 * certificates of the chain, which refuses a missing CA and any certificate expired today.
 */
public class ChainVerificationProvider extends ProviderLookup {

    public ChainVerificationProvider(MerchantCertificate primary, MerchantCertificate secondary, MerchantCertificate ca)
            throws IdentityNotFoundException, IdentityExpiredException, IdentityInvalidException {
        // The super call must come first, so ProviderLookup is built before the CA is checked.
        super(primary, secondary, ca);
        if (ca == null) {
            throw new IdentityNotFoundException("No CA certificate to verify the chain against");
        }
        // One instant serves every certificate, so all three are judged against the same day.
        Date today = new Date();
        MerchantCertificate[] chain = new MerchantCertificate[] { primary, secondary, ca };
        for (int i = 0; i < chain.length; i++) {
            // A null primary or secondary is skipped; only the CA is required.
            if (chain[i] != null && chain[i].isExpiredOn(today)) {
                throw new IdentityExpiredException(chain[i]);
            }
        }
    }

}
