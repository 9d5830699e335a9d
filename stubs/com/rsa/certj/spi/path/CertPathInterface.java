// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.spi.path;

import com.rsa.certj.cert.Certificate;

/** What a path provider's implementation serves. */
public interface CertPathInterface {

    boolean verifyCertPath(CertPathCtx pathCtx, Certificate certificate) throws CertPathException;
}
