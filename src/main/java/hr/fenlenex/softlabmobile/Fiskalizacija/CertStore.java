package hr.fenlenex.softlabmobile.Fiskalizacija;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Process-wide holder of the loaded fiscalization certificate and its private key. Core fills it;
 * both values are null while no certificate is loaded.
 */
public class CertStore {

    private static CertStore instance;

    private PrivateKey privateKey;
    private X509Certificate certificate;

    private CertStore() {
    }

    public static synchronized CertStore getInstance() {
        if (instance == null)
            instance = new CertStore();
        return instance;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }
}
