// Stand-in for RSA's JSAFE library, which can't be had: written from this project's calls.
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Base64 encoding and decoding: "Base64" wraps lines at 64 characters, "Base64-76" at 76 and
 * "Base64-0" writes one line. Update collects the input and final writes the whole result.
 * Decoding skips line breaks and white space.
 */
public class JSAFE_Recode {

    private static final byte[] LINE_BREAK = { '\n' };

    private final int lineLength;
    private ByteArrayOutputStream input = null;
    private boolean encoding;

    private JSAFE_Recode(int lineLength) {
        this.lineLength = lineLength;
    }

    public static JSAFE_Recode getInstance(String transformation, String device)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (!"Java".equals(device)) {
            throw new JSAFE_InvalidParameterException("Unknown device: " + device);
        }
        if ("Base64".equals(transformation)) {
            return new JSAFE_Recode(64);
        } else if ("Base64-76".equals(transformation)) {
            return new JSAFE_Recode(76);
        } else if ("Base64-0".equals(transformation)) {
            return new JSAFE_Recode(0);
        }
        throw new JSAFE_UnimplementedException("Unknown recode transformation: " + transformation);
    }

    public void encodeInit() {
        input = new ByteArrayOutputStream();
        encoding = true;
    }

    public void decodeInit() {
        input = new ByteArrayOutputStream();
        encoding = false;
    }

    /** Big enough for everything that update and final write for inputLen more bytes. */
    public int getOutputBufferSize(int inputLen) {
        int total = inputLen + (input == null ? 0 : input.size());
        if (!encoding) {
            return total / 4 * 3 + 3;
        }
        int chars = (total + 2) / 3 * 4;
        return lineLength == 0 ? chars : chars + chars / lineLength * LINE_BREAK.length;
    }

    public int encodeUpdate(byte[] in, int inOff, int len, byte[] out, int outOff) throws JSAFE_InvalidUseException {
        check(true);
        input.write(in, inOff, len);
        return 0;
    }

    public int encodeFinal(byte[] out, int outOff) throws JSAFE_InvalidUseException {
        check(true);
        Base64.Encoder encoder = lineLength == 0 ? Base64.getEncoder() : Base64.getMimeEncoder(lineLength, LINE_BREAK);
        return copy(encoder.encode(input.toByteArray()), out, outOff);
    }

    public int decodeUpdate(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws JSAFE_InvalidUseException, JSAFE_InputException {
        check(false);
        for (int i = inOff; i < inOff + len; i++) {
            if (!Character.isWhitespace(in[i])) {
                input.write(in[i]);
            }
        }
        return 0;
    }

    public int decodeFinal(byte[] out, int outOff) throws JSAFE_InvalidUseException, JSAFE_InputException {
        check(false);
        try {
            return copy(Base64.getDecoder().decode(input.toByteArray()), out, outOff);
        } catch (IllegalArgumentException e) {
            throw new JSAFE_InputException("Invalid Base64 input: " + e.getMessage());
        }
    }

    public void clearSensitiveData() {
        input = null;
    }

    private void check(boolean forEncoding) throws JSAFE_InvalidUseException {
        if (input == null || encoding != forEncoding) {
            throw new JSAFE_InvalidUseException("Object not initialized for " + (forEncoding ? "encoding." : "decoding."));
        }
    }

    private int copy(byte[] result, byte[] out, int outOff) throws JSAFE_InvalidUseException {
        input.reset();
        if (outOff + result.length > out.length) {
            throw new JSAFE_InvalidUseException("Output buffer too small.");
        }
        System.arraycopy(result, 0, out, outOff, result.length);
        return result.length;
    }
}
