/*
 * Holds a premises address in one of two forms, chosen by the constructor: a single free-text
 * value, or a street address kept in the nested Adresa. Nothing is checked and there are no
 * setters, so the form is fixed once the object is built.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

/**
 * Premises address, either as free text (other premises types) or as a street address. Only one
 * of the two forms is set; getAdresa is null for the free-text form.
 */
public class AdresaType {

    /**
     * Exactly one of these two is non-null. The one-argument constructor sets only ostaliTipovi,
     * and the six-argument one sets only adresa.
     */
    private String ostaliTipovi;
    private Adresa adresa;

    public AdresaType(String ostaliTipovi) {
        this.ostaliTipovi = ostaliTipovi;
    }

    public AdresaType(String ulica, String kucniBroj, String dodatakKucnomBroju,
                      String brojPoste, String naselje, String opcina) {
        this.adresa = new Adresa(ulica, kucniBroj, dodatakKucnomBroju, brojPoste, naselje, opcina);
    }

    public String getOstaliTipovi() {
        return ostaliTipovi;
    }

    public Adresa getAdresa() {
        return adresa;
    }

    /**
     * A plain value holder: the six parts are stored as passed, null or empty included, and are
     * only read back through the getters.
     */
    public static class Adresa {
        private String ulica;
        private String kucniBroj;
        private String dodatakKucnomBroju;
        private String brojPoste;
        private String naselje;
        private String opcina;

        public Adresa(String ulica, String kucniBroj, String dodatakKucnomBroju,
                      String brojPoste, String naselje, String opcina) {
            this.ulica = ulica;
            this.kucniBroj = kucniBroj;
            this.dodatakKucnomBroju = dodatakKucnomBroju;
            this.brojPoste = brojPoste;
            this.naselje = naselje;
            this.opcina = opcina;
        }

        public String getUlica() {
            return ulica;
        }

        public String getKucniBroj() {
            return kucniBroj;
        }

        public String getDodatakKucnomBroju() {
            return dodatakKucnomBroju;
        }

        public String getBrojPoste() {
            return brojPoste;
        }

        public String getNaselje() {
            return naselje;
        }

        public String getOpcina() {
            return opcina;
        }
    }
}
