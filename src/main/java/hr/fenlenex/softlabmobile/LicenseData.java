/*
 * Holds one license check result: a message, a valid flag, an end-application flag and a day count
 * that defaults to 100. Validity follows the message, and an end flag of true overrides it to
 * false.
 */
package hr.fenlenex.softlabmobile;

public class LicenseData {
    private String _msg = "";
    private Boolean _end = false;
    private Boolean _valid = false;
    private int    _danaDoIsteka = 100;

    LicenseData()
    {

    }

    LicenseData(String messsage, Boolean end)
    {
        this._end = end;
        setMessage(messsage);
    }

    public void setDanaDoIsteka(int dana)
    {
        this._danaDoIsteka = dana;
    }

    /**
     * true also clears validity; false changes only the end flag and leaves validity as it was.
     */
    public void setEndApplication(Boolean end)
    {
        if (end == true)
        {
            this._valid = false;
        }

        this._end = end;
    }

    /**
     * Case-insensitive "ok" or "licenca je u redu." sets valid and stores "OK"; any other text
     * clears valid and is kept unchanged.
     */
    public void setMessage(String message)
    {
        this._valid = false;

        if (message.toLowerCase().equals("ok") || message.toLowerCase().equals("licenca je u redu.")) {
            this._valid = true;
            message = "OK";
        }

        this._msg = message;
    }

    public void setLicenseValid(Boolean valid)
    {
        this._valid = valid;
    }

    public int DanaDoDeaktivacije()
    {
        return this._danaDoIsteka;
    }

    public Boolean LicenseValid()
    {
        return this._valid;
    }

    public Boolean EndApplication()
    {
        return this._end;
    }
    public String getMessage()
    {
        return this._msg;
    }
}
