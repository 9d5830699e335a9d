// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.spi.path;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;

import java.util.Date;

/**
 * What a path check works with: its options (kept as given), the trust anchors, the day the
 * certificates must be valid on (today when null) and the database that may hold the
 * intermediate certificates. Policies are not checked.
 */
public class CertPathCtx {

    private final int pathOptions;
    private final Certificate[] trustedCerts;
    private final Date validationTime;
    private final DatabaseService database;

    public CertPathCtx(int pathOptions, Certificate[] trustedCerts, byte[][] policies, Date validationTime,
            DatabaseService database) {
        this.pathOptions = pathOptions;
        this.trustedCerts = trustedCerts == null ? new Certificate[0] : trustedCerts;
        this.validationTime = validationTime;
        this.database = database;
    }

    public int getPathOptions() {
        return pathOptions;
    }

    public Certificate[] getTrustedCerts() {
        return trustedCerts;
    }

    public Date getValidationTime() {
        return validationTime == null ? new Date() : validationTime;
    }

    public DatabaseService getDatabase() {
        return database;
    }
}
