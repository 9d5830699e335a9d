// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.spi.db;

import com.rsa.certj.cert.Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

/** What a database provider's implementation serves. */
public interface DatabaseInterface {

    void insertCertificate(Certificate certificate) throws DatabaseException;

    void insertPrivateKeyByCertificate(Certificate certificate, JSAFE_PrivateKey key) throws DatabaseException;

    /** The first certificate held, or null when none. */
    Certificate firstCertificate() throws DatabaseException;

    /** The certificate after the one last returned, or null at the end. */
    Certificate nextCertificate() throws DatabaseException;

    /** The key filed under the certificate, or null when none. */
    JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate certificate) throws DatabaseException;
}
