/*
 * Checks CertificateGenerator and MerchantCertificate by reading their output back through the
 * JDK's X.509 parser and BouncyCastle's PKCS#10 classes, so no assertion relies on the class under
 * test reading its own bytes. Requests use 512-bit keys wherever key size is not the point, and
 * are issued against the shared Fixtures.CA, whose public key must verify the result. The issued
 * certificate's serial number is tied to the SERIALNUMBER attribute of the request subject.
 * MerchantCertificate's getters must agree with what the JDK reads from the same bytes, and later
 * tests cover keyless, unreadable and versioned certificates.
 */
package com.com.com.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.com.com.Fixtures;
import com.com.com.cybersource.SecurityDataException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

class CertificateGeneratorTest {

    /**
     * Parses the DER bytes held by a MerchantCertificate with the JDK's own factory, giving an
     * independent view to compare the getters against.
     */
    static X509Certificate x509(MerchantCertificate certificate) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getCertificate()));
    }

    static RSAPrivateCrtKey privateKey(byte[] rsaPrivateKey) throws Exception {
        // The key bytes are placed, unchanged, as the privateKey field of a PrivateKeyInfo with
        // rsaEncryption and NULL parameters, so they must be a DER RSAPrivateKey structure; the
        // resulting PKCS#8 form is what KeyFactory "RSA" accepts. Pkcs12Test reuses this helper.
        byte[] pkcs8 = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                org.bouncycastle.asn1.DERNull.INSTANCE), org.bouncycastle.asn1.ASN1Primitive.fromByteArray(rsaPrivateKey))
                .getEncoded();
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(pkcs8));
    }

    private static String attribute(X500Name name, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        // Takes the first value of the first RDN of that type; BouncyCastle returns an empty array
        // when the name lacks the attribute, so a missing attribute fails here with an index
        // exception rather than a null.
        return name.getRDNs(type)[0].getFirst().getValue().toString();
    }

    @Test
    void requestIsSignedByTheNewKey() throws Exception {
        IdentityKeyPair pair = CertificateGenerator.createCertificateRequest("merchant7", 512);
        JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(pair.getCertRequest());
        assertEquals("merchant7", attribute(request.getSubject(), BCStyle.CN));
        // The generated serial must be exactly 22 decimal digits, no more and no fewer.
        assertTrue(attribute(request.getSubject(), BCStyle.SERIALNUMBER).matches("[0-9]{22}"));
        RSAPublicKey publicKey = (RSAPublicKey) request.getPublicKey();
        // Verifying with the request's own embedded public key shows the request was signed by the
        // private half of the new pair.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey)));
        assertEquals(512, publicKey.getModulus().bitLength());
        // The returned private key must match the request: same modulus, modulus equal to p times
        // q, and both factors prime with error below 2^-64.
        RSAPrivateCrtKey key = privateKey(pair.getKeyHolder().getPrivateKey());
        assertEquals(publicKey.getModulus(), key.getModulus());
        assertEquals(key.getModulus(), key.getPrimeP().multiply(key.getPrimeQ()));
        assertTrue(key.getPrimeP().isProbablePrime(64) && key.getPrimeQ().isProbablePrime(64));
    }

    @Test
    void defaultRequestHasA2048BitKey() throws Exception {
        // The overload without a key size must produce a 2048-bit modulus.
        IdentityKeyPair pair = CertificateGenerator.createCertificateRequest("merchant2048");
        RSAPublicKey publicKey = (RSAPublicKey) new JcaPKCS10CertificationRequest(pair.getCertRequest()).getPublicKey();
        assertEquals(2048, publicKey.getModulus().bitLength());
    }

    @Test
    void selfSignedCertificateIsValidForThreeYears() throws Exception {
        X509Certificate ca = x509(Fixtures.CA);
        assertEquals(ca.getSubjectX500Principal(), ca.getIssuerX500Principal());
        assertTrue(ca.getSubjectX500Principal().getName().contains("CN=Test CA"));
        // getVersion reports X.509 v3 as 3, so this asserts a v3 certificate.
        assertEquals(2, ca.getVersion() - 1);
        ca.verify(ca.getPublicKey());
        // Throws unless the current time lies within the fixture's validity, so the fixture must
        // be valid when the tests run.
        ca.checkValidity();
        // Rebuilds the expected end in the default time zone: a notBefore at 10:15:30 in year Y
        // must give a notAfter at 10:15:30 in year Y+3, to the millisecond.
        GregorianCalendar end = new GregorianCalendar();
        end.setTime(ca.getNotBefore());
        end.set(Calendar.YEAR, end.get(Calendar.YEAR) + 3);
        assertEquals(end.getTime(), ca.getNotAfter());
        assertEquals("Test CA", Fixtures.CA.getMerchantId());
    }

    @Test
    void issuedCertificateTakesTheRequestsSerialAndTheCasName() throws Exception {
        IdentityKeyPair pair = CertificateGenerator.createCertificateRequest("merchant9", 512);
        // The serial is read from the request before issuing, so the test can trace it into the
        // issued certificate.
        String requestSerial = attribute(new JcaPKCS10CertificationRequest(pair.getCertRequest()).getSubject(),
                BCStyle.SERIALNUMBER);
        MerchantCertificate issued = CertificateGenerator.issueCertificate(pair.getCertRequest(), Fixtures.CA, 12);
        X509Certificate certificate = x509(issued);
        X509Certificate ca = x509(Fixtures.CA);
        certificate.verify(ca.getPublicKey());
        assertEquals(ca.getSubjectX500Principal(), certificate.getIssuerX500Principal());
        // The certificate serial is the request's serial string's bytes in the platform charset,
        // read as a positive big-endian integer; for example "12" gives bytes 0x31 0x32, that is
        // 12594.
        assertEquals(new BigInteger(1, requestSerial.getBytes()), certificate.getSerialNumber());
        assertEquals(requestSerial, issued.getSerialNumber2());
        assertEquals("merchant9", issued.getMerchantId());
        GregorianCalendar end = new GregorianCalendar();
        end.setTime(certificate.getNotBefore());
        // Adding 12 to MONTH rolls into the next year through the lenient calendar, so this
        // expects exactly one calendar year.
        end.set(Calendar.MONTH, end.get(Calendar.MONTH) + 12);
        assertEquals(end.getTime(), certificate.getNotAfter());
    }

    @Test
    void requestWithoutSerialGetsANewOne() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // Built directly with BouncyCastle, with a CN only and no SERIALNUMBER attribute, unlike
        // the requests CertificateGenerator makes.
        byte[] request = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=noserial"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        MerchantCertificate issued = CertificateGenerator.issueCertificate(request, Fixtures.CA);
        // Without a serial in the request, the issuer must create a fresh 22-digit one and also
        // write it into the certificate's subject.
        assertTrue(issued.getSerialNumber2().matches("[0-9]{22}"), issued.getSerialNumber2());
        assertEquals(issued.getSerialNumber2(), attribute(
                X500Name.getInstance(x509(issued).getSubjectX500Principal().getEncoded()), BCStyle.SERIALNUMBER));
        // The issued certificate carries the request's public key unchanged, in the same X.509
        // encoding the JDK produces.
        assertArrayEquals(keys.getPublic().getEncoded(), issued.getPublicKey());
    }

    @Test
    void caWithoutPrivateKeyCannotIssue() throws Exception {
        IdentityKeyPair pair = CertificateGenerator.createCertificateRequest("merchant3", 512);
        // The constructor taking an id and certificate bytes leaves no private key, so this CA
        // copy cannot sign and issuing must throw SecurityDataException.
        MerchantCertificate keyless = new MerchantCertificate("Test CA", Fixtures.CA.getCertificate());
        assertThrows(SecurityDataException.class, () -> CertificateGenerator.issueCertificate(pair.getCertRequest(), keyless));
    }

    @Test
    void merchantCertificateReadsItsValuesFromTheCertificate() throws Exception {
        // With only certificate and key bytes given, the merchant id must be read from the
        // certificate; for this fixture it is "merchant42".
        MerchantCertificate merchant = new MerchantCertificate(Fixtures.MERCHANT.getCertificate(),
                Fixtures.MERCHANT.getPrivateKey());
        X509Certificate certificate = x509(merchant);
        assertEquals("merchant42", merchant.getMerchantId());
        assertEquals(new String(certificate.getSerialNumber().toByteArray()), merchant.getSerialNumber2());
        assertEquals(certificate.getNotAfter(), merchant.getExpirationDate());
        assertArrayEquals(certificate.getPublicKey().getEncoded(), merchant.getPublicKey());
        assertTrue(merchant.getIssuerName2().contains("CN=Test CA"), merchant.getIssuerName2());
        assertTrue(merchant.isValidOn(new Date()));
        // One second past notAfter or before notBefore must count as invalid, so both bounds are
        // enforced.
        assertTrue(!merchant.isValidOn(new Date(certificate.getNotAfter().getTime() + 1000)));
        assertTrue(!merchant.isValidOn(new Date(certificate.getNotBefore().getTime() - 1000)));
        // toString begins with the merchant id and then the length of the encoded public key, not
        // the key itself.
        assertTrue(merchant.toString().startsWith("{merchant42,publickey=" + merchant.getPublicKey().length));
        assertTrue(merchant.toString().contains(",serial=" + merchant.getSerialNumber2() + ","));
    }

    @Test
    void expiryFollowsTheVersion() throws Exception {
        MerchantCertificate merchant = new MerchantCertificate("merchant42", Fixtures.MERCHANT.getCertificate());
        Date later = new Date(merchant.getExpirationDate().getTime() + 1000);
        // With no version set, the certificate is expired only strictly after its expiration date,
        // not at that instant.
        assertTrue(merchant.isExpiredOn(later));
        assertTrue(!merchant.isExpiredOn(merchant.getExpirationDate()));
        // Versions 1 and 0 both switch the expiry check off, but only version 1 counts for
        // hasVersion.
        merchant.setVersion(1);
        assertTrue(!merchant.isExpiredOn(later));
        assertTrue(merchant.hasVersion());
        merchant.setVersion(0);
        assertTrue(!merchant.isExpiredOn(later));
        assertTrue(!merchant.hasVersion());
        // Version 5 makes isExpiredOn throw IdentityInvalidException instead of answering.
        merchant.setVersion(5);
        assertThrows(com.com.com.cybersource.IdentityInvalidException.class, () -> merchant.isExpiredOn(later));
    }

    @Test
    void unreadableCertificateReadsAsNotAvailable() {
        // A three-byte DER SEQUENCE that is no certificate: the getters must fall back to an empty
        // id and "n/a" rather than throw, and the certificate is never valid.
        MerchantCertificate broken = new MerchantCertificate(new byte[] { 0x30, 0x03, 1, 2, 3 }, null);
        assertEquals("", broken.getMerchantId());
        assertEquals("n/a", broken.getSerialNumber2());
        assertEquals("n/a", broken.getIssuerName2());
        assertTrue(!broken.isValidOn(new Date()));
    }

    @Test
    void validateIdentityChecksCertificateAndKey() throws Exception {
        MerchantCertificate.validateIdentity(Fixtures.MERCHANT);
        // A certificate without a private key still validates, so the key is only checked when
        // present.
        MerchantCertificate.validateIdentity(new MerchantCertificate("merchant42", Fixtures.MERCHANT.getCertificate()));
        MerchantCertificate badKey = new MerchantCertificate(Fixtures.MERCHANT.getCertificate(), new byte[] { 1, 2, 3 });
        assertThrows(com.com.com.cybersource.IdentityInvalidException.class, () -> MerchantCertificate.validateIdentity(badKey));
        MerchantCertificate badCertificate = new MerchantCertificate("x", new byte[] { 9 });
        assertThrows(com.com.com.cybersource.IdentityInvalidException.class,
                () -> MerchantCertificate.validateIdentity(badCertificate));
        // The two fixtures must have different serials for the serial checks in this file to prove
        // anything.
        assertNotEquals(Fixtures.CA.getSerialNumber2(), Fixtures.MERCHANT.getSerialNumber2());
    }
}
