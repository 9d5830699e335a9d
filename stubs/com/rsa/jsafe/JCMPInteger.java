// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

import java.math.BigInteger;

/**
 * A mutable non-negative integer over BigInteger. Results go into the result argument; the
 * InPlace methods change this value. A result that would be negative, a modulus that is not
 * positive, or a missing inverse throws JSAFE_InputException.
 */
public class JCMPInteger {

    private BigInteger value = BigInteger.ZERO;

    public JCMPInteger() {
    }

    /** The number of bits; zero has bit length 1. */
    public int getBitLength() {
        return Math.max(1, value.bitLength());
    }

    public int getBit(int index) throws JSAFE_InputException {
        checkIndex(index);
        return value.testBit(index) ? 1 : 0;
    }

    public void setBit(int index, int bit) throws JSAFE_InputException {
        checkIndex(index);
        value = bit == 0 ? value.clearBit(index) : value.setBit(index);
    }

    public boolean isZero() throws JSAFE_InputException {
        return value.signum() == 0;
    }

    public void setValue(int newValue) throws JSAFE_InputException {
        set(BigInteger.valueOf(newValue));
    }

    public void setValue(JCMPInteger other) throws JSAFE_InputException {
        value = other.value;
    }

    /** Reads len bytes at offset as an unsigned big-endian number. */
    public void setValue(byte[] data, int offset, int len) throws JSAFE_InputException {
        if (data == null || offset < 0 || len < 0 || offset + len > data.length) {
            throw new JSAFE_InputException("Invalid octet string.");
        }
        value = new BigInteger(1, data, offset, len);
    }

    /** The value as an unsigned big-endian octet string with no leading zero octet. */
    public byte[] toOctetString() throws JSAFE_InputException {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    public void addInPlace(int b) throws JSAFE_InputException {
        set(value.add(BigInteger.valueOf(b)));
    }

    public void addInPlace(JCMPInteger b) throws JSAFE_InputException {
        set(value.add(b.value));
    }

    public void subtractInPlace(int b) throws JSAFE_InputException {
        set(value.subtract(BigInteger.valueOf(b)));
    }

    public void subtractInPlace(JCMPInteger b) throws JSAFE_InputException {
        set(value.subtract(b.value));
    }

    public void add(JCMPInteger b, JCMPInteger result) throws JSAFE_InputException {
        result.set(value.add(b.value));
    }

    public void subtract(JCMPInteger b, JCMPInteger result) throws JSAFE_InputException {
        result.set(value.subtract(b.value));
    }

    public void multiply(JCMPInteger b, JCMPInteger result) throws JSAFE_InputException {
        result.set(value.multiply(b.value));
    }

    public void modReduce(JCMPInteger modulus, JCMPInteger result) throws JSAFE_InputException {
        result.set(value.mod(positive(modulus)));
    }

    public void modMultiply(JCMPInteger b, JCMPInteger modulus, JCMPInteger result) throws JSAFE_InputException {
        result.set(value.multiply(b.value).mod(positive(modulus)));
    }

    public void modExp(JCMPInteger exponent, JCMPInteger modulus, JCMPInteger result) throws JSAFE_InputException {
        result.set(value.modPow(exponent.value, positive(modulus)));
    }

    public void modInvert(JCMPInteger modulus, JCMPInteger result) throws JSAFE_InputException {
        try {
            result.set(value.modInverse(positive(modulus)));
        } catch (ArithmeticException e) {
            throw new JSAFE_InputException("No inverse modulo the given value.");
        }
    }

    public void shiftRightByBits(int bits) throws JSAFE_InputException {
        checkIndex(bits);
        value = value.shiftRight(bits);
    }

    public int compareTo(JCMPInteger b) throws JSAFE_InputException {
        return value.compareTo(b.value);
    }

    public void clearSensitiveData() {
        value = BigInteger.ZERO;
    }

    private void set(BigInteger newValue) throws JSAFE_InputException {
        if (newValue.signum() < 0) {
            throw new JSAFE_InputException("Negative result.");
        }
        value = newValue;
    }

    private static BigInteger positive(JCMPInteger modulus) throws JSAFE_InputException {
        if (modulus.value.signum() <= 0) {
            throw new JSAFE_InputException("The modulus must be positive.");
        }
        return modulus.value;
    }

    private static void checkIndex(int index) throws JSAFE_InputException {
        if (index < 0) {
            throw new JSAFE_InputException("Negative bit index.");
        }
    }
}
