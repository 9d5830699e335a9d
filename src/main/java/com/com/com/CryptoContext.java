package com.com.com;

import com.com.com.cybersource.IdentityInvalidException;
import com.com.com.cybersource.SecurityDataException;
import com.com.com.security.MerchantCertificate;
import com.com.com.security.com.SecuritySettings;

/**
 * This class is an abstraction of the APIs needed to create and load a 
 * security context.  Currently, only the JAVA implementation
 * is supported. 
 */
public class CryptoContext implements IdentityLoader {

	/**
	 * The (single) identity this context represents. 
	 */
	private MerchantCertificate identity = null;

	public static final String PROVIDER_NAME="Java";

	/**
	 * Create a security context for the named device.
	 * 
	 * @param deviceName
	 *            name of the requested implementation
	 * @return security context
	 * @throws SecurityDataException
	 */
	public static CryptoContext create(String deviceName)
			throws SecurityDataException {
		// Name matching ignores case, so "java" or "JAVA" also selects the CertJ context. A null
		// deviceName throws NullPointerException before any SecurityDataException.
		if (deviceName.equalsIgnoreCase(PROVIDER_NAME))
			return new CertJContext();
		else {
			// Any other name is refused here, so this factory only ever returns a CertJContext or
			// throws.
			throw new SecurityDataException("requested context not supported, "
					+ deviceName);
		}

	}

	/**
	 * Create a security context around credentials and settings for
	 * a Merchant.
	 * 
	 * @param deviceName
	 *            name of the requested implementation
	 * @param settings
	 *            merchant security settings
	 * @param merchantCertificate
	 *            signing credentials
	 * @return security context
	 * @throws SecurityDataException
	 * @throws IdentityInvalidException
	 */
	public static CryptoContext create(String deviceName, SecuritySettings settings, MerchantCertificate merchantCertificate)
			throws IdentityInvalidException, SecurityDataException {
		// Same case-insensitive match as the single-argument factory. This overload also loads and
		// verifies the given certificate before returning.
		if (deviceName.equalsIgnoreCase(PROVIDER_NAME))
			return new CertJContext(settings, merchantCertificate);
		else {
			throw new SecurityDataException("requested context not supported, "
					+ deviceName);
		}

	}

	/**
	 * Returns a new CryptoContext
	 * 
	 * @param identityCert
	 *            certificate of the identity this context represents
	 */
	protected CryptoContext(MerchantCertificate identityCert) {
		// Stores the reference as given; identity stays null when the no-argument constructor is
		// used.
		identity = identityCert;
	}

	protected CryptoContext() {

	}

	/**
	 * Load the security information into the context. Does nothing in this
	 * base class.
	 * 
	 * @param identity
	 *            security information
	 * @throws SecurityDataException
	 * @throws IdentityInvalidException
	 */
	public void loadIdentity(MerchantCertificate identity)
			throws IdentityInvalidException, SecurityDataException {

	}

	/**
	 * Returns the identity 
	 * 
	 * @return identity
	 */
	public MerchantCertificate getIdentity() {
		// Returns null unless the identity-taking constructor set it. CertJContext does not set
		// this field; it keeps its own identities array instead.
		return identity;
	}
}
