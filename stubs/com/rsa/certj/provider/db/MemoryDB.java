// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.provider.db;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A plain in-memory database; a private key is found again by its certificate's public key. */
public class MemoryDB extends Provider {

    public MemoryDB(String name) throws InvalidParameterException {
        super(1, name);
    }

    public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException {
        try {
            return new Implementation(certJ, getName());
        } catch (InvalidParameterException e) {
            throw new ProviderManagementException(e.getMessage());
        }
    }

    private static class Implementation extends ProviderImplementation implements DatabaseInterface {

        private final List<Certificate> certificates = new ArrayList<Certificate>();
        private final List<byte[]> publicKeys = new ArrayList<byte[]>();
        private final List<JSAFE_PrivateKey> privateKeys = new ArrayList<JSAFE_PrivateKey>();
        private int next = 0;

        Implementation(CertJ certJ, String name) throws InvalidParameterException {
            super(certJ, name);
        }

        public void insertCertificate(Certificate certificate) throws DatabaseException {
            certificates.add(x509(certificate));
        }

        public void insertPrivateKeyByCertificate(Certificate certificate, JSAFE_PrivateKey key) throws DatabaseException {
            if (key == null) {
                throw new DatabaseException("No private key given.");
            }
            publicKeys.add(x509(certificate).getSubjectPublicKeyBER());
            privateKeys.add(key);
        }

        public Certificate firstCertificate() {
            next = 0;
            return nextCertificate();
        }

        public Certificate nextCertificate() {
            return next < certificates.size() ? certificates.get(next++) : null;
        }

        public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate certificate) throws DatabaseException {
            byte[] publicKey = x509(certificate).getSubjectPublicKeyBER();
            for (int i = 0; i < publicKeys.size(); i++) {
                if (Arrays.equals(publicKeys.get(i), publicKey)) {
                    return privateKeys.get(i);
                }
            }
            return null;
        }

        private static X509Certificate x509(Certificate certificate) throws DatabaseException {
            if (!(certificate instanceof X509Certificate)) {
                throw new DatabaseException("Only X.509 certificates are stored.");
            }
            return (X509Certificate) certificate;
        }
    }
}
