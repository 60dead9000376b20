/*
 * Gathers data about a business premises through chainable setters and serializes it into a
 * tns:PoslovniProstorZahtjev XML string in the f73 namespace. Most string setters pass their value
 * through Razno.replaceChars before storing it; setSpecNamjena does not. setXml calls
 * postaviZaglavlje itself, so each serialization gets a fresh random UUID and the current time in
 * its header. The address is written either as a structured Adresa element or, when the AdresaType
 * holds no structured address, as OstaliTipoviPP text. adresa must be set before setXml, because
 * its getters are called without a null check.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

import android.text.format.DateFormat;
import android.util.Xml;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

public class PoslovniProstorType {
    private String identifikator;
    private Date datumSlanja;
    private String oib;
    private String oznakaPoslovnogProstora;
    private AdresaType adresa;
    private String radnoVrijeme;
    private Date datumPocetkaPrimjene;
    /**
     * Only the value 'Z' produces an OznakaZatvaranja element; the default char and any other
     * value leave the element out.
     */
    private char oznakaZatvaranja;
    private String specNamjena;

    public String getIdentifikator() {
        return identifikator;
    }

    public Date getDatumSlanja() {
        return datumSlanja;
    }

    public String getOib() {
        return oib;
    }

    public String getOznakaPoslovnogProstora() {
        return oznakaPoslovnogProstora;
    }

    public AdresaType getAdresa() {
        return adresa;
    }

    public String getRadnoVrijeme() {
        return radnoVrijeme;
    }

    public Date getDatumPocetkaPrimjene() {
        return datumPocetkaPrimjene;
    }

    public char getOznakaZatvaranja() {
        return oznakaZatvaranja;
    }

    public String getSpecNamjena() {
            return specNamjena;
        }


    /**
     * Like the other setters, this returns this so that calls can be chained.
     */
    public PoslovniProstorType setIdentifikator(String identifikator) {
        this.identifikator = Razno.replaceChars(identifikator);
        return this;
    }

    public PoslovniProstorType setDatumSlanja(Date datumSlanja) {
        this.datumSlanja = datumSlanja;
        return this;
    }

    public PoslovniProstorType setOib(String oib) {
        this.oib = Razno.replaceChars(oib);
        return this;
    }

    public PoslovniProstorType setOznakaPoslovnogProstora(String oznakaPoslovnogProstora) {
        this.oznakaPoslovnogProstora = Razno.replaceChars(oznakaPoslovnogProstora);
        return this;
    }

    public PoslovniProstorType setAdresa(AdresaType adresa) {
        this.adresa = adresa;
        return this;
    }

    /**
     * Wraps the single string in AdresaType's one-argument constructor; that class decides how the
     * value is stored and whether getAdresa later returns null.
     */
    public PoslovniProstorType setAdresa(String adresa) {
        this.adresa = new AdresaType(adresa);
        return this;
    }

    public PoslovniProstorType setAdresa(String imeUlice, String kucniBroj, String dodatakKucnomBroju,
                         String poststanskiBroj, String grad, String opcina) {
        this.adresa = new AdresaType(imeUlice, kucniBroj, dodatakKucnomBroju, poststanskiBroj, grad, opcina);
        return this;
    }

    public PoslovniProstorType setRadnoVrijeme(String radnoVrijeme) {
        this.radnoVrijeme = Razno.replaceChars(radnoVrijeme);
        return this;
    }

    public PoslovniProstorType setDatumPocetkaPrimjene(Date datumPocetkaPrimjene) {
        this.datumPocetkaPrimjene = datumPocetkaPrimjene;
        return this;
    }

    public PoslovniProstorType setOznakaZatvaranja(char oznakaZatvaranja) {
        this.oznakaZatvaranja = oznakaZatvaranja;
        return this;
    }

    public PoslovniProstorType setSpecNamjena(String specNamjena) {
            this.specNamjena = specNamjena;
            return this;
        }
    /**
     * Overwrites any earlier id and send time. Because setXml calls this, values set by hand
     * through setIdentifikator or setDatumSlanja are replaced at serialization.
     */
    public PoslovniProstorType postaviZaglavlje() {
        setDatumSlanja(new Date());
        setIdentifikator(UUID.randomUUID().toString());
        return this;
    }


    /**
     * Despite its name, this returns the serialized request rather than storing it, and it changes
     * identifikator and datumSlanja as a side effect.
     */
    public String setXml() {

        postaviZaglavlje();

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            // Tag names below carry the literal "tns:" prefix with an empty namespace argument;
            // this call binds that prefix to the f73 namespace URI in the output.
            serializer.setPrefix("tns", "http://www.apis-it.hr/fin/2012/types/f73");
            // The root always carries the same fixed Id attribute value, so every request built
            // here has an identical Id.
            serializer.startTag("", "tns:PoslovniProstorZahtjev").attribute("", "Id", "signXmlId");

            serializer.startTag("", "tns:Zaglavlje")
                    .startTag("", "tns:IdPoruke").text(identifikator).endTag("", "tns:IdPoruke")
                    .startTag("", "tns:DatumVrijeme").text(new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(datumSlanja)).endTag("", "tns:DatumVrijeme")
                    .endTag("", "tns:Zaglavlje");

            serializer.startTag("", "tns:PoslovniProstor")
                        .startTag("", "tns:Oib").text(oib).endTag("", "tns:Oib")
                        .startTag("", "tns:OznPoslProstora").text(oznakaPoslovnogProstora).endTag("", "tns:OznPoslProstora")
                        .startTag("", "tns:AdresniPodatak");
                // A null structured address selects the free-text branch; otherwise the structured
                // Adresa branch runs and Ulica is always written.
                if(adresa.getAdresa() == null)
                    serializer.startTag("", "tns:OstaliTipoviPP").text(adresa.getOstaliTipovi()).endTag("", "tns:OstaliTipoviPP");
                else {
                    serializer.startTag("", "tns:Adresa")
                        .startTag("", "tns:Ulica").text(adresa.getAdresa().getUlica()).endTag("", "tns:Ulica");
                    // The house number is skipped when it is null, empty or exactly "0". For
                    // example, "0" is omitted while "12" is written.
                    if (adresa.getAdresa().getKucniBroj() != null && adresa.getAdresa().getKucniBroj().length() > 0 &&
                        !"0".equals(adresa.getAdresa().getKucniBroj()))
                        serializer.startTag("", "tns:KucniBroj").text(adresa.getAdresa().getKucniBroj()).endTag("", "tns:KucniBroj");
                    // Each remaining address part is written only when it is non-null and
                    // non-empty, so absent parts simply leave no element.
                    if (adresa.getAdresa().getDodatakKucnomBroju() != null && adresa.getAdresa().getDodatakKucnomBroju().length() > 0)
                        serializer.startTag("", "tns:KucniBrojDodatak").text(adresa.getAdresa().getDodatakKucnomBroju()).endTag("", "tns:KucniBrojDodatak");
                    if (adresa.getAdresa().getBrojPoste() != null && adresa.getAdresa().getBrojPoste().length() > 0)
                        serializer.startTag("", "tns:BrojPoste").text(adresa.getAdresa().getBrojPoste()).endTag("", "tns:BrojPoste");
                    if (adresa.getAdresa().getNaselje() != null && adresa.getAdresa().getNaselje().length() > 0)
                        serializer.startTag("", "tns:Naselje").text(adresa.getAdresa().getNaselje()).endTag("", "tns:Naselje");
                    if (adresa.getAdresa().getOpcina() != null && adresa.getAdresa().getOpcina().length() > 0)
                        serializer.startTag("", "tns:Opcina").text(adresa.getAdresa().getOpcina()).endTag("", "tns:Opcina");

                        serializer.endTag("", "tns:Adresa");
                }
                serializer.endTag("", "tns:AdresniPodatak")

                        .startTag("", "tns:RadnoVrijeme").text(radnoVrijeme).endTag("", "tns:RadnoVrijeme")
                        .startTag("", "tns:DatumPocetkaPrimjene").text(DateFormat.format("dd.MM.yyyy", datumPocetkaPrimjene).toString()).endTag("", "tns:DatumPocetkaPrimjene");

                        if(oznakaZatvaranja == 'Z')
                            serializer.startTag("", "tns:OznakaZatvaranja").text("Z").endTag("", "tns:OznakaZatvaranja");
                        // SpecNamj is written unconditionally, after the optional closing mark and
                        // before PoslovniProstor is closed.
                        serializer.startTag("", "tns:SpecNamj").text(specNamjena).endTag("", "tns:SpecNamj");

                serializer.endTag("", "tns:PoslovniProstor");

            serializer.endTag("", "tns:PoslovniProstorZahtjev");

            // The serializer is flushed so that the writer holds all of the output before it is
            // read.
            serializer.flush();

            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
