/*
 * Tests the static debug and timing logs of BaseSecurityException. Project calls write to the
 * configured streams only at or below the set level, and a debug file receives lines the same way.
 * The levels and streams are static and shared by every test, so each test is followed by a reset
 * to level 0 on System.out.
 */
package com.com.com.cybersource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.com.com.CryptoContext;
import com.com.com.Fixtures;
import com.com.com.security.MerchantCertificate;
import com.com.com.security.com.com.ProviderLookup;
import com.com.com.util.RandomSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseSecurityExceptionTest {

    @AfterEach
    void resetLevels() {
        BaseSecurityException.setDebugStream(0, System.out);
        BaseSecurityException.setTimeStream(0, System.out);
    }

    @Test
    void projectCallsWriteLinesAtOrUnderTheLevel() throws Exception {
        ByteArrayOutputStream time = new ByteArrayOutputStream();
        // Level 5 lets the random generator's start timing line through.
        BaseSecurityException.setTimeStream(5, time);
        RandomSource.randomBytes();
        assertTrue(time.toString().contains(" : start of random gen class\n"), time.toString());

        ByteArrayOutputStream debug = new ByteArrayOutputStream();
        BaseSecurityException.setDebugStream(4, debug);
        // Three bytes that cannot parse as a certificate, so loadIdentity fails and logs the
        // failure.
        MerchantCertificate unreadable = new MerchantCertificate(new byte[] { 1, 2, 3 }, null);
        assertThrows(IdentityInvalidException.class, () -> ((com.com.com.CertJContext) CryptoContext.create("Java",
                new ProviderLookup(Fixtures.CA, null, null), Fixtures.CA)).loadIdentity(unreadable));
        assertTrue(debug.toString().contains("Unable to load X509 certificate.\n"), debug.toString());
        // Level 4 is above 3, so the stack trace naming the CertificateException is written as
        // well.
        assertTrue(debug.toString().contains("CertificateException"), "a stack trace above level 3");

        ByteArrayOutputStream quiet = new ByteArrayOutputStream();
        BaseSecurityException.setDebugStream(1, quiet);
        // At level 1, both the level-2 line and the exception are too detailed, so nothing is
        // written.
        BaseSecurityException.logDebug(2, "too detailed");
        BaseSecurityException.logException(new Exception("not logged at level 1"));
        assertEquals("", quiet.toString());
    }

    @Test
    void debugFileReceivesTheLines(@TempDir File dir) throws Exception {
        File file = new File(dir, "debug.log");
        // At level 3 the level-3 line is kept and the level-4 one dropped.
        BaseSecurityException.setDebugFile(3, file.getPath());
        BaseSecurityException.logDebug(3, "written");
        BaseSecurityException.logDebug(4, "too detailed");
        // Closing through the static field flushes the file before it is read.
        BaseSecurityException.debugFile.close();
        assertEquals("written\n", new String(Files.readAllBytes(file.toPath())));
    }
}
