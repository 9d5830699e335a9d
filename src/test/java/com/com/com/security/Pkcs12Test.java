/*
 * Round-trips MerchantCertificate.exportAll and importPkcs12 through PKCS#12 bytes, reading the
 * export with the JDK KeyStore and with BouncyCastle's PKCS#12 parser as independent checks. An
 * entry without a private key must come back as a plain certificate entry and one with a key as a
 * key entry. The tests also require a PBE iteration count of at least 10000 on the shrouded key,
 * and SecurityDataException for a wrong password, damaged input or an unparseable certificate.
 */
package com.com.com.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.com.com.Fixtures;
import com.com.com.cybersource.SecurityDataException;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Collections;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import org.junit.jupiter.api.Test;

class Pkcs12Test {

    @Test
    void exportedCertificatesAndKeysImportBack() throws Exception {
        // A keyless copy of the CA, so the export holds one certificate-only entry next to the
        // merchant's key entry.
        MerchantCertificate caWithoutKey = new MerchantCertificate("Test CA", Fixtures.CA.getCertificate());
        byte[] pkcs12 = MerchantCertificate.exportAll(new MerchantCertificate[] { caWithoutKey, Fixtures.MERCHANT }, "secret");

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pkcs12), "secret".toCharArray());
        int keys = 0;
        // No alias names are assumed; each entry is classified by whether it holds a key.
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                keys++;
                RSAPrivateCrtKey key = (RSAPrivateCrtKey) store.getKey(alias, "secret".toCharArray());
                // Keys are compared by modulus because the store returns its own key encoding, not
                // the exported bytes.
                assertEquals(CertificateGeneratorTest.privateKey(Fixtures.MERCHANT.getPrivateKey()).getModulus(), key.getModulus());
                assertArrayEquals(Fixtures.MERCHANT.getCertificate(), store.getCertificate(alias).getEncoded());
            } else {
                assertArrayEquals(Fixtures.CA.getCertificate(), store.getCertificate(alias).getEncoded());
            }
        }
        assertEquals(1, keys);
        // Two entries in all: the merchant's certificate travels inside its key entry and is not
        // counted again.
        assertEquals(2, store.size());

        // The imported order is not relied on, so each certificate is matched by its merchant id.
        MerchantCertificate[] imported = MerchantCertificate.importPkcs12(pkcs12, "secret");
        assertEquals(2, imported.length);
        for (MerchantCertificate certificate : imported) {
            if ("merchant42".equals(certificate.getMerchantId())) {
                assertArrayEquals(Fixtures.MERCHANT.getCertificate(), certificate.getCertificate());
                // The key must come back in exactly the byte format the fixture holds.
                assertArrayEquals(Fixtures.MERCHANT.getPrivateKey(), certificate.getPrivateKey());
            } else {
                assertEquals("Test CA", certificate.getMerchantId());
                assertArrayEquals(Fixtures.CA.getCertificate(), certificate.getCertificate());
                assertNull(certificate.getPrivateKey());
            }
        }
    }

    @Test
    void exportedKeysAreProtectedWithManyIterations() throws Exception {
        byte[] pkcs12 = MerchantCertificate.exportAll(new MerchantCertificate[] { Fixtures.MERCHANT }, "secret");
        int keys = 0;
        // Only plain data content infos are walked, and every bag in them is cast to an encrypted
        // key, so the export must keep its key bags there and nothing else.
        for (ContentInfo info : new PKCS12PfxPdu(pkcs12).getContentInfos()) {
            if (info.getContentType().equals(PKCSObjectIdentifiers.data)) {
                for (PKCS12SafeBag bag : new PKCS12SafeBagFactory(info).getSafeBags()) {
                    PKCS8EncryptedPrivateKeyInfo key = (PKCS8EncryptedPrivateKeyInfo) bag.getBagValue();
                    EncryptedPrivateKeyInfo encrypted = new EncryptedPrivateKeyInfo(key.getEncoded());
                    // The iteration count is read from the PBE parameters of the shrouded key.
                    int iterations = encrypted.getAlgParameters().getParameterSpec(PBEParameterSpec.class).getIterationCount();
                    assertTrue(iterations >= 10000, "key protected with " + iterations + " iterations");
                    keys++;
                }
            }
        }
        assertEquals(1, keys);
    }

    @Test
    void wrongPasswordOrDamagedBytesFail() throws Exception {
        byte[] pkcs12 = MerchantCertificate.exportAll(new MerchantCertificate[] { Fixtures.MERCHANT }, "secret");
        // A wrong password must surface as SecurityDataException, not as the key store's own
        // exception.
        assertThrows(SecurityDataException.class, () -> MerchantCertificate.importPkcs12(pkcs12, "wrong"));
        // An empty DER SEQUENCE is well-formed ASN.1 but no PKCS#12 file.
        assertThrows(SecurityDataException.class, () -> MerchantCertificate.importPkcs12(new byte[] { 0x30, 0x00 }, "secret"));
        // The correct password still imports the same bytes, so the failures above came from the
        // password alone.
        assertTrue(MerchantCertificate.importPkcs12(pkcs12, "secret").length == 1);
        MerchantCertificate unreadable = new MerchantCertificate("x", new byte[] { 1 });
        assertThrows(SecurityDataException.class,
                () -> MerchantCertificate.exportAll(new MerchantCertificate[] { unreadable }, "secret"));
    }
}
