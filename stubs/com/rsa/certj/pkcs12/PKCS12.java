// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.pkcs12;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.interfaces.RSAKey;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

/**
 * PKCS#12 through the JDK's KeyStore "PKCS12". Exporting pairs each key with the certificate
 * whose public key it matches; the other certificates become certificate entries. Importing
 * reads every certificate, and each key under its certificate, into a database.
 */
public class PKCS12 {

    /** Key protection algorithms that export takes. */
    public static final String[] POSSIBLE_ENCRYPTION_ALGORITHMS = { "PBEWithHmacSHA256AndAES_256", "PBEWithSHA1AndDESede" };

    /** The digest of the JDK's PKCS#12 integrity MAC, the only one export takes. */
    public static final String[] POSSIBLE_DIGEST_ALGORITHMS = { "SHA-256" };

    private final Certificate[] certificates;
    private final JSAFE_PrivateKey[] keys;

    /** The arguments the callers pass as null (CRLs, names, attributes) are not used. */
    public PKCS12(CertJ certJ, Certificate[] certificates, Object crls, JSAFE_PrivateKey[] keys,
            Object friendlyNames, Object localKeyIds, Object attributes) throws InvalidParameterException {
        if (certificates == null) {
            throw new InvalidParameterException("No certificates to export.");
        }
        this.certificates = certificates;
        this.keys = keys == null ? new JSAFE_PrivateKey[0] : keys;
    }

    /** Reads PKCS#12 bytes with the password into the database. */
    public PKCS12(CertJ certJ, DatabaseService database, char[] password, InputStream in) throws PKCS12Exception {
        this.certificates = null;
        this.keys = null;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            for (String alias : Collections.list(store.aliases())) {
                java.security.cert.Certificate certificate = store.getCertificate(alias);
                X509Certificate x509 = new X509Certificate(certificate.getEncoded(), 0, 0);
                database.insertCertificate(x509);
                if (store.isKeyEntry(alias)) {
                    database.insertPrivateKeyByCertificate(x509,
                            new JSAFE_PrivateKey((PrivateKey) store.getKey(alias, password)));
                }
            }
        } catch (Exception e) {
            throw new PKCS12Exception("Cannot read PKCS#12 data: " + e.getMessage());
        }
    }

    /**
     * The keys are protected with encryptionIterations; the JDK's PKCS12 KeyStore chooses the
     * iterations of its integrity MAC, so macIterations is not used.
     */
    public void export(OutputStream out, char[] password, String encryptionAlgorithm, String digestAlgorithm,
            int macIterations, int encryptionIterations) throws PKCS12Exception {
        if (!POSSIBLE_DIGEST_ALGORITHMS[0].equals(digestAlgorithm)) {
            throw new PKCS12Exception("Unsupported digest algorithm: " + digestAlgorithm);
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            List<Certificate> unpaired = new ArrayList<Certificate>(java.util.Arrays.asList(certificates));
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(password, encryptionAlgorithm,
                    new PBEParameterSpec(salt, encryptionIterations));
            for (int i = 0; i < keys.length; i++) {
                PrivateKey key = keys[i].toJavaKey();
                java.security.cert.X509Certificate match = null;
                for (Certificate certificate : unpaired) {
                    java.security.cert.X509Certificate x509 = ((X509Certificate) certificate).toJavaCertificate();
                    if (((RSAKey) x509.getPublicKey()).getModulus().equals(((RSAKey) key).getModulus())) {
                        match = x509;
                        unpaired.remove(certificate);
                        break;
                    }
                }
                if (match == null) {
                    throw new PKCS12Exception("No certificate for private key " + i);
                }
                store.setEntry("key" + i, new KeyStore.PrivateKeyEntry(key, new java.security.cert.Certificate[] { match }),
                        protection);
            }
            for (int i = 0; i < unpaired.size(); i++) {
                store.setCertificateEntry("certificate" + i, ((X509Certificate) unpaired.get(i)).toJavaCertificate());
            }
            store.store(out, password);
        } catch (PKCS12Exception e) {
            throw e;
        } catch (Exception e) {
            throw new PKCS12Exception("Cannot write PKCS#12 data: " + e.getMessage());
        }
    }
}
