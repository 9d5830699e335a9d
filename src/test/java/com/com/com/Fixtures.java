package com.com.com;

import com.com.com.security.CertificateGenerator;
import com.com.com.security.IdentityKeyPair;
import com.com.com.security.MerchantCertificate;

/** Certificates made through CertificateGenerator with small keys, shared by the tests. */
public final class Fixtures {

    /**
     * Static fields initialize in textual order. CA must stay above MERCHANT, or issue would
     * receive a null CA.
     */
    public static final MerchantCertificate CA = ca("Test CA");
    /**
     * The merchant certificate is valid for 36 months.
     */
    public static final MerchantCertificate MERCHANT = issue("merchant42", CA, 36);

    private Fixtures() {
    }

    /** A self-signed CA certificate carrying its private key. */
    public static MerchantCertificate ca(String name) {
        try {
            // Small keys keep certificate generation quick in tests.
            IdentityKeyPair keys = CertificateGenerator.createCertificateRequest(name, 512);
            MerchantCertificate ca = CertificateGenerator.createSelfSignedCertificate(keys.getCertRequest(),
                    keys.getKeyHolder().getPrivateKey());
            // Attaches the private key so this CA can issue certificates.
            ca.exportPkcs12(keys.getKeyHolder().getPrivateKey(), null);
            return ca;
        } catch (Exception e) {
            // The exception is wrapped so these methods can run in static initializers. A failure
            // there surfaces as ExceptionInInitializerError when Fixtures loads.
            throw new IllegalStateException(e);
        }
    }

    /** A certificate issued by the CA for the merchant, carrying its private key. */
    public static MerchantCertificate issue(String merchantId, MerchantCertificate ca, int months) {
        try {
            IdentityKeyPair keys = CertificateGenerator.createCertificateRequest(merchantId, 512);
            MerchantCertificate merchant = CertificateGenerator.issueCertificate(keys.getCertRequest(), ca, months);
            // The key is carried so the certificate can sign messages.
            merchant.exportPkcs12(keys.getKeyHolder().getPrivateKey(), null);
            return merchant;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
