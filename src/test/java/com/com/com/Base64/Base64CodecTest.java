/*
 * Checks Base64Codec against the JDK's java.util.Base64 on 200 fixed bytes, in wrapped and
 * one-line encodings. It also covers UTF-8 text round trips, rejection of characters outside the
 * alphabet, and the copyRange and truncate helpers.
 */
package com.com.com.Base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.com.com.cybersource.Base64DecodingException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class Base64CodecTest {

    private static final byte[] DATA = new byte[200];

    static {
        // Each byte is i*7 cut to 8 bits, so many byte values occur; 200 bytes encode to 268
        // characters, which the wrapped form breaks into lines.
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 7);
        }
    }

    @Test
    void wrappedAndOneLineEncodingsReadBack() throws Exception {
        String wrapped = Base64Codec.encodeToString(DATA);
        String oneLine = Base64Codec.encodeToStringNoWrap(DATA);
        assertTrue(wrapped.contains("\n"));
        assertFalse(oneLine.contains("\n"));
        // The one-line form must equal the JDK's basic encoder exactly, padding included.
        assertEquals(Base64.getEncoder().encodeToString(DATA), oneLine);
        // Wrapping only adds newlines; removing them gives back the one-line text.
        assertEquals(oneLine, wrapped.replace("\n", ""));
        assertArrayEquals(DATA, Base64Codec.decode(wrapped.getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(DATA, Base64Codec.decodeStringToBytes(oneLine));
    }

    @Test
    void textWithNonAsciiCharactersIsEncodedAsUtf8() throws Exception {
        // The u-umlaut is two UTF-8 bytes and the euro sign three, so encoding the text any other
        // way would fail the byte comparison.
        String text = "Zahlung \u00fcber 25 \u20ac";
        String encoded = Base64Codec.encodeString(text);
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Base64Codec.decodeStringToBytes(encoded));
        assertEquals(text, Base64Codec.decodeString(encoded));
        assertEquals("plain text", Base64Codec.decodeString(Base64Codec.encodeString("plain text")));
    }

    @Test
    void inputOutsideTheAlphabetFails() {
        // The asterisk is outside the alphabet and must raise Base64DecodingException rather than
        // be skipped.
        assertThrows(Base64DecodingException.class, () -> Base64Codec.decodeStringToBytes("QUJD*RUY="));
    }

    @Test
    void copyRangeSharesTheWholeArrayAndCopiesParts() {
        // A full range returns the same array, not a copy; offset 2 with length 2 gives a new
        // two-byte array.
        assertSame(DATA, Base64Codec.copyRange(DATA, 0, DATA.length));
        assertArrayEquals(new byte[] { DATA[2], DATA[3] }, Base64Codec.copyRange(DATA, 2, 2));
        assertEquals(3, Base64Codec.truncate(DATA, 3).length);
    }
}
