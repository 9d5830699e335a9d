package com.com.com.security;

import com.com.com.CertJContext;
import com.com.com.CryptoContext;
import com.com.com.cybersource.BaseSecurityException;
import com.com.com.cybersource.IdentityExpiredException;
import com.com.com.cybersource.IdentityInvalidException;
import com.com.com.cybersource.IdentityNotFoundException;
import com.com.com.cybersource.SecurityDataException;
import com.com.com.security.com.com.ChainVerificationProvider;
import com.com.com.util.RandomSource;
import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.certj.pkcs12.PKCS12Exception;
import com.rsa.certj.provider.random.DefaultRandom;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <p>
 * 	Holds a merchant's X.509 certificate together with its private key and the values derived from them.
 * </p>
 */
public class MerchantCertificate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Merchant id, taken from the first attribute of the certificate's subject name.
     * 
     * @see {@link #getMerchantId()} and {@link #setMerchantId(String)}.
     */
    public String merchantId = null;

    /**
     * Serial number of the certificate.
     * 
     * @see {@link #getSerialNumber2()}.
     */
    protected String serialNumber = null;

    /**
     * Date representing the expiration date of the x509 certificate this entry holds.
     * 
     * @see {@link #getExpirationDate()}.
     */
    protected Date expirationDate = null;

    /**
     * The encoded x509 certificate.
     * 
     * @see {@link #getCertificate()} and {@link #setCertificate(byte[])}.
     */
    protected byte[] certificate = null;

    /**
     * The x509 certificate's private key.
     * 
     * @see {@link #getPrivateKey()} and {@link #exportPkcs12(byte[], String)}.
     */
    protected byte[] privateKey = null;

    /**
     * The public key of the x509 certificate.
     * 
     * @see {@link #getPublicKey()} and {@link #setPublicKey(byte[])}.
     */
    protected byte[] publicKey = null;

    /**
     * Flag representing whether this is active or not.
     * 
     * @see {@link #isActive()} and {@link #setActive(boolean)}.
     */
    protected boolean active = true;

    /**
     * The version of the certificate; it decides how expiration is checked.
     * 
     * @see {@link #getVersion()} , {@link #setVersion(int)} and {@link #hasVersion()}.
     */
    private int version = 2;

    /**
     * Standard class constructor.
     */
    public MerchantCertificate() {
    }

    /**
     * Creates the entry from a certificate and its private key; the merchant id is read from the certificate.
     * 
     * @param certificate - The encoded x509 certificate.
     *            (see {@link #getCertificate()} and {@link #setCertificate(byte[])})
     * @param privateKey - The x509 certificate's private key.
     *            (see {@link #getPrivateKey()} and {@link #exportPkcs12(byte[], String)})
     */
    public MerchantCertificate(byte[] certificate, byte[] privateKey) {
        // Fields are assigned before any parsing, so an unreadable certificate still leaves both
        // arrays stored on the object.
        this.certificate = certificate;
        this.privateKey = privateKey;
        if (certificate != null) {
            try {
                // Parsing starts at offset 0 with flag 0, the same call used in every accessor
                // below.
                X509Certificate cert = new X509Certificate(certificate, 0, 0);
                // Only the first attribute of the subject name is read as the merchant id,
                // whatever its type.
                AttributeValueAssertion merchantIdAsn = cert.getSubjectName().getAttribute(0);
                if (merchantIdAsn != null) {
                    merchantId = merchantIdAsn.getStringAttribute();
                }
            } catch (CertificateException ee) {
                // A certificate that fails to parse leaves an empty merchant id rather than null;
                // a null certificate leaves it null.
                merchantId = "";
            } catch (NameException ee) {
                merchantId = "";
            }
        }
        // The three lazy getters run only after certificate is set, because each one parses it;
        // calling them first would cache nothing.
        serialNumber = getSerialNumber2();
        expirationDate = getExpirationDate();
        publicKey = getPublicKey();
    }

    /**
     * Shortcut class constructor used to instantiate this tool, setting all of the certificate's data elements.
     * 
     * @param merchantId - The merchant id.
     * @param certificate - The encoded x509 certificate.
     *            (see {@link #getCertificate()} and {@link #setCertificate(byte[])})
     */
    public MerchantCertificate(String merchantId, byte[] certificate) {
        this.merchantId = merchantId;
        this.certificate = certificate;
        // The private key stays null here, so exportAll skips this entry when collecting keys.
        serialNumber = getSerialNumber2();
        expirationDate = getExpirationDate();
        publicKey = getPublicKey();
    }

    /**
     * Shortcut class constructor used to instantiate this tool, setting all of the certificate's data elements.
     * 
     * @param merchantId - The merchant id.
     * @param certificate - The encoded x509 certificate.
     *            (see {@link #getCertificate()} and {@link #setCertificate(byte[])})
     * @param privateKey - The x509 certificate's private key.
     *            (see {@link #getPrivateKey()} and {@link #exportPkcs12(byte[], String)})
     * @param serial - Not used; the serial number is read from the certificate by {@link #getSerialNumber2()}.
     */
    public MerchantCertificate(String merchantId, byte[] certificate, byte[] privateKey, String serial) {
        this.merchantId = merchantId;
        this.certificate = certificate;
        this.privateKey = privateKey;
        // The serial argument is ignored; the value always comes from the certificate.
        serialNumber = getSerialNumber2();
        expirationDate = getExpirationDate();
        publicKey = getPublicKey();
    }

    /**
     * merchantId Accessor.
     * 
     * @return merchantId
     */
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * merchantId Accessor.
     * 
     * @param String to be set.
     * @see {@link #getMerchantId()}
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * active Accesor.
     * 
     * @return active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * active Accesor (setter).
     * 
     * @param boolean to be set.
     * @see {@link #isActive()} 
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * serialNumber Accesor (setter).
     * 
     * @param String to be set.
     * @see {@link #getSerialNumber2()} 
     */
    public void setSerialNumber(String s) {
        this.serialNumber = s;
    }

    /**
     * publicKey Accesor.
     * 
     * @return the x509 certificate's public key
     */
    public byte[] getPublicKey() {
        // Lazy cache: the key is parsed once and then kept, so a later setCertificate does not
        // refresh it.
        if (publicKey == null) {
            if (certificate != null) {
                try {
                    X509Certificate x509 = new X509Certificate(certificate, 0, 0);
                    publicKey = x509.getSubjectPublicKeyBER();
                } catch (CertificateException e) {
                    // A parse failure returns null without caching, so the next call parses again.
                    return null;
                }
            }
        }
        return publicKey;
    }

    /**
     * publicKey Accesor (setter).
     * 
     * @param byte[] to be set
     * @see {@link #getPublicKey()} 
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * privateKey Accesor.
     * 
     * @return byte[] x509 certificate's private key
     */
    public byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * Sets the private key; the password is not used.
     * 
     * @param privateKey x509 certificate's private key
     * @param certificatePassword not used
     */
    public void exportPkcs12(byte[] privateKey, String certificatePassword) {
        this.privateKey = privateKey;
    }

    /**
     * certificate Accesor.
     * 
     * @return byte[] x509 certificate
     */
    public byte[] getCertificate() {
        return certificate;
    }

    /**
     * certificate Accesor (setter).
     * 
     * @param certificate x509 certificate
     * 
     * @see(#getCertificate())
     */
    public void setCertificate(byte[] certificate) {
        // Serial number, expiration date and public key cached from the old certificate are not
        // cleared here.
        this.certificate = certificate;
    }

    /**
     * Uses X509Certificate.getSerialNumber() to obtain the serial number of the certificate
     * 
     * @return String x509 certificate serial number
     */
    public String getSerialNumber2() {
        // A null serial is cached after the first successful parse; setSerialNumber overrides it.
        if (serialNumber == null) {
            if (certificate != null) {
                try {
                    X509Certificate x509 = new X509Certificate(certificate, 0, 0);
                    serialNumber = new String(x509.getSerialNumber());
                } catch (CertificateException e) {
                    // "n/a" is returned but not stored, so a later call retries the parse.
                    return "n/a";
                }
            }
        }
        return serialNumber;
    }

    /**
     * Uses X509Certificate.getEndDate() to obtain the expiration date of the certificate
     * 
     * @return Date x509 certificate expiration date
     */
    public Date getExpirationDate() {
        // With a null certificate this returns the stored date, which may be null.
        if (expirationDate == null && certificate != null) {
            try {
                X509Certificate x509 = new X509Certificate(certificate, 0, 0);
                expirationDate = x509.getEndDate();
            } catch (CertificateException e) {
                // On a parse failure the current time is returned uncached, so isExpiredOn
                // compares against "now".
                return new Date();
            }
        }
        return expirationDate;
    }

    /**
     * Sets the expiration date of the x509 certificate.
     * 
     * @param expirationDate x509 certificate expiration date
     * @see {@link #getExpirationDate()}
     */
    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Determines whether the certificate is valid on a certain date or not.
     * 
     * @return boolean Flag for validity of the certificate
     * @see {@link #isExpiredOn(Date)}
     */
    public boolean isValidOn(Date date) {
        try {
            // A null certificate goes straight to the parser; only CertificateException is mapped
            // to false.
            X509Certificate x509 = new X509Certificate(certificate, 0, 0);
            return x509.checkValidityDate(date);
        } catch (CertificateException e) {
            return false;
        }
    }

    /**
     * Uses X509Certificate.getIssuerName(). Returns the name of the certficate issuer.
     * 
     * @return String - Issuer name, or "n/a" if the certificate cannot be read
     */
    public String getIssuerName2() {
        try {
            X509Certificate x509 = new X509Certificate(certificate, 0, 0);
            return x509.getIssuerName().toString();
        } catch (CertificateException e) {
            return "n/a";
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        int clen = 0;
        String expDate = null;
        if (certificate != null) {
            clen = certificate.length;
            // Calling the getter here fills the serial cache as a side effect of toString.
            serialNumber = getSerialNumber2();
            // The expiration date is always printed in Los Angeles time, whatever the default zone
            // is, for example 2030-01-01T00:00:00.000-0800.
            TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            dateFormatter.setTimeZone(tz);
            expDate = dateFormatter.format(getExpirationDate());
        }
        int pub = 0;
        // The field is read directly, not through getPublicKey, so a key not yet derived prints as
        // length 0.
        if (publicKey != null) {
            pub = publicKey.length;
        }
        int priv = 0;
        if (privateKey != null) {
            priv = privateKey.length;
        }
        // Only the key and certificate lengths are printed, never their bytes.
        return "{" + getMerchantId() + ",publickey=" + pub + ",privatekey=" + priv + ",cert=" + clen + ",serial=" + serialNumber + ",expiration=" + expDate
                + ",active=" + active + ",version=" + version + " }";
    }

    /**
     * Uses RSA's certj to export the given certificates and their private keys as PKCS#12
     * 
     * @return byte[]
     * @see {@link #importPkcs12(byte[], String)}
     * @throws SecurityDataException
     */
    public static byte[] exportAll(MerchantCertificate[] certs, String password) throws SecurityDataException {
        DefaultRandom randomprovider = null;
        Provider[] providers = null;
        CertJ certj = null;

        // random provider for CertJ
        try {
            randomprovider = new DefaultRandom("DefaultRandom", RandomSource.randomBytes());
        } catch (InvalidParameterException ipe) {
            BaseSecurityException.logException(ipe);
            throw new SecurityDataException("Error instantiating RSA random provider. ", ipe);
        }
        providers = new Provider[] { randomprovider };

        try {
            certj = new CertJ(providers);
        } catch (ProviderManagementException pme) {
            BaseSecurityException.logException(pme);
            throw new SecurityDataException("Error instantiating RSA certj.", pme);
        }

        try {
            // Certificates keep their input positions; keys are packed to the front, so after a
            // keyless entry key i no longer pairs with certificate i.
            Certificate[] cs = new Certificate[certs.length];
            JSAFE_PrivateKey[] ks = new JSAFE_PrivateKey[certs.length];
            int keysInitialized = 0;
            for (int i = 0; i < certs.length; i++) {
                // An entry with a null certificate fails here as a CertificateException and aborts
                // the whole export.
                cs[i] = new X509Certificate(certs[i].getCertificate(), 0, 0);
                if (certs[i].getPrivateKey() != null) {
                    ks[keysInitialized] = JSAFE_PrivateKey.getInstance(certs[i].getPrivateKey(), 0, certj.getDevice());
                    keysInitialized++;
                }
            }

            // The trimmed key array holds only the loaded keys, e.g. 3 certificates with 2 keys
            // give a length of 2.
            JSAFE_PrivateKey[] ksReal = new JSAFE_PrivateKey[keysInitialized];
            System.arraycopy(ks, 0, ksReal, 0, keysInitialized);

            // define our pkcs12 certificate
            PKCS12 pkcs12P = new PKCS12(certj, cs, null, ksReal, null, null, null);

            // send out a byte array of the pkcs12 we just generated
            ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
            // The first listed encryption and digest algorithms are used, with 10000 iterations for
            // both trailing count arguments; a null password throws NullPointerException before export.
            pkcs12P.export(outputstream, password.toCharArray(), PKCS12.POSSIBLE_ENCRYPTION_ALGORITHMS[0], PKCS12.POSSIBLE_DIGEST_ALGORITHMS[0], 10000, 10000);
            return outputstream.toByteArray();

        } catch (PKCS12Exception pe) {
            throw new SecurityDataException(pe.getMessage(), pe);
        } catch (InvalidParameterException ipe) {
            throw new SecurityDataException(ipe.getMessage(), ipe);
        } catch (JSAFE_UnimplementedException uie) {
            throw new SecurityDataException(uie.getMessage(), uie);
        } catch (CertificateException e) {
            throw new SecurityDataException(e.getMessage(), e);
        }
    }

    /**
     * Uses RSA's certj to import the certificates and private keys of a PKCS#12 file
     * 
     * @param pkcs12 PKCS#12 certificate to be imported
     * @return MerchantCertificate[] list of all imported certificates
     * @throws SecurityDataException
     * @see {@link #exportAll(MerchantCertificate[], String)}
     */
    public static MerchantCertificate[] importPkcs12(byte[] pkcs12, String password) throws SecurityDataException {
        try {
            // Unlike exportAll, this CertJ comes from the shared crypto context.
            CertJ certj = ((CertJContext) CryptoContext.create("Java")).createCertJ();
            Vector<MerchantCertificate> certificates = new Vector<MerchantCertificate>();
            // Service type 1 is cast to a DatabaseService; the PKCS12 constructor below fills it
            // from the stream.
            DatabaseService databaseService = (DatabaseService) certj.bindServices(1);
            ByteArrayInputStream inputstream = new ByteArrayInputStream(pkcs12);
            // loads the PKCS#12 content into the database service
            new PKCS12(certj, databaseService, password.toCharArray(), inputstream);
            for (Certificate certificate = databaseService.firstCertificate(); certificate != null; certificate = databaseService.nextCertificate()) {

                // Each entry is cast to X509Certificate; any other certificate type surfaces as
                // SecurityDataException.
                AttributeValueAssertion merchantIdAsn = ((X509Certificate) certificate).getSubjectName().getAttribute(0);
                String merchantId = null;
                if (merchantIdAsn != null) {
                    merchantId = merchantIdAsn.getStringAttribute();
                }
                // The buffer is sized from the DER length so the encoding fits exactly.
                byte[] certificateContent = new byte[((X509Certificate) certificate).getDERLen(0)];
                ((X509Certificate) certificate).getDEREncoding(certificateContent, 0, 0);
                JSAFE_PrivateKey privateKey = databaseService.selectPrivateKeyByCertificate(certificate);

                MerchantCertificate cert = null;
                // Certificates without a matching key come back with a null private key.
                if (privateKey == null) {
                    cert = new MerchantCertificate(merchantId, certificateContent);
                } else {
                    // Only the first element of the RSA private key BER data is kept.
                    cert = new MerchantCertificate(merchantId, certificateContent, privateKey.getKeyData("RSAPrivateKeyBER")[0], null);
                }

                certificates.addElement(cert);
            }
            MerchantCertificate[] certificatelist = new MerchantCertificate[certificates.size()];
            for (int i = 0; i < certificates.size(); i++) {
                certificatelist[i] = certificates.elementAt(i);
            }

            return certificatelist;
        } catch (Exception e) {
            throw new SecurityDataException(e.getMessage(), e);
        }
    }

    /**
     * Checks that the certificate can be parsed and, if present, that the private key can be loaded.
     * 
     * @param cert
     *            the certificate to check
     * @throws IdentityInvalidException
     */
    public static void validateIdentity(MerchantCertificate cert) throws IdentityInvalidException, SecurityDataException {
        CertJ certj = null;
        try {
            DefaultRandom randomprovider = new DefaultRandom("DefaultRandom", RandomSource.randomBytes());
            Provider[] providers = new Provider[] { randomprovider };
            certj = new CertJ(providers);
        } catch (Exception ex) {
            throw new SecurityDataException("failed to validate identity", ex);
        }
        try {
            new X509Certificate(cert.getCertificate(), 0, 0);

            // A null key passes; only a present key must load.
            if (cert.getPrivateKey() != null) {
                JSAFE_PrivateKey.getInstance(cert.getPrivateKey(), 0, certj.getDevice());
            }

        } catch (Exception ex) {
            throw new IdentityInvalidException(cert, ex);
        }
    }

    /**
     * Checks this certificate against the given CA; every failure becomes IdentityInvalidException
     * with the same message.
     */
    public void verifyChain(MerchantCertificate ca) throws IdentityInvalidException {
        
        try {
            // This object is passed twice to the provider along with the CA.
            ChainVerificationProvider dbProvider = new ChainVerificationProvider(this, this, ca);
            CertJContext certjContext = (CertJContext) CryptoContext.create("Java",dbProvider,ca);
            certjContext.verifyIdentity(this);
        } catch(SecurityDataException sde){
            throw new IdentityInvalidException(this, new Exception("Certificate " + this.getSerialNumber2() + " for merchant " + this.getMerchantId() + " has an invalid certificate chain"));
        } catch(IdentityNotFoundException infe){
            throw new IdentityInvalidException(this, new Exception("Certificate " + this.getSerialNumber2() + " for merchant " + this.getMerchantId() + " has an invalid certificate chain"));
        } catch(IdentityExpiredException iee){
            throw new IdentityInvalidException(this, new Exception("Certificate " + this.getSerialNumber2() + " for merchant " + this.getMerchantId() + " has an invalid certificate chain"));
        } catch(CertificateException ce){
            throw new IdentityInvalidException(this, new Exception("Certificate " + this.getSerialNumber2() + " for merchant " + this.getMerchantId() + " has an invalid certificate chain"));
        }
    }

    /**
     * Handles input and sets {@link #version}
     * 
     * @param version - The version to be given this MerchantCertificate object (see {@link #getVersion()}).
     * @see {@link #getVersion()}
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Always returns {@link #version}.
     * 
     * @return int - Currently set version of this certificate
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns whether this certificate is expired on a certain date. Versions 0 and 1 never expire; an
     * unknown {@link #version} raises an exception.
     * 
     * @return boolean Flag for expiration of the certificate
     * @see {@link #isValidOn(Date)}
     * @throws IdentityInvalidException
     */
    public boolean isExpiredOn(Date date) throws IdentityInvalidException {
        // A missing date is reported as not expired before the version is read.
        if (getExpirationDate() == null) {
            return false;
        }
        switch (getVersion()) {
        case 0:
            return false;
        case 1:
            return false;
        case 2:
            // The check is strictly after the end date, so the exact expiration instant still
            // counts as not expired.
            if (date.after(getExpirationDate())) {
                return true;
            }
            return false;
        default:
            // Versions other than 0, 1 and 2 throw rather than answer.
            throw new IdentityInvalidException(this, new Exception("Certificate " + this.getSerialNumber2() + " for merchant " + this.getMerchantId() + " has an invalid version: " + this.getVersion()));
        }
    }

    /**
     * Whether a {@link #version} other than 0 has been specified.
     * 
     * @return boolean Flag for a non-zero {@link #version}
     * @see {@link #setVersion(int)}
     */
    public boolean hasVersion() {
        // Version 1 counts as specified even though it is handled like 0 when checking expiry.
        if (getVersion() == 0) {
            return false;
        }
        return true;
    }
}
