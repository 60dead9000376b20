/*
 * A mutable holder built with no arguments. Both fields stay null until their setters run, and
 * getDatumSlanja returns the stored Date object itself, so changing that object changes the
 * header.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

import java.util.Date;

/**
 * Message header: the message id and the time of sending.
 */
public class ZaglavljeType {

    private String identifikatorPoruke;
    private Date datumSlanja;

    public String getIdentifikatorPoruke() {
        return identifikatorPoruke;
    }

    public Date getDatumSlanja() {
        return datumSlanja;
    }

    public void setIdentifikatorPoruke(String identifikatorPoruke) {
        this.identifikatorPoruke = identifikatorPoruke;
    }

    public void setDatumSlanja(Date datumSlanja) {
        this.datumSlanja = datumSlanja;
    }
}
