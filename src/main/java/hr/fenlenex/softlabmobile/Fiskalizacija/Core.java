package hr.fenlenex.softlabmobile.Fiskalizacija;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Loads the fiscalization certificate (PKCS#12 file named by CONFIG FINA_CERT, in the app's files
 * dir, password FINA_CERT_PWD) into CertStore and keeps the CIS URL (CONFIG FINA_URL).
 */
public class Core {

    private CertStore certStore;
    private String cisUrl;

    public Core(Activity activity) {
        certStore = CertStore.getInstance();
        // A failed load leaves both values null, so an old certificate never outlives a reload.
        certStore.setPrivateKey(null);
        certStore.setCertificate(null);

        cisUrl = hr.fenlenex.softlabmobile.Helpers.getSetting(activity, "FINA_URL");

        String certName = hr.fenlenex.softlabmobile.Helpers.getSetting(activity, "FINA_CERT");
        String certPwd = hr.fenlenex.softlabmobile.Helpers.getSetting(activity, "FINA_CERT_PWD");

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            FileInputStream fis = new FileInputStream(new File(activity.getFilesDir(), certName));
            try {
                keyStore.load(fis, certPwd.toCharArray());
            } finally {
                fis.close();
            }

            // The first alias holding a private key is taken; a FINA file carries just one.
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    certStore.setPrivateKey((PrivateKey) keyStore.getKey(alias, certPwd.toCharArray()));
                    certStore.setCertificate((X509Certificate) keyStore.getCertificate(alias));
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Log", "Ne mogu učitati certifikat: " + e.getMessage());
        }
    }

    /**
     * Null when no certificate could be loaded.
     */
    public PrivateKey getPrivateKey() {
        return certStore.getPrivateKey();
    }

    public CertStore getCertStore() {
        return certStore;
    }

    public String getCisUrl() {
        return cisUrl;
    }
}
