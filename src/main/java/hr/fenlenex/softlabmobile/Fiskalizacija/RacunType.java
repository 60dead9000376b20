/*
 * Plain data holder for one invoice: private fields with getters and setters, read by Racun for
 * validation, signing and XML output. Scalar setters replace their value, while setPnp, setPdv,
 * setOstaliPorezi and setNaknada append to lists created on first use, so those lists stay null
 * until something is added.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

import java.util.ArrayList;
import java.util.Date;

public class RacunType {

    private String oib;
    /**
     * Boxed, so it stays null until setuSustavuPdv runs, which lets validateRacun detect a missing
     * value.
     */
    private Boolean uSustavuPdv;
    private Date datumIzdavanja;
    private BrojRacunaType brojRacuna;
    private String oznakaSljednosti;
    /**
     * The tax and fee lists stay null until their first add, which is why every reader guards
     * against null.
     */
    private ArrayList<PorezType> pnp;
    private ArrayList<PorezType> pdv;
    private ArrayList<PorezType> ostaliPorezi;
    /**
     * Boxed amounts: null means not given, and setXml then omits the matching element.
     */
    private Double iznosOslobodjenja;
    private Double oporezivanjeMarze;
    private Double neoporezivo;
    private ArrayList<NaknadaType> naknada;
    private Double ukupanIznos;
    private String nacinPlacanja;
    private String oibOperatera;
    private String zastitniKod;
    /**
     * Primitive, so it defaults to false and getIsNaknadnaDostava never returns null.
     */
    private boolean isNaknadnaDostava;
    private String paragon;
    private String specificnaNamjena;

    // BEGIN GETTERS
    public String getOib() {
        return oib;
    }

    public Boolean getuSustavuPdv() {
        return uSustavuPdv;
    }

    public Date getDatumIzdavanja() {
        return datumIzdavanja;
    }

    public BrojRacunaType getBrojRacuna() {
        return brojRacuna;
    }

    public String getOznakaSljednosti() {
        return oznakaSljednosti;
    }

    public ArrayList<PorezType> getPnp() {
        return pnp;
    }

    public ArrayList<PorezType> getPdv() {
        return pdv;
    }

    public ArrayList<PorezType> getOstaliPorezi() {
        return ostaliPorezi;
    }

    public Double getIznosOslobodjenja() {
        return iznosOslobodjenja;
    }

    public Double getOporezivanjeMarze() {
        return oporezivanjeMarze;
    }

    public Double getNeoporezivo() {
        return neoporezivo;
    }

    public ArrayList<NaknadaType> getNaknada() {
        return naknada;
    }

    public Double getUkupanIznos() {
        return ukupanIznos;
    }

    public String getNacinPlacanja() {
        return nacinPlacanja;
    }

    public String getOibOperatera() {
        return oibOperatera;
    }

    public String getZastitniKod() {
        return zastitniKod;
    }

    public Boolean getIsNaknadnaDostava() {
        return isNaknadnaDostava;
    }

    public String getParagon() {
        return paragon;
    }

    public String getSpecificnaNamjena() {
        return specificnaNamjena;
    }

    // BEGIN SETTERS

    public void setOib(String oib) {
        this.oib = oib;
    }

    /**
     * Takes a primitive, so after one call the boxed field can no longer be null.
     */
    public void setuSustavuPdv(boolean uSustavuPdv) {
        this.uSustavuPdv = uSustavuPdv;
    }

    public void setDatumIzdavanja(Date datumIzdavanja) {
        this.datumIzdavanja = datumIzdavanja;
    }

    public void setBrojRacuna(BrojRacunaType brojRacuna) {
        this.brojRacuna = brojRacuna;
    }

    public void setOznakaSljednosti(String oznakaSljednosti) {
        this.oznakaSljednosti = oznakaSljednosti;
    }

    /**
     * Appends rather than assigns; no method here removes or clears entries, so reusing an
     * instance keeps earlier taxes.
     */
    public void setPnp(PorezType pnp) {
        if (this.pnp == null)
            this.pnp = new ArrayList<>();
        this.pnp.add(pnp);
    }

    public void setPdv(PorezType pdv) {
        if (this.pdv == null)
            this.pdv = new ArrayList<>();
        this.pdv.add(pdv);
    }

    public void setOstaliPorezi(PorezType ostaliPorezi) {
        if (this.ostaliPorezi == null)
            this.ostaliPorezi = new ArrayList<>();
        this.ostaliPorezi.add(ostaliPorezi);
    }

    public void setIznosOslobodjenja(Double iznosOslobodjenja) {
        this.iznosOslobodjenja = iznosOslobodjenja;
    }

    public void setOporezivanjeMarze(Double oporezivanjeMarze) {
        this.oporezivanjeMarze = oporezivanjeMarze;
    }

    public void setNeoporezivo(Double neoporezivo) {
        this.neoporezivo = neoporezivo;
    }

    /**
     * Same lazy creation and append rule as the tax lists, one NaknadaType per call.
     */
    public void setNaknada(NaknadaType naknada) {
        if (this.naknada == null)
            this.naknada = new ArrayList<>();
        this.naknada.add(naknada);
    }

    public void setUkupanIznos(Double ukupanIznos) {
        this.ukupanIznos = ukupanIznos;
    }

    public void setNacinPlacanja(String nacinPlacanja) {
        this.nacinPlacanja = nacinPlacanja;
    }

    public void setOibOperatera(String oibOperatera) {
        this.oibOperatera = oibOperatera;
    }

    public void setZastitniKod(String zastitniKod) {
        this.zastitniKod = zastitniKod;
    }

    public void setIsNaknadnaDostava(boolean isNaknadnaDostava) {
        this.isNaknadnaDostava = isNaknadnaDostava;
    }

    public void setParagon(String paragon) {
        this.paragon = paragon;
    }

    public void setSpecificnaNamjena(String specificnaNamjena) {
        this.specificnaNamjena = specificnaNamjena;
    }
}
