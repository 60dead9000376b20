/*
 * Serializable holder for activation fields, passed between activities as an intent extra.
 */
package hr.fenlenex.softlabmobile;

import java.io.Serializable;

public class AktivacijaParams  implements Serializable{
	public String NazivFirme; 
    public String Ime; 
    public String Prezime; 
	public String SerialNumber;
	public String ProductKey;
}
