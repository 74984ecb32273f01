/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one key and one IV
 * shared by the whole class. Encryption turns the string into bytes, encrypts them and returns the
 * Base64 text from the shared encoder. Decryption runs the same steps in reverse. On any checked
 * crypto exception, both methods log through Logger and return their input unchanged, so callers
 * cannot tell failure from success by the result alone.
 */
package com.daltetro.storageview;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    /**
     * Cipher.init throws InvalidKeyException unless this array is 16, 24 or 32 bytes long, while
     * SecretKeySpec itself accepts any non-empty length.
     */
    private static byte[] key = "AES_KEY_16_BYTES".getBytes();
    /**
     * CBC needs exactly 16 IV bytes, or Cipher.init throws InvalidAlgorithmParameterException.
     */
    private static byte[] iv = "AES_IV_16_BYTES_".getBytes();
    private static Base64Encoder base64Encoder = new Base64Encoder();

    private CryptoUtils() {
    }

    static public String encryptAES(String message) {
        String messageEnc = message;
        SecretKeySpec secKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secKeySpec, ivSpec);
            // getBytes() uses the platform default charset, so a round trip relies on decryptAES
            // running with the same default.
            byte[] enc = cipher.doFinal(message.getBytes());
            messageEnc = base64Encoder.encodeLines(enc);
        } catch (NoSuchAlgorithmException ex) {
            Logger.error(ex);
        } catch (NoSuchPaddingException ex) {
            Logger.error(ex);
        } catch (InvalidKeyException ex) {
            Logger.error(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.error(ex);
        } catch (IllegalBlockSizeException ex) {
            Logger.error(ex);
        } catch (BadPaddingException ex) {
            Logger.error(ex);
        }
        return messageEnc;
    }

    static public String decryptAES(String messageEnc) {
        String messageDec = messageEnc;
        SecretKeySpec secKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secKeySpec, ivSpec);
            // Only the checked exceptions below are caught, so unchecked exceptions still reach
            // the caller, such as a NullPointerException from a null argument.
            byte[] decrypted = cipher.doFinal(base64Encoder.decode(messageEnc));
            messageDec = new String(decrypted);
        } catch (NoSuchAlgorithmException ex) {
            Logger.error(ex);
        } catch (NoSuchPaddingException ex) {
            Logger.error(ex);
        } catch (InvalidKeyException ex) {
            Logger.error(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.error(ex);
        } catch (IllegalBlockSizeException ex) {
            Logger.error(ex);
        } catch (BadPaddingException ex) {
            Logger.error(ex);
        }
        return messageDec;
    }
}
