package app.utils;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES/ECB/PKCS5Padding. The key is the first 8 bytes (UTF-8) of the key string, the ciphertext is
 * Base64 text and the plaintext is UTF-8.
 */
public class DESUtils {

    //登录密码加解密使用的密钥
    private static final String LOGIN_PASSWORD_KEY = "LOGINPWD";

    public static String encrypt(String data, String key) throws Exception {
        byte[] bytes = getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decrypt(String data, String key) throws Exception {
        byte[] bytes = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data));
        return new String(bytes, "UTF-8");
    }

    public static String DesEncreptForLoginPassword(String data) throws Exception {
        return encrypt(data, LOGIN_PASSWORD_KEY);
    }

    /**
     * The plaintext String is built from the bytes as GBK: the caller turns it back with
     * getBytes("gbk") and reads those bytes as UTF-8.
     */
    public static String DesDecreptForLoginPassword(String data) throws Exception {
        byte[] bytes = getCipher(Cipher.DECRYPT_MODE, LOGIN_PASSWORD_KEY).doFinal(Base64.getDecoder().decode(data));
        return new String(bytes, "GBK");
    }

    private static Cipher getCipher(int mode, String key) throws Exception {
        // DESKeySpec uses only the first 8 bytes of the key
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, secretKey);
        return cipher;
    }
}
