// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.provider.random;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;

/** A random provider: each CertJ gets a SHA1Random generator seeded with the given seed. */
public class DefaultRandom extends Provider {

    private final byte[] seed;

    public DefaultRandom(String name, byte[] seed) throws InvalidParameterException {
        super(2, name);
        if (seed == null || seed.length == 0) {
            throw new InvalidParameterException("A random provider needs a seed.");
        }
        this.seed = seed.clone();
    }

    public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException {
        try {
            return new Implementation(certJ, getName(), seed);
        } catch (InvalidParameterException | NoSuchAlgorithmException e) {
            throw new ProviderManagementException(e.getMessage());
        }
    }

    private static class Implementation extends ProviderImplementation {

        final JSAFE_SecureRandom random = JSAFE_SecureRandom.getInstance("SHA1Random", "Java");

        Implementation(CertJ certJ, String name, byte[] seed) throws InvalidParameterException, NoSuchAlgorithmException {
            super(certJ, name);
            random.setSeed(seed);
        }
    }
}
