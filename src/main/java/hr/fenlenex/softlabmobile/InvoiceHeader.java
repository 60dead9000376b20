/*
 * Serializable holder for five text fields and a printLines flag. Clear resets the strings to
 * empty and the flag to false, and the constructor calls it. hasData reports whether anything
 * differs from that cleared state.
 */
package hr.fenlenex.softlabmobile;

import java.io.Serializable;

public class InvoiceHeader implements Serializable {
	private String naziv;
	private String oib;
	private String adresa;
	private String posta;
	private String mjesto;
	private Boolean printLines;

	public String getNaziv() {
		return naziv;
	}

	public String getOIB() {
		return oib;
	}

	public String getAdresa() {
		return adresa;
	}

	public String getPosta() {
		return posta;
	}

	public String getMjesto() {
		return mjesto;
	}

	public Boolean getPrintLines() {
		return printLines;
	}

	/**
	 * Package-private, so instances are created only within this package, such as by
	 * Helpers.getInvoiceHeader.
	 */
	InvoiceHeader() {
		Clear();
	}

	public void setNaziv(String naziv) {
		this.naziv = naziv;
	}

	public void setOIB(String oib) {
		this.oib = oib;
	}

	public void setAdresa(String adresa) {
		this.adresa = adresa;
	}

	public void setPosta(String posta) {
		this.posta = posta;
	}

	public void setMjesto(String mjesto) {
		this.mjesto = mjesto;
	}

	public void setPrintLines(Boolean printLines) {
		this.printLines = printLines;
	}

	public void Clear() {
		this.naziv = "";
		this.oib = "";
		this.adresa = "";
		this.posta = "";
		this.mjesto = "";
		this.printLines = false;
	}

	/**
	 * True when any string is non-empty or printLines is set. A field set to null makes this
	 * throw, so setters must not be given null.
	 */
	public Boolean hasData() {
		return !this.naziv.equals("") || !this.oib.equals("")
				|| !this.adresa.equals("") || !this.posta.equals("")
				|| !this.mjesto.equals("") || this.printLines;
	}
}
