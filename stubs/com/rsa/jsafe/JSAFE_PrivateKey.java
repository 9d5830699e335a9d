// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/** An RSA private key over the JDK's key; "RSAPrivateKeyBER" is its DER RSAPrivateKey. */
public class JSAFE_PrivateKey {

    private PrivateKey key;

    public JSAFE_PrivateKey(PrivateKey key) {
        this.key = key;
    }

    /** Reads the DER RSAPrivateKey that starts at offset. */
    public static JSAFE_PrivateKey getInstance(byte[] data, int offset, String device) throws JSAFE_UnimplementedException {
        if (data == null || offset < 0 || offset >= data.length) {
            throw new JSAFE_UnimplementedException("No RSA private key data.");
        }
        try {
            RSAPrivateKey k = RSAPrivateKey.getInstance(ASN1Primitive.fromByteArray(
                    java.util.Arrays.copyOfRange(data, offset, data.length)));
            return new JSAFE_PrivateKey(KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                    k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrime1(), k.getPrime2(),
                    k.getExponent1(), k.getExponent2(), k.getCoefficient())));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new JSAFE_UnimplementedException("Unreadable RSA private key: " + e.getMessage());
        }
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (!"RSAPrivateKeyBER".equals(format) || key == null) {
            throw new JSAFE_UnimplementedException("Key data not available as " + format);
        }
        try {
            return new byte[][] { PrivateKeyInfo.getInstance(key.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded() };
        } catch (IOException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    /** The JDK key, for the other parts of the stand-in. */
    public PrivateKey toJavaKey() {
        return key;
    }

    public void clearSensitiveData() {
        key = null;
    }
}
