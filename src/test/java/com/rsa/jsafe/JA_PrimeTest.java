/*
 * Drives JA_Prime's search and its Fermat and Rabin tests on JCMPInteger values converted from
 * BigInteger, with BigInteger.isProbablePrime as the independent judge. Found primes must pass
 * both tests, known composites must fail them, and candidates of a length outside the accepted
 * range must be refused.
 */
package com.rsa.jsafe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class JA_PrimeTest {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static JCMPInteger integer(BigInteger value) throws Exception {
        JCMPInteger result = new JCMPInteger();
        // toByteArray gives big-endian two's complement, with a leading zero byte when the top bit
        // is set; the whole array is passed.
        byte[] bytes = value.toByteArray();
        result.setValue(bytes, 0, bytes.length);
        return result;
    }

    private static BigInteger value(JCMPInteger integer) throws Exception {
        // Signum 1 reads the octets as unsigned, so a leading zero byte makes no difference.
        return new BigInteger(1, integer.toOctetString());
    }

    @Test
    void findPrimeTurnsACandidateIntoAPrime() throws Exception {
        // 101 and 512 bits are both accepted lengths; setBit on the top bit fixes the exact length
        // of each candidate.
        for (int bits : new int[] { 101, 512 }) {
            BigInteger start = new BigInteger(bits, RANDOM).setBit(bits - 1);
            JCMPInteger candidate = integer(start);
            // A window of 500 odd values can hold no prime; then another candidate is tried.
            while (!JA_Prime.findPrime(candidate, null, null, null, 0, RANDOM)) {
                candidate = integer(new BigInteger(bits, RANDOM).setBit(bits - 1));
            }
            BigInteger prime = value(candidate);
            // The prime found must also satisfy BigInteger's own test with error below 2^-64.
            assertTrue(prime.isProbablePrime(64), prime.toString());
            assertTrue(JA_Prime.fermatTest(candidate, new JCMPInteger(), new JCMPInteger()));
            assertTrue(JA_Prime.rabinTest(candidate, new JCMPInteger(), new JCMPInteger(), new JCMPInteger(), RANDOM));
        }
    }

    @Test
    void testsRefuseComposites() throws Exception {
        // The product of two 128-bit primes is a 255- or 256-bit composite with no small factors.
        BigInteger p = BigInteger.probablePrime(128, RANDOM);
        BigInteger q = BigInteger.probablePrime(128, RANDOM);
        JCMPInteger composite = integer(p.multiply(q));
        assertFalse(JA_Prime.fermatTest(composite, new JCMPInteger(), new JCMPInteger()));
        assertFalse(JA_Prime.rabinTest(composite, new JCMPInteger(), new JCMPInteger(), new JCMPInteger(), RANDOM));
        // 561 = 3 * 11 * 17 fools the Fermat test for bases prime to it, not the Rabin test.
        assertFalse(JA_Prime.rabinTest(integer(BigInteger.valueOf(561)), new JCMPInteger(), new JCMPInteger(),
                new JCMPInteger(), RANDOM));
        // A JCMPInteger with no value set must not pass the Fermat test.
        assertFalse(JA_Prime.fermatTest(new JCMPInteger(), new JCMPInteger(), new JCMPInteger()));
    }

    @Test
    void candidateLengthOutOfRangeThrows() throws Exception {
        // 2^99 has 100 bits and 2^2048 has 2049, both rejected, while 101 and 512 bits are
        // accepted above.
        assertThrows(JSAFE_InputException.class, () -> JA_Prime.findPrime(
                integer(BigInteger.ONE.shiftLeft(99)), null, null, null, 0, RANDOM));
        assertThrows(JSAFE_InputException.class, () -> JA_Prime.findPrime(
                integer(BigInteger.ONE.shiftLeft(2048)), null, null, null, 0, RANDOM));
        // A null candidate must give JSAFE_InputException rather than a NullPointerException.
        assertThrows(JSAFE_InputException.class, () -> JA_Prime.fermatTest(null, null, null));
    }
}
