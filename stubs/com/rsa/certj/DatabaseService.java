// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.util.List;

/**
 * The database service of a CertJ: inserts go to its first database, reads go through all of
 * them in turn.
 */
public class DatabaseService {

    private final List<DatabaseInterface> databases;
    private int current = 0;

    DatabaseService(List<DatabaseInterface> databases) {
        this.databases = databases;
    }

    public void insertCertificate(Certificate certificate) throws NoServiceException, DatabaseException {
        first().insertCertificate(certificate);
    }

    public void insertCertificates(Certificate[] certificates) throws NoServiceException, DatabaseException {
        for (int i = 0; i < certificates.length; i++) {
            insertCertificate(certificates[i]);
        }
    }

    public void insertPrivateKeyByCertificate(Certificate certificate, JSAFE_PrivateKey key)
            throws NoServiceException, DatabaseException {
        first().insertPrivateKeyByCertificate(certificate, key);
    }

    /** The first certificate of all the databases, or null when they hold none. */
    public Certificate firstCertificate() throws NoServiceException, DatabaseException {
        first();
        current = 0;
        Certificate certificate = databases.get(0).firstCertificate();
        return certificate != null ? certificate : nextInLaterDatabase();
    }

    /** The next certificate, or null at the end. */
    public Certificate nextCertificate() throws NoServiceException, DatabaseException {
        first();
        Certificate certificate = databases.get(current).nextCertificate();
        return certificate != null ? certificate : nextInLaterDatabase();
    }

    /** The private key filed under the certificate, or null when none is. */
    public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate certificate)
            throws NoServiceException, DatabaseException {
        first();
        for (DatabaseInterface database : databases) {
            JSAFE_PrivateKey key = database.selectPrivateKeyByCertificate(certificate);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    private Certificate nextInLaterDatabase() throws DatabaseException {
        while (current + 1 < databases.size()) {
            current++;
            Certificate certificate = databases.get(current).firstCertificate();
            if (certificate != null) {
                return certificate;
            }
        }
        return null;
    }

    private DatabaseInterface first() throws NoServiceException {
        if (databases.isEmpty()) {
            throw new NoServiceException("No database provider.");
        }
        return databases.get(0);
    }
}
