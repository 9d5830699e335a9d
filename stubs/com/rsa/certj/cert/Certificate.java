// Stand-in for RSA's Cert-J library, which can't be had: written from this project's calls.
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PublicKey;

public abstract class Certificate {

    public abstract JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException;
}
