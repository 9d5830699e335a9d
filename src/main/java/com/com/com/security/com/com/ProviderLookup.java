package com.com.com.security.com.com;

import com.com.com.cybersource.IdentityNotFoundException;
import com.com.com.security.MerchantCertificate;
import com.com.com.security.com.SecuritySettings;

/**
 * Looks up MerchantCertificate objects by serial number among the
 * certificates this lookup was built with.
 */
public class ProviderLookup implements SecuritySettings {

    private MerchantCertificate primary = null;
    private MerchantCertificate secondary = null;
    private MerchantCertificate fallback = null;

    /**
     * Build up a new ProviderLookup 
     * @param primary - between the 3 objects passed in this is the primary certificate
     * @param secondary the secondary cert
     * @param fallback the fallback cert
     */
    public ProviderLookup(MerchantCertificate primary, MerchantCertificate secondary, MerchantCertificate fallback) {
        super();
        this.primary = primary;
        this.secondary = secondary;
        this.fallback = fallback;
    }


    /**
     * Checks primary, then secondary, then fallback, and returns the first whose serial number
     * matches regardless of case; null slots are skipped. A null serialNumber matches none of
     * them, since equalsIgnoreCase returns false for null.
     */
    public MerchantCertificate findByName(String serialNumber)
            throws IdentityNotFoundException {
        if(primary != null && primary.getSerialNumber2().equalsIgnoreCase(serialNumber)){
            return primary;
        } else if (secondary != null && secondary.getSerialNumber2().equalsIgnoreCase(serialNumber)){
            return secondary;
        } else if (fallback != null && fallback.getSerialNumber2().equalsIgnoreCase(serialNumber)){
            return fallback;
        } else {
            // With no match, the thrown exception carries a new certificate that holds only the
            // requested serial number.
            MerchantCertificate cert = new MerchantCertificate();
            cert.setSerialNumber(serialNumber);
            throw new IdentityNotFoundException(cert);
        }
    }

}
