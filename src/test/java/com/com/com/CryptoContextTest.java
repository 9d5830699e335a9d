/*
 * Tests the CertJ-backed crypto context and the pieces around it: which device names create a
 * context and what the context's database holds. It covers how identities are verified against the
 * anchor, directly and through an intermediate, and chain checks on MerchantCertificate. It also
 * tests serial lookup in ProviderLookup and the MemoryDb that MemoryDbProvider serves.
 * Certificates come from Fixtures plus a second CA that no context here trusts, so failure cases
 * use a wrong issuer, an expired or empty certificate, or a missing one.
 */
package com.com.com;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.com.com.com.com.FailedAuthenticationException;
import com.com.com.cybersource.IdentityInvalidException;
import com.com.com.cybersource.IdentityNotFoundException;
import com.com.com.cybersource.SecurityDataException;
import com.com.com.security.MerchantCertificate;
import com.com.com.security.com.MemoryDbProvider;
import com.com.com.security.com.com.ProviderLookup;
import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class CryptoContextTest {

    /**
     * Unrelated to Fixtures.CA, so anything it issues must fail verification here.
     */
    private static final MerchantCertificate OTHER_CA = Fixtures.ca("Other CA");

    private static X509Certificate x509(MerchantCertificate certificate) throws Exception {
        // Parses the certificate's DER bytes into a certj X509Certificate, starting at offset 0.
        return new X509Certificate(certificate.getCertificate(), 0, 0);
    }

    private static CertJContext context(MerchantCertificate identity) throws Exception {
        // The identity is both the lookup's primary and the context's identity, with no CA given.
        return (CertJContext) CryptoContext.create("Java", new ProviderLookup(identity, null, null), identity);
    }

    @Test
    void createsCertJContextsForTheJavaDeviceOnly() throws Exception {
        assertInstanceOf(CertJContext.class, CryptoContext.create("Java"));
        // The device name is accepted in upper case too.
        assertInstanceOf(CertJContext.class, CryptoContext.create("JAVA"));
        // Any other device fails, with or without settings and identity.
        assertThrows(SecurityDataException.class, () -> CryptoContext.create("Native"));
        assertThrows(SecurityDataException.class,
                () -> CryptoContext.create("Native", new ProviderLookup(null, null, null), Fixtures.MERCHANT));
    }

    @Test
    void contextDatabaseHoldsTheIdentityAndItsKey() throws Exception {
        CertJContext context = context(Fixtures.MERCHANT);
        assertSame(Fixtures.MERCHANT, context.getIdentities()[0]);
        // Service type 1 yields this context's DatabaseService.
        DatabaseService database = (DatabaseService) context.certJ.bindServices(1);
        Certificate stored = database.firstCertificate();
        // The single stored certificate is the identity's, matched by its public key BER.
        assertArrayEquals(Fixtures.MERCHANT.getPublicKey(), ((X509Certificate) stored).getSubjectPublicKeyBER());
        assertNull(database.nextCertificate());
        // The key is found because it was filed under that certificate's public key.
        JSAFE_PrivateKey key = database.selectPrivateKeyByCertificate(stored);
        assertArrayEquals(Fixtures.MERCHANT.getPrivateKey(), key.getKeyData("RSAPrivateKeyBER")[0]);
        // A second bind sees the same data.
        assertNotNull(((DatabaseService) context.certJ.bindServices(1)).firstCertificate());
        // A service type the context does not provide fails with InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> context.certJ.bindServices(2));
    }

    @Test
    void identityIsVerifiedAgainstTheContextsTrustAnchor() throws Exception {
        CertJContext context = context(Fixtures.CA);
        // A context built on the CA verifies both a certificate that CA issued and the CA itself.
        context.verifyIdentity(Fixtures.MERCHANT);
        context.verifyIdentity(Fixtures.CA);
        FailedAuthenticationException foreign = assertThrows(FailedAuthenticationException.class,
                () -> context.verifyIdentity(Fixtures.issue("stranger", OTHER_CA, 12)));
        assertEquals("wsse:FailedAuthentication", foreign.getFaultCode());
        assertTrue(foreign.isFault());
        // A null identity is an authentication failure as well.
        assertThrows(FailedAuthenticationException.class, () -> context.verifyIdentity(null));
        // Loading a certificate from an unrelated CA into a merchant's context is an invalid
        // identity.
        assertThrows(IdentityInvalidException.class, () -> context(Fixtures.MERCHANT).loadIdentity(OTHER_CA));
    }

    @Test
    void certificateSignedByADatabaseCertificateChainsToTheAnchor() throws Exception {
        MerchantCertificate intermediate = Fixtures.issue("Intermediate", Fixtures.CA, 12);
        MerchantCertificate leaf = Fixtures.issue("leaf", intermediate, 6);
        CertJContext context = context(Fixtures.CA);
        // Without the intermediate in the database, the leaf has no path to the CA.
        assertThrows(FailedAuthenticationException.class, () -> context.verifyIdentity(leaf));
        ((DatabaseService) context.certJ.bindServices(1)).insertCertificate(x509(intermediate));
        context.verifyIdentity(leaf);
    }

    @Test
    void certPathContextInsertsTheIdentities() throws Exception {
        CertJContext context = context(Fixtures.CA);
        // createCertPathCtx puts the context's identities into this CertJ's database, as the check
        // of its first certificate shows.
        CertJ certJ = context.createCertJ();
        assertTrue(certJ.verifyCertPath(context.createCertPathCtx(certJ), x509(Fixtures.MERCHANT)));
        Certificate inserted = ((DatabaseService) certJ.bindServices(1)).firstCertificate();
        assertArrayEquals(Fixtures.CA.getPublicKey(), ((X509Certificate) inserted).getSubjectPublicKeyBER());
        // A certificate from OTHER_CA makes verifyCertPath return false rather than throw.
        assertTrue(!certJ.verifyCertPath(context.createCertPathCtx(certJ), x509(Fixtures.issue("x", OTHER_CA, 1))));
    }

    @Test
    void chainIsCheckedAgainstTheCa() throws Exception {
        Fixtures.MERCHANT.verifyChain(Fixtures.CA);
        IdentityInvalidException wrongCa = assertThrows(IdentityInvalidException.class,
                () -> Fixtures.MERCHANT.verifyChain(OTHER_CA));
        // The cause's message ends with the certificate's merchant id, here merchant42 from
        // Fixtures.
        assertTrue(wrongCa.getCause().getMessage().endsWith(" for merchant merchant42 has an invalid certificate chain"));
        assertThrows(IdentityInvalidException.class, () -> Fixtures.MERCHANT.verifyChain(null));
        // A MerchantCertificate with no certificate data fails the same way.
        assertThrows(IdentityInvalidException.class, () -> new MerchantCertificate().verifyChain(Fixtures.CA));
        // Issued for 0 months; the 5 ms sleep puts the check after the moment of issue, and it is
        // expected to fail.
        MerchantCertificate expired = Fixtures.issue("expired", Fixtures.CA, 0);
        Thread.sleep(5);
        assertThrows(IdentityInvalidException.class, () -> expired.verifyChain(Fixtures.CA));
    }

    @Test
    void lookupChecksPrimarySecondaryThenFallbackIgnoringCase() throws Exception {
        MerchantCertificate primary = new MerchantCertificate();
        primary.setSerialNumber("ABC");
        MerchantCertificate secondary = new MerchantCertificate();
        secondary.setSerialNumber("abc");
        MerchantCertificate fallback = new MerchantCertificate();
        fallback.setSerialNumber("def");
        ProviderLookup lookup = new ProviderLookup(primary, secondary, fallback);
        // Primary and secondary both match "abc" ignoring case; the primary is checked first and
        // wins.
        assertSame(primary, lookup.findByName("abc"));
        // Neither of the first two matches, so the fallback is returned, again ignoring case.
        assertSame(fallback, lookup.findByName("DEF"));
        assertSame(secondary, new ProviderLookup(null, secondary, fallback).findByName("ABC"));
        IdentityNotFoundException missing = assertThrows(IdentityNotFoundException.class, () -> lookup.findByName("xyz"));
        // The miss message names the serial as serial=xyz.
        assertTrue(missing.getMessage().contains("serial=xyz"), missing.getMessage());
        assertThrows(IdentityNotFoundException.class, () -> lookup.findByName(null));
    }

    @Test
    void memoryDbServesTheVectorsItWasGiven() throws Exception {
        Vector certificates = new Vector();
        certificates.add(x509(Fixtures.MERCHANT));
        Vector privateKeys = new Vector();
        privateKeys.add(JSAFE_PrivateKey.getInstance(Fixtures.MERCHANT.getPrivateKey(), 0, "Java"));
        Vector publicKeys = new Vector();
        publicKeys.add(Fixtures.MERCHANT.getPublicKey());
        // The database works directly on these caller-owned vectors, so its inserts show up in
        // them.
        CertJ certJ = new CertJ(new Provider[] { new MemoryDbProvider("db", certificates, null, privateKeys, publicKeys) });
        DatabaseService database = (DatabaseService) certJ.bindServices(1);
        Certificate first = database.firstCertificate();
        // assertSame shows the database returns the stored object itself, not a copy.
        assertSame(certificates.get(0), first);
        assertSame(privateKeys.get(0), database.selectPrivateKeyByCertificate(first));
        // The CA's key is not held and no delegate is set, so the lookup gives null.
        assertNull(database.selectPrivateKeyByCertificate(x509(Fixtures.CA)));
        database.insertPrivateKeyByCertificate(x509(Fixtures.CA), JSAFE_PrivateKey.getInstance(Fixtures.CA.getPrivateKey(), 0, "Java"));
        // The insert grew both key vectors together, keeping their indexes in step.
        assertEquals(2, privateKeys.size());
        assertEquals(privateKeys.size(), publicKeys.size());

        // publicKeys out of step with privateKeys (empty against one key), or missing, is rejected
        // when the provider is built.
        assertThrows(InvalidParameterException.class,
                () -> new MemoryDbProvider("db", certificates, null, privateKeys, new Vector()));
        assertThrows(InvalidParameterException.class, () -> new MemoryDbProvider("db", certificates, null, privateKeys, null));
    }

    @Test
    void memoryDbAsksItsDelegateForKeysItDoesNotHold() throws Exception {
        // No vectors are given, only a lookup whose secondary is the merchant, so the key can only
        // come from the delegate by serial.
        CertJ certJ = new CertJ(new Provider[] { new MemoryDbProvider("db", new ProviderLookup(null, Fixtures.MERCHANT, null)) });
        DatabaseService database = (DatabaseService) certJ.bindServices(1);
        JSAFE_PrivateKey key = database.selectPrivateKeyByCertificate(x509(Fixtures.MERCHANT));
        assertArrayEquals(Fixtures.MERCHANT.getPrivateKey(), key.getKeyData("RSAPrivateKeyBER")[0]);
        // The CA's serial is not in the lookup, so the miss comes back as null.
        assertNull(database.selectPrivateKeyByCertificate(x509(Fixtures.CA)));
    }
}
