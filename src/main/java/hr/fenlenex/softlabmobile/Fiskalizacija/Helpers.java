package hr.fenlenex.softlabmobile.Fiskalizacija;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers for the fiscalization classes.
 */
public class Helpers {

    /**
     * MD5 of the given bytes as 32 lowercase hex digits, the form the protective code (ZKI) uses.
     */
    public static String computeMD5Hash(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(data);

        StringBuilder sb = new StringBuilder();
        for (byte b : digest)
            sb.append(String.format("%02x", b & 0xff));

        return sb.toString();
    }
}
