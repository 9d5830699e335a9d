// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj;

/** What a provider makes for one CertJ. */
public abstract class ProviderImplementation {

    protected ProviderImplementation(CertJ certJ, String name) throws InvalidParameterException {
        if (certJ == null || name == null) {
            throw new InvalidParameterException("A provider implementation needs a CertJ and a name.");
        }
    }
}
