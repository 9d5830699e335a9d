package com.com.com.security.com;

import com.com.com.cybersource.IdentityNotFoundException;
import com.com.com.security.MerchantCertificate;

/**
 * Finds a merchant's certificate by its serial number; a context's database asks it for keys it
 * does not hold.
 */
public interface SecuritySettings {

    /**
     * MemoryDb catches IdentityNotFoundException as "no key" and does not check the result for
     * null.
     */
    MerchantCertificate findByName(String serialNumber) throws IdentityNotFoundException;

}
