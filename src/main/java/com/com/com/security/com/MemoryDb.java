/*
 * Keeps certificates and private keys in memory for a CertJ database service. When the provider
 * holds vectors, every database bound from it reads and writes those same vectors, so an insert
 * through one binding is seen by the next. A private key is stored as two entries at the same
 * index: the certificate's subject public key BER in publicKeys and the key in privateKeys. It is
 * found again by matching that BER. On a miss the key is asked of the delegate by serial,
 * converted and cached as a new pair.
 */
package com.com.com.security.com;

import com.com.com.cybersource.IdentityNotFoundException;
import com.com.com.security.MerchantCertificate;
import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.util.Arrays;
import java.util.Vector;

/**
 * The certj database a MemoryDbProvider makes for one CertJ, over the provider's vectors:
 * certificates holds X509Certificate objects, privateKeys JSAFE_PrivateKey objects and
 * publicKeys, in step with them, the public key BER of the certificate each key is filed under.
 * A key it does not hold is asked of the provider's delegate by the certificate's serial number.
 */
class MemoryDb extends ProviderImplementation implements DatabaseInterface {

    /**
     * With no delegate, a key not held here is simply a null result.
     */
    private SecuritySettings delegate = null;

    private Vector certificates = null;
    private Vector privateKeys = null;
    private Vector publicKeys = null;

    /**
     * One cursor for the whole instance; firstCertificate resets it and nextCertificate advances
     * it.
     */
    private int next = 0;

    MemoryDb(MemoryDbProvider provider, CertJ certJ, String name) throws InvalidParameterException {
        super(certJ, name);
        delegate = provider.delegate;
        // A null vector from the provider gives this instance its own empty one, which no other
        // binding sees.
        certificates = provider.certificates != null ? provider.certificates : new Vector();
        privateKeys = provider.privateKeys != null ? provider.privateKeys : new Vector();
        publicKeys = provider.publicKeys != null ? provider.publicKeys : new Vector();
    }

    public void insertCertificate(Certificate certificate) throws DatabaseException {
        // Duplicates are not checked, so inserting a certificate twice makes the walk return it
        // twice.
        certificates.addElement(toX509(certificate));
    }

    public void insertPrivateKeyByCertificate(Certificate certificate, JSAFE_PrivateKey key) throws DatabaseException {
        // The key is rejected before anything is added, so publicKeys and privateKeys stay the
        // same length.
        if (key == null) {
            throw new DatabaseException("MemoryDb.insertPrivateKeyByCertificate: no private key given.");
        }
        // If toX509 throws here, neither vector has grown yet.
        publicKeys.addElement(toX509(certificate).getSubjectPublicKeyBER());
        privateKeys.addElement(key);
    }

    public Certificate firstCertificate() {
        // Each walk starts again at index 0; over an empty vector it returns null at once.
        next = 0;
        return nextCertificate();
    }

    public Certificate nextCertificate() {
        if (next < certificates.size()) {
            // The post-increment returns element next and moves the cursor: with one certificate,
            // cursor 0 returns it and leaves 1, so the following call returns null.
            return (Certificate) certificates.elementAt(next++);
        }
        return null;
    }

    public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate certificate) throws DatabaseException {
        X509Certificate x509 = toX509(certificate);
        byte[] publicKey = x509.getSubjectPublicKeyBER();
        // Linear search by content; the first matching index wins, so a key filed twice for one
        // certificate is found at its earlier place.
        for (int i = 0; i < publicKeys.size(); i++) {
            if (Arrays.equals((byte[]) publicKeys.elementAt(i), publicKey)) {
                return (JSAFE_PrivateKey) privateKeys.elementAt(i);
            }
        }
        if (delegate == null) {
            return null;
        }
        try {
            // The serial is spelled as MerchantCertificate.getSerialNumber2 spells it.
            MerchantCertificate identity = delegate.findByName(new String(x509.getSerialNumber()));
            // A found identity without a private key counts as a miss, like an unknown serial.
            if (identity.getPrivateKey() == null) {
                return null;
            }
            // The identity's private key bytes are read from offset 0 into a key for the "Java"
            // device.
            JSAFE_PrivateKey key = JSAFE_PrivateKey.getInstance(identity.getPrivateKey(), 0, "Java");
            // Cached as a new pair, so the next lookup for this certificate is answered without
            // the delegate.
            insertPrivateKeyByCertificate(x509, key);
            return key;
        } catch (IdentityNotFoundException e) {
            // An unknown serial is a miss, not an error; CryptoContextTest expects null for a
            // certificate the lookup does not hold.
            return null;
        } catch (JSAFE_UnimplementedException e) {
            // Only a failure to convert the key surfaces, as a DatabaseException carrying its
            // message.
            throw new DatabaseException("MemoryDb.selectPrivateKeyByCertificate: " + e.getMessage());
        }
    }

    private static X509Certificate toX509(Certificate certificate) throws DatabaseException {
        // Every insert and lookup passes through here, so a non-X509 certificate fails before
        // either vector changes.
        if (!(certificate instanceof X509Certificate)) {
            throw new DatabaseException("MemoryDb: only X509 certificates are stored.");
        }
        return (X509Certificate) certificate;
    }
}
