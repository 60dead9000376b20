/*
 * Holds the license fields read from license.xml. The serial number and product key are trimmed on
 * set, and the install date is parsed from "dd.MM.yyyy HH:mm:ss" text.
 */
package hr.fenlenex.softlabmobile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseInfo {

    public String ProductKey;

    private String _serialNumber = "";
    private String _company = "";
    private String _productKey = "";

    private Date _dateInstalled;
    private int _danaDoDeaktivacije;

    public int DanaDoDeaktivacije() { return  this._danaDoDeaktivacije; }
    public String SerialNumber() { return _serialNumber; }
    public String ProductKey() { return _productKey; }
    public String CompanyName() { return _company; }
    public Date DateInstalled() { return  _dateInstalled; }

    public void setDanaDoDeaktivacije(int dana) { this._danaDoDeaktivacije = dana; }
    public void setSerialNumber(String serial) { this._serialNumber = serial.trim(); }
    public void setCompany(String company) { this._company = company; }
    public void setProductKey(String product) { this._productKey = product.trim(); }
    /**
     * If parsing fails, the stack trace is printed and the earlier date stays, which is null when
     * none was set before.
     */
    public void setDateInstalled(String date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try {
            this._dateInstalled = sdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
