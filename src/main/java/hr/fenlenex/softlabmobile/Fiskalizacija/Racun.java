/*
 * Builds a fiscal invoice request. Chainable setters fill a RacunType body and a header, getZki
 * signs key invoice fields and stores the resulting code, validateRacun checks presence and format
 * of fields, and setXml turns everything into a DOM tree returned as a string. The RacunType in
 * racun is the shared state, and every setter returns this so calls can be chained. Because
 * validateRacun demands a 32-character lowercase hex protective code, getZki or setZastitniKod
 * must run before validation. setXml regenerates the header itself, so a header given earlier is
 * replaced.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

import android.text.format.DateFormat;
import android.util.Log;

import java.security.PrivateKey;
import java.security.Signature;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Thin wrapper over RacunType and ZaglavljeType; apart from those two objects it keeps no state of
 * its own.
 */
public class Racun {

    /**
     * Invoice body, created by the constructor; every setter below writes into it and setXml and
     * getZki read from it.
     */
    private RacunType racun;
    /**
     * Message header holding id and send time; setXml overwrites both through postaviZaglavlje
     * before writing them out.
     */
    private ZaglavljeType zaglavlje;

    public Racun() {
        racun = new RacunType();
        zaglavlje = new ZaglavljeType();
    }

    /**
     * Sets the header id and send time, creating the header if it is absent. Values set here do
     * not reach the output of setXml, which calls postaviZaglavlje first.
     */
    public Racun setZaglavlje(String identifikatorPoruke, Date datumSlanja) {
        if (zaglavlje == null)
            zaglavlje = new ZaglavljeType();

        zaglavlje.setIdentifikatorPoruke(identifikatorPoruke);
        zaglavlje.setDatumSlanja(datumSlanja);

        return this;
    }

    public RacunType getRacun() {
        return racun;
    }

    public Racun setOib(String oib) {
        racun.setOib(oib);
        return this;
    }

    public Racun setUSustavuPdv(boolean uSustavuPdv) {
        racun.setuSustavuPdv(uSustavuPdv);
        return this;
    }

    public Racun setDatum(Date datumIzdavanja) {
        racun.setDatumIzdavanja(datumIzdavanja);
        return this;
    }

    public Racun setOznakaSljednosti(String oznakaSljednosti) {
        racun.setOznakaSljednosti(oznakaSljednosti);
        return this;
    }

    public Racun setBrojRacuna(String brojRacuna, String oznakaPoslovnogProstora, String oznakaNaplatnogUredjaja) {
        racun.setBrojRacuna(new BrojRacunaType(brojRacuna, oznakaPoslovnogProstora, oznakaNaplatnogUredjaja));
        return this;
    }

    /**
     * Adds a VAT entry with an empty name rather than replacing one: two calls give two Porez
     * children under a single Pdv element in setXml. A rate of exactly 0.0 makes validateRacun
     * throw.
     */
    public Racun setPdv(double poreznaStopa, double osnovica, double iznosPoreza) {
        racun.setPdv(new PorezType(poreznaStopa, osnovica, iznosPoreza, ""));
        return this;
    }

    /**
     * Like setPdv, this appends one more entry to the Pnp list on each call.
     */
    public Racun setPnp(double poreznaStopa, double osnovica, double iznosPoreza) {
        racun.setPnp(new PorezType(poreznaStopa, osnovica, iznosPoreza, ""));
        return this;
    }

    /**
     * Appends an entry to the other-taxes list; unlike Pdv and Pnp it carries a name, which
     * validateRacun requires to be non-empty and setXml writes as Naziv ahead of the amounts.
     */
    public Racun setOstaliPorezi(double poreznaStopa, double osnovica, double iznosPoreza, String nazivPoreza) {
        racun.setOstaliPorezi(new PorezType(poreznaStopa, osnovica, iznosPoreza, nazivPoreza));
        return this;
    }

    public Racun setIznosOslobodjenjaPoreza(double iznosOslobodjenja) {
        racun.setIznosOslobodjenja(iznosOslobodjenja);
        return this;
    }

    public Racun setIznosOporezivanjaMarze(double oporezivanjeMarze) {
        racun.setOporezivanjeMarze(oporezivanjeMarze);
        return this;
    }

    public Racun setNeoporezivo(double neoporezivo) {
        racun.setNeoporezivo(neoporezivo);
        return this;
    }

    /**
     * Appends one fee per call, giving one Naknada element each; validateRacun rejects a null or
     * empty name.
     */
    public Racun setNaknada(String nazivNaknade, double iznosNaknade) {
        racun.setNaknada(new NaknadaType(nazivNaknade, iznosNaknade));
        return this;
    }

    public Racun setUkupanIznos(double ukupanIznos) {
        racun.setUkupanIznos(ukupanIznos);
        return this;
    }

    public Racun setNacinPlacanja(String nacinPlacanja) {
        racun.setNacinPlacanja(nacinPlacanja);
        return this;
    }

    public Racun setOibOperatera(String oibOperatera) {
        racun.setOibOperatera(oibOperatera);
        return this;
    }

    /**
     * Normally filled by getZki instead; validateRacun needs exactly 32 characters from 0-9 and
     * a-f, so uppercase hex fails.
     */
    public Racun setZastitniKod(String zastitniKod) {
        racun.setZastitniKod(zastitniKod);
        return this;
    }

    /**
     * RacunType keeps this as a primitive, so an unset flag reads back as false rather than null.
     */
    public Racun setIsNaknadnaDostava(boolean isNaknadnaDostava) {
        racun.setIsNaknadnaDostava(isNaknadnaDostava);
        return this;
    }

    /**
     * Optional: setXml writes ParagonBrRac only when this is non-null, and validateRacun does not
     * look at it.
     */
    public Racun setOznakaParagona(String oznakaParagona) {
        racun.setParagon(oznakaParagona);
        return this;
    }

    /**
     * Optional as well: SpecNamj is written only when non-null.
     */
    public Racun setSpecificnaNamjena(String specificnaNamjena) {
        racun.setSpecificnaNamjena(specificnaNamjena);
        return this;
    }

    /**
     * Gives the header a fresh random UUID and the current time. setXml calls this, so building
     * the request twice from the same invoice yields two different ids.
     */
    public Racun postaviZaglavlje() {
        zaglavlje.setDatumSlanja(new Date());
        zaglavlje.setIdentifikatorPoruke(UUID.randomUUID().toString());
        return this;
    }

    /**
     * Checks fields in a fixed order and throws IllegalArgumentException with a Croatian message
     * at the first failure. It returns this when all pass, so it can sit inside a call chain.
     * ukupanIznos, paragon and specificnaNamjena are not checked here.
     */
    public Racun validateRacun() {
        // Only the length is tested, so any 11 characters pass, digits or not.
        if (racun.getOib() == null || racun.getOib().length() != 11)
            throw new IllegalArgumentException("Polje Oib mora biti definiran i mora biti 11 znakova.");

        if (racun.getuSustavuPdv() == null)
            throw new IllegalArgumentException("Polje u sustavu pdv-a mora biti definirano.");

        if (racun.getDatumIzdavanja() == null)
            throw new IllegalArgumentException("Polje datum izdavanja računa mora biti definirano.");

        if (racun.getOznakaSljednosti() == null)
            throw new IllegalArgumentException("Polje oznaka sljednosti mora biti definirana.");

        if (racun.getBrojRacuna() == null)
            throw new IllegalArgumentException("Polje broj računa mora biti definiran.");

        // Invoice number must be 1 to 20 digits, and the + in the pattern rejects an empty string.
        // For example "123" passes while "12a" and "" fail.
        if (racun.getBrojRacuna().getBrojRacuna() == null ||
                racun.getBrojRacuna().getBrojRacuna().length() > 20 ||
                !racun.getBrojRacuna().getBrojRacuna().matches("[0-9]+"))
            throw new IllegalArgumentException("Polje broj računa mora biti definiran dužine maksimalno 20 znakova i može sadržavati samo znamenke 0-9.");

        // Premises mark must be 1 to 20 ASCII letters or digits: "PP1" passes, "PP-1" fails.
        if (racun.getBrojRacuna().getOznakaPoslovnogProstora() == null ||
                racun.getBrojRacuna().getOznakaPoslovnogProstora().length() > 20 ||
                !racun.getBrojRacuna().getOznakaPoslovnogProstora().matches("[0-9A-Za-z]+"))
            throw new IllegalArgumentException("Polje oznaka poslovnog prostora mora biti definirana dužine maksimalno 20 znakova i može sadržavati samo znamenke 0-9 mala i velika slova.");

        // Device mark must be 1 to 20 digits with no leading zero, so "1" and "10" pass while "0"
        // and "01" fail.
        if (racun.getBrojRacuna().getOznakaNaplatnogUredjaja() == null ||
                racun.getBrojRacuna().getOznakaNaplatnogUredjaja().length() > 20 ||
                !racun.getBrojRacuna().getOznakaNaplatnogUredjaja().matches("[0-9]+") ||
                racun.getBrojRacuna().getOznakaNaplatnogUredjaja().startsWith("0"))
            throw new IllegalArgumentException("Polje oznaka naplatnog uređaja mora biti definirana dužine maksimalno 20 znakova i može sadržavati samo znamenke 0-9 i ne smije počinjati sa 0.");

        // Tax lists stay null until an entry is added, hence the null guards; only a rate exactly
        // equal to 0.0 is rejected.
        if (racun.getPdv() != null)
            for (PorezType porezType: racun.getPdv())
                if (porezType.getPoreznaStopa() == 0.0)
                    throw new IllegalArgumentException("Stopa poreza mora biti veća od nule.");

        if (racun.getPnp() != null)
            for (PorezType porezType: racun.getPnp())
                if (porezType.getPoreznaStopa() == 0.0)
                    throw new IllegalArgumentException("Stopa poreza mora biti veća od nule.");

        if (racun.getOstaliPorezi() != null)
            for (PorezType porezType: racun.getOstaliPorezi()) {
                // The rate is tested before the name, so an entry with a zero rate and an empty
                // name reports the rate.
                if (porezType.getPoreznaStopa() == 0.0)
                    throw new IllegalArgumentException("Stopa poreza mora biti veća od nule.");
                else if (porezType.getNazivPoreza() == null || porezType.getNazivPoreza().length() == 0)
                    throw new IllegalArgumentException("Naziv ostalog poreza mora biti definiran.");
            }

        if (racun.getNaknada() != null)
            for (NaknadaType naknadaType: racun.getNaknada())
                if (naknadaType.getNazivNaknade() == null || naknadaType.getNazivNaknade().length() == 0)
                    throw new IllegalArgumentException("Naziv naknade mora biti definiran.");

        if (racun.getNacinPlacanja() == null)
            throw new IllegalArgumentException("Način plaćanja mora biti definiran.");

        if (racun.getOibOperatera() == null || racun.getOibOperatera().length() != 11)
            throw new IllegalArgumentException("Oib operatera mora biti definiran i mora biti dužine 11 znakova.");

        // Required here even though setXml treats it as optional, so validation only passes after
        // getZki succeeded or a code was set by hand.
        if (racun.getZastitniKod() == null ||
                racun.getZastitniKod().length() != 32 ||
                !racun.getZastitniKod().matches("[0-9a-f]+"))
            throw new IllegalArgumentException("Zaštitni kod izdavatelja mora biti definiran, mora biti dužine 32 znaka i može sadržavati znakove 0-9 i a-f.");

        if (racun.getIsNaknadnaDostava() == null)
            throw new IllegalArgumentException("Oznaka naknadne dostave mora biti definirana.");

        return this;
    }

    /**
     * Serialises the invoice into a request document and returns the text produced by
     * Razno.getDocumentXmlString. It refreshes the header first, then appends elements in a fixed
     * order, skipping optional fields that are null. uSustavuPdv, datumIzdavanja,
     * oznakaSljednosti, brojRacuna, ukupanIznos, nacinPlacanja and isNaknadnaDostava are formatted
     * or dereferenced directly, so they must be set beforehand.
     */
    public String setXml() {

        // Dates are written as day.month.year, a literal T, then hour:minute:second, using the
        // device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss");
        // Amounts get exactly two decimals and no grouping; the separator is forced to '.', so
        // even under a locale with a decimal comma 1234.5 is written as 1234.50.
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);

        Element element;

        postaviZaglavlje();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Elements are made with createElement and literal tns: prefixes, and the namespace
        // declarations are added as ordinary attributes on the root, so the binding lives in those
        // attributes rather than in the DOM nodes.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }
        Document document = builder.newDocument();

        Element regZahtjev = document.createElement("tns:RacunZahtjev");
        regZahtjev.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // The Id value is the same constant on every request.
        regZahtjev.setAttribute("Id", "signXmlId");
        regZahtjev.setAttribute("xmlns:tns", "http://www.apis-it.hr/fin/2012/types/f73");

        // This local element shadows the zaglavlje field, which is therefore read as
        // this.zaglavlje below.
        Element zaglavlje = document.createElement("tns:Zaglavlje");

        element = document.createElement("tns:IdPoruke");
        element.setTextContent(this.zaglavlje.getIdentifikatorPoruke());
        zaglavlje.appendChild(element);

        element = document.createElement("tns:DatumVrijeme");
        element.setTextContent(simpleDateFormat.format(this.zaglavlje.getDatumSlanja()));
        zaglavlje.appendChild(element);

        regZahtjev.appendChild(zaglavlje);

        // Also shadows a field: this.racun is the data source and racun is the element being
        // filled.
        Element racun = document.createElement("tns:Racun");

        element = document.createElement("tns:Oib");
        element.setTextContent(this.racun.getOib());
        racun.appendChild(element);

        element = document.createElement("tns:USustPdv");
        element.setTextContent(this.racun.getuSustavuPdv().toString());
        racun.appendChild(element);

        element = document.createElement("tns:DatVrijeme");
        element.setTextContent(simpleDateFormat.format(this.racun.getDatumIzdavanja()));
        racun.appendChild(element);

        element = document.createElement("tns:OznSlijed");
        element.setTextContent(this.racun.getOznakaSljednosti().toString());
        racun.appendChild(element);

        Element brojRacuna = document.createElement("tns:BrRac");

        element = document.createElement("tns:BrOznRac");
        element.setTextContent(this.racun.getBrojRacuna().getBrojRacuna());
        brojRacuna.appendChild(element);

        element = document.createElement("tns:OznPosPr");
        element.setTextContent(this.racun.getBrojRacuna().getOznakaPoslovnogProstora());
        brojRacuna.appendChild(element);

        element = document.createElement("tns:OznNapUr");
        element.setTextContent(this.racun.getBrojRacuna().getOznakaNaplatnogUredjaja());
        brojRacuna.appendChild(element);

        racun.appendChild(brojRacuna);

        // Each tax group is written only when its list exists and is non-empty, as one wrapper
        // element with one Porez child per entry in insertion order.
        ArrayList<PorezType> pdv = this.racun.getPdv();

        if (pdv != null && pdv.size() > 0) {
            Element pdvElement = document.createElement("tns:Pdv");
            for (PorezType porezType : pdv) {
                Element porez = document.createElement("tns:Porez");

                Element stopaPoreza = document.createElement("tns:Stopa");
                stopaPoreza.setTextContent(df.format(porezType.getPoreznaStopa()));
                porez.appendChild(stopaPoreza);

                Element osnovica = document.createElement("tns:Osnovica");
                osnovica.setTextContent(df.format(porezType.getOsnovica()));
                porez.appendChild(osnovica);

                Element iznos = document.createElement("tns:Iznos");
                iznos.setTextContent(df.format(porezType.getIznosPoreza()));
                porez.appendChild(iznos);

                pdvElement.appendChild(porez);
            }
            racun.appendChild(pdvElement);
        }

        ArrayList<PorezType> pnp = this.racun.getPnp();

        if (pnp != null && pnp.size() > 0) {
            Element pnpElement = document.createElement("tns:Pnp");
            for (PorezType porezType : pnp) {
                Element porez = document.createElement("tns:Porez");

                Element stopaPoreza = document.createElement("tns:Stopa");
                stopaPoreza.setTextContent(df.format(porezType.getPoreznaStopa()));
                porez.appendChild(stopaPoreza);

                Element osnovica = document.createElement("tns:Osnovica");
                osnovica.setTextContent(df.format(porezType.getOsnovica()));
                porez.appendChild(osnovica);

                Element iznos = document.createElement("tns:Iznos");
                iznos.setTextContent(df.format(porezType.getIznosPoreza()));
                porez.appendChild(iznos);

                pnpElement.appendChild(porez);
            }
            racun.appendChild(pnpElement);
        }

        // Other taxes add a Naziv child ahead of Stopa, Osnovica and Iznos.
        ArrayList<PorezType> ostaliPorezi = this.racun.getOstaliPorezi();

        if (ostaliPorezi != null && ostaliPorezi.size() > 0) {
            Element ostaliPoreziElement = document.createElement("tns:OstaliPor");
            for (PorezType porezType : ostaliPorezi) {
                Element porez = document.createElement("tns:Porez");

                Element naziv = document.createElement("tns:Naziv");
                naziv.setTextContent(porezType.getNazivPoreza());
                porez.appendChild(naziv);

                Element stopaPoreza = document.createElement("tns:Stopa");
                stopaPoreza.setTextContent(df.format(porezType.getPoreznaStopa()));
                porez.appendChild(stopaPoreza);

                Element osnovica = document.createElement("tns:Osnovica");
                osnovica.setTextContent(df.format(porezType.getOsnovica()));
                porez.appendChild(osnovica);

                Element iznos = document.createElement("tns:Iznos");
                iznos.setTextContent(df.format(porezType.getIznosPoreza()));
                porez.appendChild(iznos);

                ostaliPoreziElement.appendChild(porez);
            }
            racun.appendChild(ostaliPoreziElement);
        }

        // These three amounts are Double objects: null means not given and the element is left
        // out, while 0.0 is still written as 0.00.
        if (this.racun.getIznosOslobodjenja() != null) {
            Element iznosOslobodjenja = document.createElement("tns:IznosOslobPdv");
            iznosOslobodjenja.setTextContent(df.format(this.racun.getIznosOslobodjenja()));
            racun.appendChild(iznosOslobodjenja);
        }

        if (this.racun.getOporezivanjeMarze() != null) {
            Element iznosMarze = document.createElement("tns:IznosMarza");
            iznosMarze.setTextContent(df.format(this.racun.getOporezivanjeMarze()));
            racun.appendChild(iznosMarze);
        }

        if (this.racun.getNeoporezivo() != null) {
            Element iznosNePodlOpor = document.createElement("tns:IznosNePodlOpor");
            iznosNePodlOpor.setTextContent(df.format(this.racun.getNeoporezivo()));
            racun.appendChild(iznosNePodlOpor);
        }

        ArrayList<NaknadaType> naknadas = this.racun.getNaknada();

        if (naknadas != null && naknadas.size() > 0) {
            Element naknade = document.createElement("tns:Naknade");

            for (NaknadaType naknadaType : naknadas) {
                Element naknada = document.createElement("tns:Naknada");

                element = document.createElement("tns:NazivN");
                element.setTextContent(naknadaType.getNazivNaknade());
                naknada.appendChild(element);

                element = document.createElement("tns:IznosN");
                element.setTextContent(df.format(naknadaType.getIznosNaknade()));
                naknada.appendChild(element);

                naknade.appendChild(naknada);
            }
            racun.appendChild(naknade);
        }

        // The total is formatted like the tax amounts, so it must be non-null by this point or
        // df.format throws.
        element = document.createElement("tns:IznosUkupno");
        element.setTextContent(df.format(this.racun.getUkupanIznos()));
        racun.appendChild(element);

        element = document.createElement("tns:NacinPlac");
        element.setTextContent(this.racun.getNacinPlacanja().toString());
        racun.appendChild(element);

        element = document.createElement("tns:OibOper");
        element.setTextContent(this.racun.getOibOperatera());
        racun.appendChild(element);

        // ZastKod is skipped when null, whereas validateRacun insists on it.
        if (this.racun.getZastitniKod() != null) {
            element = document.createElement("tns:ZastKod");
            element.setTextContent(this.racun.getZastitniKod());
            racun.appendChild(element);
        }

        // Always written, as true or false, because the underlying field is primitive.
        element = document.createElement("tns:NakDost");
        element.setTextContent(this.racun.getIsNaknadnaDostava().toString());
        racun.appendChild(element);

        if (this.racun.getParagon() != null) {
            element = document.createElement("tns:ParagonBrRac");
            element.setTextContent(this.racun.getParagon());
            racun.appendChild(element);
        }

        if (this.racun.getSpecificnaNamjena() != null) {
            element = document.createElement("tns:SpecNamj");
            element.setTextContent(this.racun.getSpecificnaNamjena());
            racun.appendChild(element);
        }


        // The header is appended before the invoice body, so it comes first under the root.
        regZahtjev.appendChild(racun);

        document.appendChild(regZahtjev);

        return Razno.getDocumentXmlString(document);
    }

    /**
     * Signs the invoice key fields with the private key from CertStore.getInstance() and stores
     * the MD5 of the signature as the protective code. If loading the key or signing throws, only a
     * log line is written and the code keeps its previous value.
     */
    public Racun getZki(String xml, CertStore certStore) {

        try {
            CertStore cert = CertStore.getInstance();
            PrivateKey pk = cert.getPrivateKey();

            // The signed text is a plain concatenation with no separators: OIB, issue time as
            // dd.MM.yyyy HH:mm:ss, invoice number, premises mark, device mark, then the total with
            // two decimals in US format. For example, a total of 100.5 contributes "100.50".
            String dataToSign = racun.getOib() +
                    DateFormat.format("dd.MM.yyyy HH:mm:ss", racun.getDatumIzdavanja()) +
                    racun.getBrojRacuna().getBrojRacuna() +
                    racun.getBrojRacuna().getOznakaPoslovnogProstora() +
                    racun.getBrojRacuna().getOznakaNaplatnogUredjaja() +
                    String.format(Locale.US, "%.2f", racun.getUkupanIznos());

            Signature signature;
            byte[] signatureBytes = null;
            try {
                // RSA signature over a SHA-1 digest of the string, which getBytes() encodes with
                // the platform default charset.
                signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(pk);
                signature.update(dataToSign.getBytes());
                signatureBytes = signature.sign();
            } catch (Exception rsaException) {
                throw rsaException;
            }
            // The hash of the signature bytes becomes the protective code that validateRacun later
            // checks and setXml writes as ZastKod.
            String zki = Helpers.computeMD5Hash(signatureBytes);

            racun.setZastitniKod(zki);

        } catch (Exception exp) {
            // Catches every exception from the block, not only key loading; a null brojRacuna, for
            // instance, also ends here.
            Log.e("Log", "Ne mogu učitati certifikat");
        }

        return this;
    }

    /**
     * Same computation as the instance getZki, but from explicit values and without touching any
     * Racun. Field order and formats must match the instance version, or the two give different
     * codes for the same invoice. Returns null if loading the key or signing throws.
     */
    public static String getZki(String xml, CertStore certStore, String oib, String brojRacuna, Date datumIzdavanja, String oznakaPoslovnogProstora, String oznakaNaplatnogUredjaja, double ukupanIznos) {
        try {

            CertStore cert = CertStore.getInstance();
            PrivateKey pk = cert.getPrivateKey();

            // Concatenation order matches the instance method, but the parameter order differs:
            // brojRacuna is the fifth parameter yet is appended after the date.
            String dataToSign = oib + DateFormat.format("dd.MM.yyyy HH:mm:ss", datumIzdavanja) + brojRacuna
                    + oznakaPoslovnogProstora + oznakaNaplatnogUredjaja +
                    String.format(Locale.US, "%.2f", ukupanIznos);

            Signature signature;
            byte[] signatureBytes = null;
            try {
                signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(pk);
                signature.update(dataToSign.getBytes());
                signatureBytes = signature.sign();
            } catch (Exception rsaException) {
                throw rsaException;
            }
            // The same hash step as the instance method, returned instead of stored.
            return Helpers.computeMD5Hash(signatureBytes);
        } catch (Exception exp) {
            Log.e("Log", "Ne mogu učitati certifikat");
        }
        // Reached only after an exception was logged.
        return null;
    }

}
