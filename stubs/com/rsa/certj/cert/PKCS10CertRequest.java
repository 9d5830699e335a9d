// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A PKCS#10 certificate request. The byte constructor parses DER; the empty one starts a request
 * that the setters fill and signCertRequest signs.
 */
public class PKCS10CertRequest {

    private X500Name subjectName = null;
    private JSAFE_PublicKey subjectPublicKey = null;
    private byte[] encoding = null;

    public PKCS10CertRequest() {
    }

    public PKCS10CertRequest(byte[] der, int offset, int flags) throws CertificateException {
        try {
            JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(
                    Arrays.copyOfRange(der, offset, der.length));
            subjectName = new X500Name(request.getSubject());
            subjectPublicKey = new JSAFE_PublicKey(request.getPublicKey());
            encoding = request.getEncoded();
        } catch (Exception e) {
            throw new CertificateException("Unreadable certificate request: " + e.getMessage());
        }
    }

    public void setSubjectName(X500Name name) throws CertificateException {
        subjectName = name;
    }

    public void setSubjectPublicKey(JSAFE_PublicKey key) throws CertificateException {
        subjectPublicKey = key;
    }

    /** Signs with SHA-256 and RSA; the algorithm name is taken as it comes. */
    public void signCertRequest(String algorithm, String device, JSAFE_PrivateKey key, SecureRandom random)
            throws CertificateException {
        // This stub ignores the device argument and always signs through the JDK provider, whereas
        // Cert-J passes the device name on to pick the JSAFE implementation that does the signing.
        if (subjectName == null || subjectPublicKey == null || key == null || key.toJavaKey() == null) {
            throw new CertificateException("The certificate request is not complete.");
        }
        try {
            PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(
                    subjectName.toBouncyCastle(), subjectPublicKey.toJavaKey())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").setSecureRandom(random).build(key.toJavaKey()));
            encoding = request.getEncoded();
        } catch (Exception e) {
            throw new CertificateException("Cannot sign the certificate request: " + e.getMessage());
        }
    }

    /**
     * The special argument is ignored here, so the plain DER of the signed request is always
     * returned; in Cert-J it selects a special tagging of the encoding.
     */
    public int getDERLen(int special) throws CertificateException {
        return encoding().length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) throws CertificateException {
        byte[] der = encoding();
        System.arraycopy(der, 0, out, offset, der.length);
        return der.length;
    }

    public X500Name getSubjectName() {
        return subjectName;
    }

    public JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException {
        if (subjectPublicKey == null) {
            throw new CertificateException("The request has no public key.");
        }
        return subjectPublicKey;
    }

    private byte[] encoding() throws CertificateException {
        if (encoding == null) {
            throw new CertificateException("The certificate request is not signed.");
        }
        return encoding;
    }
}
