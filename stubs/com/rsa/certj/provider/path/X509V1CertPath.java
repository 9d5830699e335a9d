// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.provider.path;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.path.CertPathException;
import com.rsa.certj.spi.path.CertPathInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Path checks: a certificate passes when it is a trust anchor, or is signed by one, or by a
 * certificate of the database that passes in turn; every certificate on the path must be valid
 * on the context's day.
 */
public class X509V1CertPath extends Provider {

    public X509V1CertPath(String name) throws InvalidParameterException {
        super(3, name);
    }

    public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException {
        try {
            return new Implementation(certJ, getName());
        } catch (InvalidParameterException e) {
            throw new ProviderManagementException(e.getMessage());
        }
    }

    private static class Implementation extends ProviderImplementation implements CertPathInterface {

        Implementation(CertJ certJ, String name) throws InvalidParameterException {
            super(certJ, name);
        }

        /**
         * The context's path options are never read here, so every call runs the same check,
         * whereas Cert-J lets the options change how the path is validated.
         */
        public boolean verifyCertPath(CertPathCtx pathCtx, Certificate certificate) throws CertPathException {
            List<java.security.cert.X509Certificate> anchors = new ArrayList<java.security.cert.X509Certificate>();
            for (Certificate anchor : pathCtx.getTrustedCerts()) {
                anchors.add(toJava(anchor));
            }
            List<java.security.cert.X509Certificate> others = new ArrayList<java.security.cert.X509Certificate>();
            DatabaseService database = pathCtx.getDatabase();
            try {
                for (Certificate c = database == null ? null : database.firstCertificate(); c != null;
                        c = database.nextCertificate()) {
                    others.add(toJava(c));
                }
            } catch (Exception e) {
                throw new CertPathException("Cannot read the database: " + e.getMessage());
            }
            return verify(toJava(certificate), anchors, others, pathCtx.getValidationTime());
        }

        private static boolean verify(java.security.cert.X509Certificate certificate,
                List<java.security.cert.X509Certificate> anchors, List<java.security.cert.X509Certificate> others,
                Date day) {
            if (!validOn(certificate, day)) {
                return false;
            }
            for (java.security.cert.X509Certificate anchor : anchors) {
                if (anchor.equals(certificate) || (validOn(anchor, day) && issued(anchor, certificate))) {
                    return true;
                }
            }
            for (int i = 0; i < others.size(); i++) {
                java.security.cert.X509Certificate issuer = others.get(i);
                if (!issuer.equals(certificate) && issued(issuer, certificate)) {
                    // An issuer is tried once, so a loop of certificates ends.
                    List<java.security.cert.X509Certificate> rest = new ArrayList<java.security.cert.X509Certificate>(others);
                    rest.remove(i);
                    if (verify(issuer, anchors, rest, day)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static boolean issued(java.security.cert.X509Certificate issuer, java.security.cert.X509Certificate certificate) {
            if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                return false;
            }
            try {
                certificate.verify(issuer.getPublicKey());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private static boolean validOn(java.security.cert.X509Certificate certificate, Date day) {
            try {
                certificate.checkValidity(day);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private static java.security.cert.X509Certificate toJava(Certificate certificate) throws CertPathException {
            if (!(certificate instanceof X509Certificate)) {
                throw new CertPathException("Only X.509 certificates are checked.");
            }
            return ((X509Certificate) certificate).toJavaCertificate();
        }
    }
}
