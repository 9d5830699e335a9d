// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A named random generator. "SHA1Random" is the JDK's SHA-1 based generator (SHA1PRNG); the
 * other SecureRandom methods draw from it through nextBytes.
 */
public class JSAFE_SecureRandom extends SecureRandom {

    private final SecureRandom generator;

    private JSAFE_SecureRandom(SecureRandom generator) {
        this.generator = generator;
    }

    public static JSAFE_SecureRandom getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
        if (!"SHA1Random".equals(algorithm)) {
            throw new NoSuchAlgorithmException("Unknown random algorithm: " + algorithm);
        }
        return new JSAFE_SecureRandom(SecureRandom.getInstance("SHA1PRNG"));
    }

    public void nextBytes(byte[] bytes) {
        generator.nextBytes(bytes);
    }

    public void setSeed(byte[] seed) {
        generator.setSeed(seed);
    }

    public void setSeed(long seed) {
        // SecureRandom's constructor calls this before the generator is set.
        if (generator != null) {
            generator.setSeed(seed);
        }
    }

    public byte[] generateSeed(int size) {
        return generator.generateSeed(size);
    }
}
