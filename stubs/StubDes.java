/*
 * Part of the replacement server in stubs/ (not the real service): the DES the client uses
 * (DES/ECB/PKCS5Padding, key = first 8 UTF-8 bytes of a key string, ciphertext as Base64,
 * plaintext UTF-8), written again here so the stand-in does not depend on the client's classes.
 */
package stubs;

import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class StubDes {

    /** the key string of the client's login-password methods (app.utils.DESUtils) */
    static final String LOGIN_KEY = "LOGINPWD";
    /** the key strings the client's call sites pass for OAInterEncryptPara */
    static final String[] API_KEYS = {"CHANGEME", "YOUR_KEY", "DES_KEY_PLACEHOLDER", "YOUR_DES_KEY"};

    private StubDes() {
    }

    static String encrypt(String plain, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String base64, String key) throws Exception {
        // a '+' that reached us unencoded has become a space
        String b = base64.trim().replace(' ', '+').replace("\r", "").replace("\n", "");
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(b)), StandardCharsets.UTF_8);
    }

    /**
     * Decrypts with each of the client's key strings and takes the first whose plaintext is a JSON
     * object. Returns {key, plaintext}, or null when none fits.
     */
    static String[] decryptAny(String base64) {
        for (String key : API_KEYS) {
            try {
                String plain = decrypt(base64, key);
                new JSONObject(plain);
                return new String[]{key, plain};
            } catch (Exception e) {
                // wrong key: bad padding or not JSON; try the next one
            }
        }
        return null;
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return c;
    }
}
