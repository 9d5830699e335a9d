// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.path.CertPathException;
import com.rsa.certj.spi.path.CertPathInterface;

import java.util.ArrayList;
import java.util.List;

/** Holds the providers' implementations; each provider is instantiated once, when added. */
public class CertJ {

    private final List<Provider> providers = new ArrayList<Provider>();
    private final List<ProviderImplementation> implementations = new ArrayList<ProviderImplementation>();

    public CertJ(Provider[] providerList) throws ProviderManagementException {
        if (providerList != null) {
            for (int i = 0; i < providerList.length; i++) {
                addProvider(providerList[i]);
            }
        }
    }

    public void addProvider(Provider provider) throws ProviderManagementException {
        if (provider == null) {
            throw new ProviderManagementException("No provider given.");
        }
        ProviderImplementation implementation = provider.instantiate(this);
        providers.add(provider);
        implementations.add(implementation);
    }

    /** Type 1 gives a DatabaseService over the database implementations added so far. */
    public Object bindServices(int type) throws InvalidParameterException, ProviderManagementException {
        if (type != 1) {
            throw new InvalidParameterException("Only the database service (1) can be bound, not " + type);
        }
        List<DatabaseInterface> databases = new ArrayList<DatabaseInterface>();
        for (ProviderImplementation implementation : implementationsOf(1)) {
            if (!(implementation instanceof DatabaseInterface)) {
                throw new ProviderManagementException("Database provider without a database implementation.");
            }
            databases.add((DatabaseInterface) implementation);
        }
        return new DatabaseService(databases);
    }

    public boolean verifyCertPath(CertPathCtx pathCtx, Certificate certificate)
            throws CertPathException, NoServiceException, InvalidParameterException {
        if (pathCtx == null || certificate == null) {
            throw new InvalidParameterException("Path context and certificate are required.");
        }
        List<ProviderImplementation> paths = implementationsOf(3);
        if (paths.isEmpty()) {
            throw new NoServiceException("No certificate path provider.");
        }
        return ((CertPathInterface) paths.get(0)).verifyCertPath(pathCtx, certificate);
    }

    public String getDevice() {
        return "Java";
    }

    private List<ProviderImplementation> implementationsOf(int type) {
        List<ProviderImplementation> result = new ArrayList<ProviderImplementation>();
        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).type == type) {
                result.add(implementations.get(i));
            }
        }
        return result;
    }
}
