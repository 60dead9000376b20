/*
 * Serializable carrier for the activation fields read from a QR code; the constructor defaults the
 * strings to empty and the FTP port to 21.
 */
package hr.fenlenex.softlabmobile;

import java.io.Serializable;

public class QRCodeData implements Serializable {
    public String SerialNumber;
    public String NazivFirme;
    public String Korisnik;
    public  String FtpUrl;
    public Integer FTPPort;
    public String ActivatorUrl;

    QRCodeData(){
        this.SerialNumber = "";
        this.NazivFirme = "";
        this.Korisnik = "";
        this.FtpUrl = "";
        this.FTPPort = 21;
        this.ActivatorUrl = "";
    }
}
