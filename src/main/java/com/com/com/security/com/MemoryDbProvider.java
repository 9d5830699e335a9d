/*
 * Defines an in-memory database provider for CertJ. Its three constructors store nothing, a
 * settings delegate, or caller-supplied vectors of certificates, aliases and matching private and
 * public keys. Each constructor passes the same type code 1 to the base Provider. CertJ later
 * calls instantiate, which builds a MemoryDb from this object.
 */
package com.com.com.security.com;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;

import java.util.Vector;

public class MemoryDbProvider extends Provider {

    /**
     * Stays null unless the two-argument constructor sets it.
     */
    SecuritySettings delegate = null;

    /**
     * Each vector stays null unless the five-argument constructor receives a non-null value for
     * it.
     */
    Vector certificates = null;
    Vector aliases = null;
    Vector privateKeys = null;
    Vector publicKeys = null;

    public MemoryDbProvider(String name) throws InvalidParameterException {
        super(1, name);

    }

    public MemoryDbProvider(String name, SecuritySettings delegate) throws InvalidParameterException {
        super(1, name);
        this.delegate = delegate;
    }

    public MemoryDbProvider(String name, Vector certs, Vector aliases, Vector privateKeys, Vector publicKeys) throws InvalidParameterException {
        super(1, name);

        // check the vector length and copy the reference if valid
        if (privateKeys == null || publicKeys == null) {
            // Exactly one null key vector is rejected; for example, privateKeys of size 2 with
            // publicKeys null throws here.
            if (privateKeys != null || publicKeys != null) {
                throw new InvalidParameterException(
                        "SCMPJavaMemoryDb.SCMPJavaMemoryDb: privateKeys and publicKeys should have the same number of elements.");
            }
        } else if (privateKeys.size() != publicKeys.size()) {
            // Sizes 2 and 3 throw here; equal sizes pass, including two empty vectors.
            throw new InvalidParameterException(
                    "SCMPJavaMemoryDb.SCMPJavaMemoryDb: privateKeys and publicKeys should have the same number of elements.");
        }

        // copy the references if stuff is valid
        if (certs != null) {
            this.certificates = certs;
        }
        if (aliases != null) {
            this.aliases = aliases;
        }
        // publicKeys is also non-null here, because the checks above reject a lone privateKeys.
        if (privateKeys != null) {
            this.privateKeys = privateKeys;
            this.publicKeys = publicKeys;
        }

    }

    public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException {
        try {
            return new MemoryDb(this, certJ, getName());
        } catch (InvalidParameterException e) {
            // Wraps the failure and keeps its message behind a prefix, because instantiate can
            // only throw ProviderManagementException.
            throw new ProviderManagementException("SCMPJavaMemoryDb.instantiate: " + e.getMessage());
        }
    }
}
