package hr.fenlenex.softlabmobile;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class Crypter {

    //vraća ključ koji se koristi u kriptografskim algoritmima, kao input se koristi ulaz hardkodirani string
    private static SecretKey getKey() throws NoSuchAlgorithmException, InvalidKeySpecException {

        String rawKey = "KEY_PLACEHOLDER";
        rawKey = StringUtils.rightPad(rawKey, 16);
        SecretKey key = new SecretKeySpec(rawKey.getBytes(), "AES");
        return key;
    }

    //dekriptira string proslijeđen putem parametra (encrypted) sa ranije kreiranim ključem, vraća dekriptirani string
    public static String Decrypt(String encrypted) {
        String decrypted = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getKey());
            byte[] decoded = Base64.decode(encrypted, 0);
            byte[] decryptedByte = cipher.doFinal(decoded);
            decrypted = new String(decryptedByte, "UTF-8");
        } catch (Exception ex) {
            decrypted = encrypted;
        }
        return decrypted;
    }

    //enkriptira string proslijeđen putem parametra (decrypted) sa ranije kreiranim ključem, vraća enkriptirani string
    public static String Encrypt(String decrypted) {
        String encrypted = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] encryptedByte = cipher.doFinal(decrypted.getBytes("UTF-8"));
            encrypted = Base64.encodeToString(encryptedByte, 0);
        } catch (Exception ex) {
            encrypted = decrypted;
        }
        return encrypted;
    }
}
