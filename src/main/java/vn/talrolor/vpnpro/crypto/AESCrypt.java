package vn.talrolor.vpnpro.crypto;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import vn.talrolor.vpnpro.AppTracker;

/**
 * Encrypts a request's query for the server: AES-256/CBC/PKCS5 with the SHA-256 of PASSWORD as
 * key and a random IV that leads the cipher text. The result is URL-safe Base64 without padding,
 * so it can stand in a URL as it is.
 */
public class AESCrypt {
    public static final String PASSWORD = "vpnpro-request-key";
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final int IV_LENGTH = 16;

    public static String encrypt(Context context, String plainText) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(PASSWORD.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            byte[] message = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, message, 0, iv.length);
            System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
            return Base64.encodeToString(message, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            AppTracker.error("AESCrypt", Log.getStackTraceString(e));
            return null;
        }
    }
}
