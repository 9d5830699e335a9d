// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj;

/**
 * A named provider of one service type: 1 is the database, 2 random numbers, 3 path checks.
 * instantiate makes its implementation for one CertJ.
 */
public abstract class Provider {

    final int type;
    private final String name;

    protected Provider(int type, String name) throws InvalidParameterException {
        if (name == null || type < 1 || type > 3) {
            throw new InvalidParameterException("Invalid provider type or name: " + type + ", " + name);
        }
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException;
}
