/*
 * Checks AesDecryptor.decryptAes against data encrypted here with the standard
 * AES/CBC/PKCS5Padding cipher, then checks that a key of invalid length fails with a
 * GeneralSecurityException.
 */
package app.intent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working android.util.Base64 on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AesDecryptorTest {

    @Test
    public void decryptsAesCbcBase64AndRejectsBadKey() throws Exception {
        // 32 UTF-8 bytes, an AES-256 key; the IV is 16 bytes, one AES block.
        String key = "0123456789abcdef0123456789abcdef";
        String iv = "fedcba9876543210";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(UTF_8)));
        // Base64.DEFAULT adds a trailing newline, which decryptAes must accept for the first
        // assertion to pass.
        String data = Base64.encodeToString(cipher.doFinal("Overlay button".getBytes(UTF_8)), Base64.DEFAULT);

        assertEquals("Overlay button", AesDecryptor.decryptAes(key, iv, data));

        try {
            // 10 bytes is not an AES key length (16, 24 or 32).
            AesDecryptor.decryptAes("ten bytes!", iv, data);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof GeneralSecurityException);
        }
    }
}
