package com.com.com;

import com.com.com.cybersource.BaseSecurityException;
import com.com.com.cybersource.IdentityInvalidException;
import com.com.com.cybersource.SecurityDataException;
import com.com.com.com.com.FailedAuthenticationException;
import com.com.com.com.com.InvalidSecurityException;
import com.com.com.security.MerchantCertificate;
import com.com.com.security.com.MemoryDbProvider;
import com.com.com.security.com.SecuritySettings;
import com.com.com.util.RandomSource;
import com.com.com.util.SecureRandomHolder;
import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.NoServiceException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.db.MemoryDB;
import com.rsa.certj.provider.path.X509V1CertPath;
import com.rsa.certj.provider.random.DefaultRandom;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.path.CertPathException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * This class is an abstraction of the APIs needed to create and load a security
 * context. Currently, only the CertJ implementation is supported.
 */
public class CertJContext extends CryptoContext implements IdentityLoader {

	/**
	 * Has this instance been initialized yet?
	 */
	private boolean initialized = false;

	// System settings
	public SecuritySettings settings = null;

	// Database service bound from the CertJ instance.
	private DatabaseService database = null;

	// CertJ is the crypto component used.
	public CertJ certJ = null;

	/** The certificate path context */
	public CertPathCtx certPathCtx = null;

	/** Random source */
	public JSAFE_SecureRandom random = null;

	/** Names for providers supported by this device */
	private static final String DB_PROVIDER_NAME = "MemoryDB";

	private MerchantCertificate[] identities;

	/**
	 * The CertJ built here has a plain in-memory database and no identities. The two-argument
	 * constructor replaces it with one built from the settings.
	 */
	public CertJContext() throws SecurityDataException {
		super();
		random = SecureRandomHolder.getRandom();
		certJ = createCertJ();
	}

	/**
	 * The steps run in a fixed order. The database must be bound from the final CertJ before the
	 * path context can use it, and loadIdentity needs both certPathCtx and database set.
	 */
	public CertJContext(SecuritySettings settings, MerchantCertificate merchantCertificate)
			throws IdentityInvalidException, SecurityDataException {
		// Runs the no-argument constructor first so that random is created. That also builds a
		// throwaway CertJ, which is replaced a few lines later.
		this();

		this.settings = settings;

		// Instantiate CertJ
		certJ = createCertJ(settings);

		// Bind database service
		bindDatabase(certJ);

		// Set identities
		setIdentities(new MerchantCertificate[] { merchantCertificate });

		// Get cert path context
		initCertPathCtx(database, toX509Certificates(getIdentities()));

		// Load system credentials
		loadIdentity(merchantCertificate);
	}

	private void bindDatabase(CertJ certJ) throws SecurityDataException {

		try {
			// Service type 1 is passed as a bare number; the cast assumes CertJ returns a
			// DatabaseService for it.
			database = (DatabaseService) certJ.bindServices(1);
		} catch (InvalidParameterException e) {
			BaseSecurityException.logException(e);
			throw new SecurityDataException(
					"Error binding RSA database service. ");
		} catch (ProviderManagementException e) {
			BaseSecurityException.logException(e);
			throw new SecurityDataException(
					"Error binding RSA database service. ");
		}
	}

	private void initCertPathCtx(DatabaseService database,
			Certificate[] identities) {
		// The chosen identities serve as the trust anchors for path checks, so a certificate
		// verifies only if its path ends at one of them. The flag 4 differs from the 6 used in
		// createCertPathCtx.
		certPathCtx = new CertPathCtx(
				4, identities, null,
				null, database);
	}

	/**
	 * Load the security information into the context after verifying its
	 * certificate path.
	 * 
	 * @param certificate
	 *            a MerchantCertificate instance with a certificate
	 * @throws SecurityDataException
	 * @throws IdentityInvalidException
	 *             if the certificate cannot be loaded or verified
	 */
	public void loadIdentity(MerchantCertificate certificate)
			throws IdentityInvalidException, SecurityDataException {
		X509Certificate identityCert = null;
		JSAFE_PrivateKey key = null;

		// Load the certificate
		try {
			// Offset 0 and a flag of 0 parse the whole byte array. A null certificate argument
			// throws NullPointerException here.
			identityCert = new X509Certificate(certificate.getCertificate(), 0,
					0);
		} catch (CertificateException e) {
			BaseSecurityException.logException(e);
			BaseSecurityException.logDebug(2,
					"Unable to load X509 certificate.");
			throw new IdentityInvalidException(certificate);
		}

		// Verify the certificate(s)
		try {
			// Verification happens before anything is stored, so a certificate that fails leaves
			// the database unchanged.
			if (!certJ.verifyCertPath(certPathCtx, identityCert)) {
				throw new IdentityInvalidException(certificate);
			}
		} catch (CertPathException e) {
			throw new IdentityInvalidException(certificate);
		} catch (NoServiceException e) {
			throw new IdentityInvalidException(certificate);
		} catch (InvalidParameterException e) {
			throw new IdentityInvalidException(certificate);
		}

		// Set the private encryption identityKey
		try {
			// A private key is stored only when it is longer than 64 bytes. A shorter or absent
			// key still lets the certificate be inserted on its own.
			if (certificate.getPrivateKey() != null
					&& certificate.getPrivateKey().length > 64) {
				key = JSAFE_PrivateKey.getInstance(certificate.getPrivateKey(),
						0, PROVIDER_NAME);
				// The key is filed under its certificate, so later lookups by that certificate can
				// find it.
				database.insertPrivateKeyByCertificate(identityCert,
						key);
			}
			database.insertCertificate(identityCert);
		} catch (NoServiceException e) {
			BaseSecurityException.logException(e);
			throw new SecurityDataException(
					"Error inserting identity into the RSA context, "
							+ certificate.toString());
		} catch (DatabaseException e) {
			BaseSecurityException.logException(e);
			throw new SecurityDataException(
					"Error inserting identity into the RSA context, "
							+ certificate.toString());
		} catch (JSAFE_UnimplementedException e) {
			BaseSecurityException.logException(e);
			throw new SecurityDataException(
					"Error inserting identity into the RSA context, "
							+ certificate.toString());
		}
	}

	/**
	 * Sets the identities for which this CertJContext was configured
	 */
	private void setIdentities(MerchantCertificate[] identities) {
		this.identities = identities;
	}

	/**
	 * Returns the identities for which this CertJContext was configured
	 */
	public MerchantCertificate[] getIdentities() {
		return identities;
	}

	/**
	 * Converts an array of MerchantCertificate objects into an array of
	 * X509Certificate objects. The only thing that is really necessary to
	 * convert is the actual certificate byte array, so we do that, discarding
	 * any extra information the MerchantCertificate may have.
	 */
	private X509Certificate[] toX509Certificates(
			MerchantCertificate[] certificates) throws SecurityDataException {
		try {
			// A null array is treated as an empty one, giving an empty result instead of a
			// NullPointerException.
			if (certificates == null)
				certificates = new MerchantCertificate[0];
			X509Certificate[] x509Certs = new X509Certificate[certificates.length];
			for (int i = 0; i < certificates.length; i++) {
				x509Certs[i] = new X509Certificate(certificates[i]
						.getCertificate(), 0, 0);
			}
			return x509Certs;
		} catch (CertificateException e) {
			throw new SecurityDataException(e.getMessage());
		}
	}

	/**
	 * Configure and return a CertJ instance.
	 * 
	 * @return CertJ instance
	 * @throws SecurityDataException
	 */
	public CertJ createCertJ() throws SecurityDataException {
		return createCertJ(null);
	}

	/**
	 * Configure and return a CertJ instance.
	 * 
	 * @param settings
	 *            system security settings
	 * @return a CertJ instance
	 * @throws SecurityDataException
	 */
	public CertJ createCertJ(SecuritySettings settings) throws SecurityDataException {
		CertJ certJ;
		try {
			// Every instance starts with a default random provider. A database provider and the
			// path provider are added next.
			certJ = new CertJ(new Provider[] { new DefaultRandom(
					"Default Random Provider", RandomSource.randomBytes()) });
		} catch (ProviderManagementException e) {
			throw new SecurityDataException("Failed to create CertJ instance: "
					+ e.getMessage());
		} catch (InvalidParameterException e) {
			throw new SecurityDataException(
					"failed to create new memory db provider: "
							+ e.getMessage());
		}
		// With settings, a MemoryDbProvider named "MemoryDB" is built from them. Without settings,
		// a bare MemoryDB is used.
		if (settings != null) {
			try {
				certJ.addProvider(new MemoryDbProvider(DB_PROVIDER_NAME,
						settings));
			} catch (InvalidParameterException e) {
				BaseSecurityException.logException(e);
				throw new SecurityDataException(
						"Error instantiating RSA Memory DB.");
			} catch (ProviderManagementException e) {
				BaseSecurityException.logException(e);
				throw new SecurityDataException(
						"Error instantiating RSA certj.");
			}
		} else {
			try {
				certJ.addProvider(new MemoryDB("MemoryDB Provider"));
			} catch (ProviderManagementException e) {
				throw new SecurityDataException(
						"failed to add new memory db provider: "
								+ e.getMessage());
			} catch (InvalidParameterException e) {
				throw new SecurityDataException(
						"failed to create new memory db provider: "
								+ e.getMessage());
			}
		}
		try {
			// The X.509 v1 path provider backs the verifyCertPath calls in loadIdentity and
			// verifyIdentity.
			certJ.addProvider(new X509V1CertPath("Certificate Path Provider"));
		} catch (ProviderManagementException e) {
			throw new SecurityDataException(
					"failed to add new certificate path provider: "
							+ e.getMessage());
		} catch (InvalidParameterException e) {
			throw new SecurityDataException(
					"failed to create new certificate path provider: "
							+ e.getMessage());
		}
		return certJ;
	}

	/**
	 * Creates a CertPathCtx instance for the configured identities.
	 * 
	 * @param certJ
	 *            CertJ instance
	 * @return a CertPathCtx instance
	 * @throws SecurityDataException
	 */
	public CertPathCtx createCertPathCtx(CertJ certJ)
			throws SecurityDataException {
		DatabaseService dbService;
		// Conversion happens before binding, so a bad identity certificate fails before any
		// database change.
		X509Certificate[] certificates = toX509Certificates(getIdentities());
		try {
			dbService = (DatabaseService) certJ.bindServices(1);
		} catch (InvalidParameterException e) {
			throw new SecurityDataException("Failed to create database service: " + e.getMessage());
		} catch (ProviderManagementException e) {
			throw new SecurityDataException("Failed to bind database service: " + e.getMessage());
		}
		try {
			dbService.insertCertificates(certificates);
		} catch (NoServiceException e) {
			throw new SecurityDataException("No RSA database service: "	+ e.getMessage());
		} catch (DatabaseException e) {
			throw new SecurityDataException("Failed to add cert to RSA database: " + e.getMessage());
		}
		// Only this method returns this context, and only here are the identities first inserted
		// into the database. The certPathCtx field is left unchanged.
		return new CertPathCtx(6,certificates, null, null, dbService);
	}

	/**
	 * Checks a certificate against this context's trust anchors. Path failures raise
	 * FailedAuthenticationException, and provider or parameter problems raise
	 * InvalidSecurityException.
	 */
	public void verifyIdentity(MerchantCertificate certificate)
			throws FailedAuthenticationException, InvalidSecurityException,
			CertificateException {
		// A null certificate is treated as a failed authentication, not as an invalid argument.
		if (certificate == null)
			throw new FailedAuthenticationException(
					"Certificate failed verification.");
		try {
			X509Certificate uutCert = new X509Certificate(certificate
					.getCertificate(), 0, 0);

			if (!certJ.verifyCertPath(certPathCtx, uutCert)) {
				throw new FailedAuthenticationException(
						"Certificate path failed verification.");
			}
		} catch (CertPathException e) {
			throw new FailedAuthenticationException(
					"Invalid certificate chain: " + e.getMessage());
		} catch (NoServiceException e) {
			throw new InvalidSecurityException("No service provider: "
					+ e.getMessage());
		} catch (InvalidParameterException e) {
			throw new InvalidSecurityException(
					"Invalid parameter in security call: " + e.getMessage());
		}
	}
}
