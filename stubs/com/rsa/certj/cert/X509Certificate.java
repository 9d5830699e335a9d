// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * An X.509 certificate. The byte constructor parses DER; the empty one starts a v3 certificate
 * that the setters fill and signCertificate signs. The readers work on a parsed or signed one.
 */
public class X509Certificate extends Certificate {

    private java.security.cert.X509Certificate certificate = null;

    private byte[] serialNumber = null;
    private Date startDate = null;
    private Date endDate = null;
    private X500Name issuerName = null;
    private X500Name subjectName = null;
    private JSAFE_PublicKey subjectPublicKey = null;

    public X509Certificate() {
    }

    public X509Certificate(byte[] der, int offset, int flags) throws CertificateException {
        if (der == null || offset < 0 || offset >= der.length) {
            throw new CertificateException("No certificate data.");
        }
        certificate = parse(der, offset);
    }

    /** Only version 2, an X.509 v3 certificate, is built. */
    public void setVersion(int version) throws CertificateException {
        if (version != 2) {
            throw new CertificateException("Unsupported certificate version: " + version);
        }
    }

    /** The bytes are read as an unsigned number. */
    public void setSerialNumber(byte[] serial, int offset, int len) {
        serialNumber = java.util.Arrays.copyOfRange(serial, offset, offset + len);
    }

    /** The serial number as unsigned big-endian bytes. */
    public byte[] getSerialNumber() {
        byte[] bytes = certificate.getSerialNumber().toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    public void setValidity(Date start, Date end) throws CertificateException {
        if (start == null || end == null || end.before(start)) {
            throw new CertificateException("Invalid validity period.");
        }
        startDate = start;
        endDate = end;
    }

    public void setIssuerName(X500Name name) throws CertificateException {
        issuerName = name;
    }

    public void setSubjectName(X500Name name) throws CertificateException {
        subjectName = name;
    }

    public void setSubjectPublicKey(JSAFE_PublicKey key) throws CertificateException {
        subjectPublicKey = key;
    }

    /** Signs with SHA-256 and RSA; the algorithm name is taken as it comes. */
    public void signCertificate(String algorithm, String device, JSAFE_PrivateKey key, SecureRandom random)
            throws CertificateException {
        // As in the request stub, the device argument is ignored and the JDK signs, whereas Cert-J
        // uses the device name to choose the signing implementation.
        if (serialNumber == null || startDate == null || issuerName == null || subjectName == null
                || subjectPublicKey == null || key == null || key.toJavaKey() == null) {
            throw new CertificateException("The certificate is not complete.");
        }
        try {
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuerName.toBouncyCastle(),
                    new BigInteger(1, serialNumber), startDate, endDate, subjectName.toBouncyCastle(),
                    SubjectPublicKeyInfo.getInstance(subjectPublicKey.toJavaKey().getEncoded()));
            byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").setSecureRandom(random)
                    .build(key.toJavaKey())).getEncoded();
            certificate = parse(der, 0);
        } catch (Exception e) {
            throw new CertificateException("Cannot sign the certificate: " + e.getMessage());
        }
    }

    /**
     * The special argument is ignored, so this is always the length of the plain DER encoding; in
     * Cert-J it selects a special tagging.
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
        return new X500Name(org.bouncycastle.asn1.x500.X500Name.getInstance(
                certificate.getSubjectX500Principal().getEncoded()));
    }

    public X500Name getIssuerName() {
        return new X500Name(org.bouncycastle.asn1.x500.X500Name.getInstance(
                certificate.getIssuerX500Principal().getEncoded()));
    }

    public Date getEndDate() {
        return certificate.getNotAfter();
    }

    public boolean checkValidityDate(Date date) {
        try {
            certificate.checkValidity(date);
            return true;
        } catch (java.security.cert.CertificateException e) {
            return false;
        }
    }

    /** The DER SubjectPublicKeyInfo. */
    public byte[] getSubjectPublicKeyBER() {
        return certificate.getPublicKey().getEncoded();
    }

    public JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException {
        if (certificate == null) {
            throw new CertificateException("No certificate data.");
        }
        return new JSAFE_PublicKey(certificate.getPublicKey());
    }

    /** The JDK certificate, for the other parts of the stand-in. */
    public java.security.cert.X509Certificate toJavaCertificate() {
        return certificate;
    }

    private byte[] encoding() throws CertificateException {
        try {
            if (certificate == null) {
                throw new CertificateException("The certificate is not signed.");
            }
            return certificate.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    private static java.security.cert.X509Certificate parse(byte[] der, int offset) throws CertificateException {
        try {
            return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der, offset, der.length - offset));
        } catch (java.security.cert.CertificateException | RuntimeException e) {
            throw new CertificateException("Unreadable certificate: " + e.getMessage());
        }
    }
}
