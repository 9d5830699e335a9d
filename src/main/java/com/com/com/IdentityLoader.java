/*
 * Declares loadIdentity, the one operation a security context uses to take in a
 * MerchantCertificate.
 */
package com.com.com;

import com.com.com.cybersource.IdentityInvalidException;
import com.com.com.cybersource.SecurityDataException;
import com.com.com.security.MerchantCertificate;

public interface IdentityLoader {

	void loadIdentity(MerchantCertificate identity)
			throws IdentityInvalidException, SecurityDataException;

}
