package com.com.com.security;

import java.io.Serializable;

/**
 * Holds the key pair for a merchant identity: the certificate request to be
 * presented for certification, and a holder carrying the encoded private key.
 */
public class IdentityKeyPair implements Serializable
{

    /**
     * Both fields are serialized with the object, and the getters return the stored references
     * rather than copies.
     */
    private byte[]              certRequest = null;
    private MerchantCertificate holder      = null;

    /**
     * certReq is stored as given, without a copy.
     */
    public IdentityKeyPair(byte[] certReq, byte[] keyStore) {
        holder = new MerchantCertificate();
        holder.exportPkcs12(keyStore, null);
        certRequest = certReq;
    }

    public byte[] getCertRequest() {
        return certRequest;
    }

    public MerchantCertificate getKeyHolder() {
        return holder;
    }

}
