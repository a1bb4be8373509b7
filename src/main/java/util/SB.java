package util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher that stored passwords are kept in: AES keyed by a pass phrase, written as Base64
 * text with its random IV in front.
 */
public class SB {

    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SB() {
    }

    /**
     * Encrypts or decrypts a text.
     *
     * @param encrypt true to encrypt, false to decrypt
     * @param key the pass phrase
     * @param text the clear text to encrypt, or the encrypted text to decrypt
     * @return the encrypted text as printable Base64, or the clear text
     * @throws IllegalArgumentException if the text cannot be decrypted with this key
     */
    public static String crypt(boolean encrypt, String key, String text) {
        try {
            // SHA-256 turns a pass phrase of any length into a 32-byte key, so AES runs with a
            // 256-bit key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secret = new SecretKeySpec(hash, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (encrypt) {
                byte[] iv = new byte[IV_LENGTH];
                // Each call draws a fresh IV, so the same text encrypts differently every time.
                RANDOM.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
                // The layout is 16 IV bytes followed by the cipher text. For example, a 5-byte
                // text pads to 16 bytes, which gives 32 bytes and 44 Base64 characters.
                byte[] all = Arrays.copyOf(iv, IV_LENGTH + body.length);
                System.arraycopy(body, 0, all, IV_LENGTH, body.length);
                return Base64.getEncoder().encodeToString(all);
            }
            // Bad Base64, and input shorter than 16 decoded bytes, throw IllegalArgumentException
            // directly rather than through the catch below.
            byte[] all = Base64.getDecoder().decode(text);
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Cannot " + (encrypt ? "encrypt" : "decrypt") + " the text", ex);
        }
    }
}
