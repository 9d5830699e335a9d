/*
 * Checks RandomSource's byte, seed, integer and double outputs for size, range and freshness, and
 * that SecureRandomHolder.getRandom keeps handing out one shared generator while create still
 * makes a usable one.
 */
package com.com.com.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RandomSourceTest {

    @Test
    void givesFreshRandomValues() {
        byte[] first = RandomSource.randomBytes();
        assertEquals(128, first.length);
        // Two equal 128-byte draws have odds of 2^-1024, so equality would mean a fixed output.
        assertFalse(Arrays.equals(first, RandomSource.randomBytes()));
        assertEquals(16, RandomSource.generateSeed2(16).length);
        byte[] filled = new byte[32];
        RandomSource.fillRandom(filled);
        assertFalse(Arrays.equals(new byte[32], filled));
        // 200 draws of randomInt(3) must all fall in 0 to 2, so the bound is exclusive.
        for (int i = 0; i < 200; i++) {
            int value = RandomSource.randomInt(3);
            assertTrue(value >= 0 && value < 3);
        }
        double d = RandomSource.randomDouble();
        assertTrue(d >= 0.0 && d < 1.0);
    }

    @Test
    void holderSharesOneGenerator() {
        assertNotNull(SecureRandomHolder.getRandom());
        assertSame(SecureRandomHolder.getRandom(), SecureRandomHolder.getRandom());
        assertEquals(8, SecureRandomHolder.create().generateSeed(8).length);
    }
}
