/*
 * Generates RSA key pairs with PKCS#10 certificate requests, and turns such requests into signed
 * X.509 certificates that are either issued under a CA certificate and key or self-signed with a
 * given private key. createCertificateRequest builds a subject from the identity and a random
 * serial, signs the request with the new private key, and returns the request DER together with
 * the encoded private key. The two issuing methods parse the request DER, copy its subject and
 * public key into a new certificate, set the validity from now, sign, and return the DER with the
 * common name. Each library exception is rethrown as SecurityDataException carrying only its
 * message.
 */
package com.com.com.security;

import com.com.com.cybersource.SecurityDataException;
import com.com.com.util.SecureRandomHolder;
import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.PKCS10CertRequest;
import com.rsa.certj.cert.RDN;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CertificateGenerator
{

    public static IdentityKeyPair createCertificateRequest(String identity) throws SecurityDataException {
        // Defaults the RSA modulus length to 2048 bits.
        return createCertificateRequest(identity, 2048);
    }

    public static IdentityKeyPair createCertificateRequest(String identity, int keyLen) throws SecurityDataException {
        JSAFE_PublicKey publicKey = null;
        JSAFE_PrivateKey privateKey = null;
        byte[] keyStore = null;
        byte[] certRequest = null;
        String serialNumberStr = null;
        X500Name subjectName = null;
        JSAFE_SecureRandom random = null;
        PKCS10CertRequest certReq = null;
        try {
            JSAFE_KeyPair kp = JSAFE_KeyPair.getInstance("RSA", "Java");
            // The generation parameters are the modulus bit length and the public exponent 65537.
            int[] params = new int[] { keyLen, 65537 };
            // This shared random feeds key generation here and request signing further down.
            random = SecureRandomHolder.getRandom();
            kp.generateInit(null, params, random);
            kp.generate();
            publicKey = kp.getPublicKey();
            privateKey = kp.getPrivateKey();
            // Clears the generator's secret state only after both keys have been retrieved from
            // it.
            kp.clearSensitiveData();
        } catch (JSAFE_InvalidParameterException e) {
            throw new SecurityDataException(e.getMessage());
        } catch (JSAFE_UnimplementedException e) {
            throw new SecurityDataException(e.getMessage());
        } catch (JSAFE_InvalidUseException e) {
            throw new SecurityDataException(e.getMessage());
        }
        // A fresh 22-digit serial goes into the subject, so repeated requests for one identity
        // almost surely get distinct subject names.
        serialNumberStr = generateSerialNumber();
        subjectName = new X500Name();
        try {
            // attribute type 0 is the common name, 14 the serial number
            RDN rdn = new RDN();
            // The common name RDN is added before the serial RDN, which fixes their order in the
            // subject.
            rdn.addNameAVA(new AttributeValueAssertion(0,
                AttributeValueAssertion.COMMON_NAME_OID, 3072, identity));
            subjectName.addRDN(rdn);
            rdn = new RDN();
            rdn.addNameAVA(new AttributeValueAssertion(14,
                AttributeValueAssertion.SERIAL_NUMBER_OID, 4864,
                serialNumberStr));
            subjectName.addRDN(rdn);
        } catch (NameException e) {
            throw new SecurityDataException(e.getMessage());
        }
        certReq = new PKCS10CertRequest();
        try {
            certReq.setSubjectName(subjectName);
            certReq.setSubjectPublicKey(publicKey);
            // The subject and public key must be set before this call, because the request is
            // signed over them with the newly generated private key.
            certReq.signCertRequest("SHE2/DDB/URVI4Yfwut51Jyn", "Java", privateKey, random);
            // The buffer is sized from getDERLen before the request is encoded into it at offset
            // 0.
            certRequest = new byte[certReq.getDERLen(0)];
            certReq.getDEREncoding(certRequest, 0, 0);
            // Only the first element of the returned key data is kept as the key store.
            keyStore = privateKey.getKeyData("RSAPrivateKeyBER")[0];
        } catch (CertificateException e) {
            throw new SecurityDataException(e.getMessage());
        } catch (JSAFE_UnimplementedException e) {
            throw new SecurityDataException(e.getMessage());
        }
        return new IdentityKeyPair(certRequest, keyStore);
    }

    public static MerchantCertificate issueCertificate(byte[] request, MerchantCertificate ca) throws SecurityDataException {
        // Defaults the validity period to 36 months.
        return issueCertificate(request, ca, 36);
    }

    public static MerchantCertificate issueCertificate(byte[] request, MerchantCertificate ca, int monthsValid) throws SecurityDataException {
        byte[] derEncoding = null;
        String commonName = null;
        String serialNumberStr = null;
        X500Name subjectName = null;
        X500Name inCaName = null;
        JSAFE_PublicKey subjectPublicKey = null;
        JSAFE_PrivateKey inCaPrivateKey = null;
        JSAFE_SecureRandom random = null;
        PKCS10CertRequest certReq = null;
        X509Certificate inCertificate = null;
        X509Certificate outCertificate = null;
        try {
            certReq = new PKCS10CertRequest(request, 0, 0);
            subjectName = certReq.getSubjectName();
            subjectPublicKey = certReq.getSubjectPublicKey("Java");
            AttributeValueAssertion av = subjectName.getAttribute(0);
            commonName = av.getStringAttribute();
            av = subjectName.getAttribute(14);
            // A serial already present in the request subject is reused; otherwise a new one is
            // generated and appended as an extra RDN, so the issued subject always carries a
            // serial.
            if (av != null) {
                serialNumberStr = av.getStringAttribute();
            } else {
                serialNumberStr = generateSerialNumber();
                RDN rdn = new RDN();
                rdn.addNameAVA(new AttributeValueAssertion(14,
                    AttributeValueAssertion.SERIAL_NUMBER_OID, 4864,
                    serialNumberStr));
                subjectName.addRDN(rdn);
            }
            // The CA certificate is parsed only to take its subject name as the issuer; the CA
            // private key does the signing.
            inCertificate = new X509Certificate(ca.getCertificate(), 0, 0);
            inCaPrivateKey = JSAFE_PrivateKey.getInstance(ca.getPrivateKey(), 0, "Java");
            outCertificate = new X509Certificate();
            outCertificate.setVersion(2);
            // The same string used in the subject becomes the certificate serial, passed as its
            // character bytes; a generated 22-digit serial gives 22 bytes.
            outCertificate.setSerialNumber(serialNumberStr.getBytes(), 0, serialNumberStr.length());
        } catch (JSAFE_UnimplementedException e) {
            throw new SecurityDataException(e.getMessage());
        } catch (CertificateException e) {
            throw new SecurityDataException(e.getMessage());
        } catch (NameException e) {
            throw new SecurityDataException(e.getMessage());
        }
        inCaName = inCertificate.getSubjectName();
        random = SecureRandomHolder.getRandom();
        GregorianCalendar dateCal = new GregorianCalendar();
        Date startDate = dateCal.getTime();
        // Adds monthsValid to the current month index and lets the lenient calendar carry the
        // overflow into years, e.g. month 10 plus 36 gives 46, which is the same month three years
        // on.
        dateCal.set(Calendar.MONTH, monthsValid + dateCal.get(Calendar.MONTH));
        Date endDate = dateCal.getTime();
        try {
            outCertificate.setValidity(startDate, endDate);
            // The issuer is the CA's subject, and the subject is the request's, including any
            // serial added above.
            outCertificate.setIssuerName(inCaName);
            outCertificate.setSubjectName(subjectName);
            outCertificate.setSubjectPublicKey(subjectPublicKey);
            // Signed with the CA private key, so the result verifies against the CA certificate's
            // public key.
            outCertificate.signCertificate("SHE2/DDB/URVI4Yfwut51Jyn", "Java", inCaPrivateKey, random);
            derEncoding = new byte[outCertificate.getDERLen(0)];
            outCertificate.getDEREncoding(derEncoding, 0, 0);
        } catch (CertificateException e) {
            throw new SecurityDataException(e.getMessage());
        }
        // Pairs the new certificate's DER with the common name read from the request.
        return new MerchantCertificate(commonName, derEncoding);
    }

    /**
     * Like issueCertificate, but with no CA certificate: the request subject serves as both issuer
     * and subject, and rootKeyStore is parsed the same way as a CA private key to sign it.
     */
    public static MerchantCertificate createSelfSignedCertificate(byte[] request, byte[] rootKeyStore)
                                                                                                     throws SecurityDataException {
        byte[] derEncoding = null;
        String serialNumberStr = null;
        String commonName = null;
        X500Name subjectName = null;
        JSAFE_PublicKey subjectPublicKey = null;
        JSAFE_PrivateKey inCaPrivateKey = null;
        JSAFE_SecureRandom random = null;
        PKCS10CertRequest certReq = null;
        X509Certificate outCertificate = null;
        try {
            certReq = new PKCS10CertRequest(request, 0, 0);
            subjectName = certReq.getSubjectName();
            subjectPublicKey = certReq.getSubjectPublicKey("Java");
            AttributeValueAssertion av = subjectName.getAttribute(0);
            commonName = av.getStringAttribute();
            inCaPrivateKey = JSAFE_PrivateKey.getInstance(rootKeyStore, 0, "Java");
            outCertificate = new X509Certificate();
            outCertificate.setVersion(2);
        } catch (JSAFE_UnimplementedException e) {
            throw new SecurityDataException(e.getMessage());
        } catch (CertificateException e) {
            throw new SecurityDataException(e.getMessage());
        } catch (NameException e) {
            throw new SecurityDataException(e.getMessage());
        }
        random = SecureRandomHolder.getRandom();
        // Any serial in the request subject is left in place and not reused; the certificate
        // always gets a newly generated serial.
        serialNumberStr = generateSerialNumber();
        outCertificate.setSerialNumber(serialNumberStr.getBytes(), 0, serialNumberStr.length());
        GregorianCalendar dateCal = new GregorianCalendar();
        Date startDate = dateCal.getTime();
        // Validity is fixed at three years from now, and no months parameter is taken.
        dateCal.set(Calendar.YEAR, 3 + dateCal.get(Calendar.YEAR));
        Date endDate = dateCal.getTime();
        try {
            outCertificate.setValidity(startDate, endDate);
            outCertificate.setIssuerName(subjectName);
            outCertificate.setSubjectName(subjectName);
            outCertificate.setSubjectPublicKey(subjectPublicKey);
            outCertificate.signCertificate("SHE2/DDB/URVI4Yfwut51Jyn", "Java", inCaPrivateKey, random);
            derEncoding = new byte[outCertificate.getDERLen(0)];
            outCertificate.getDEREncoding(derEncoding, 0, 0);
        } catch (CertificateException e) {
            throw new SecurityDataException(e.getMessage());
        }
        return new MerchantCertificate(commonName, derEncoding);
    }

    // 22 random decimal digits
    private static String generateSerialNumber() throws SecurityDataException {
        // A new SecureRandom is created on each call, separate from the shared holder; each
        // nextInt(10) adds one digit from 0 to 9, and leading zeros are kept because the result is
        // a string.
        SecureRandom random = new SecureRandom();
        StringBuffer serial = new StringBuffer(22);
        for (int i = 0; i < 22; i++) {
            serial.append(random.nextInt(10));
        }
        return serial.toString();
    }
}
