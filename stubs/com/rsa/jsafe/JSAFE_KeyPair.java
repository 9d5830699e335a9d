// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA key pair generation: the two primes come from JA_Prime.findPrime on random candidates of
 * half the modulus length, with a new candidate whenever findPrime finds none.
 */
public class JSAFE_KeyPair {

    private int bits;
    private BigInteger publicExponent = null;
    private SecureRandom random = null;
    private JSAFE_PublicKey publicKey = null;
    private JSAFE_PrivateKey privateKey = null;

    private JSAFE_KeyPair() {
    }

    public static JSAFE_KeyPair getInstance(String algorithm, String device) throws JSAFE_UnimplementedException {
        if (!"RSA".equals(algorithm)) {
            throw new JSAFE_UnimplementedException("Unknown key pair algorithm: " + algorithm);
        }
        return new JSAFE_KeyPair();
    }

    /** params holds the modulus length in bits and the public exponent. */
    public void generateInit(byte[] unused, int[] params, SecureRandom random) throws JSAFE_InvalidParameterException {
        // JA_Prime builds primes of 101 to 2048 bits.
        if (params == null || params.length < 2 || params[0] < 202 || params[0] > 4096
                || params[1] < 3 || params[1] % 2 == 0 || random == null) {
            throw new JSAFE_InvalidParameterException("Invalid RSA key generation parameters.");
        }
        this.bits = params[0];
        this.publicExponent = BigInteger.valueOf(params[1]);
        this.random = random;
    }

    public void generate() throws JSAFE_InvalidUseException {
        if (random == null) {
            throw new JSAFE_InvalidUseException("Key pair generation not initialized.");
        }
        try {
            BigInteger p = findPrime(bits - bits / 2, null);
            BigInteger q = findPrime(bits / 2, p);
            BigInteger n = p.multiply(q);
            BigInteger p1 = p.subtract(BigInteger.ONE);
            BigInteger q1 = q.subtract(BigInteger.ONE);
            BigInteger d = publicExponent.modInverse(p1.multiply(q1));
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = new JSAFE_PublicKey(factory.generatePublic(new RSAPublicKeySpec(n, publicExponent)));
            privateKey = new JSAFE_PrivateKey(factory.generatePrivate(new RSAPrivateCrtKeySpec(n, publicExponent, d,
                    p, q, d.mod(p1), d.mod(q1), q.modInverse(p))));
        } catch (JSAFE_InputException | GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException("Key pair generation failed: " + e.getMessage());
        }
    }

    /** A prime of the given length whose predecessor is coprime to the public exponent, other than notThis. */
    private BigInteger findPrime(int primeBits, BigInteger notThis) throws JSAFE_InputException {
        for (;;) {
            // The top two bits are set so that the product has the full modulus length.
            BigInteger start = new BigInteger(primeBits, random).setBit(primeBits - 1).setBit(primeBits - 2);
            JCMPInteger candidate = new JCMPInteger();
            byte[] octets = start.toByteArray();
            candidate.setValue(octets, 0, octets.length);
            if (!JA_Prime.findPrime(candidate, null, null, null, 0, random)) {
                continue;
            }
            BigInteger prime = new BigInteger(1, candidate.toOctetString());
            if (prime.bitLength() == primeBits && !prime.equals(notThis)
                    && prime.subtract(BigInteger.ONE).gcd(publicExponent).equals(BigInteger.ONE)) {
                return prime;
            }
        }
    }

    public JSAFE_PublicKey getPublicKey() {
        return publicKey;
    }

    public JSAFE_PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void clearSensitiveData() {
        publicKey = null;
        privateKey = null;
        random = null;
    }
}
