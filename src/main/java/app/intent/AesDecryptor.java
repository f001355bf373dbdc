/*
 * Decrypts Base64 text that was encrypted with AES in CBC mode with PKCS7 padding, given the
 * passphrase and IV as strings. decryptAes turns the strings into bytes, and aesDecrypt does the
 * cipher work and rethrows any failure unchecked.
 */
package app.intent;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {

    /**
     * The passphrase's UTF-8 bytes are used directly as the key, so they must number 16, 24 or 32.
     * The IV must give 16 bytes.
     */
    public static String decryptAes(String passphrase, String iv, String data) {
        byte[] keyBytes = passphrase.getBytes(StandardCharsets.UTF_8);
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] decodedDataBytes = Base64.decode(dataBytes, Base64.DEFAULT);
        byte[] resultBytes = aesDecrypt(keyBytes, iv.getBytes(), decodedDataBytes);
        return new String(resultBytes);
    }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] ivBytes, byte[] textBytes) {
        try {
            SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
            return cipher.doFinal(textBytes);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
