package hr.fenlenex.softlabmobile.Fiskalizacija;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import hr.fenlenex.softlabmobile.Globals;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Assorted fiscalization helpers: XML string/document conversion, the OIB from the certificate,
 * the ZKI code and the invoice request built from a stored invoice.
 */
public class Razno {

    /**
     * Drops characters that XML 1.0 does not allow (control characters other than tab, CR and
     * LF), which the request serializer would refuse. The serializer itself escapes &, < and >.
     */
    public static String replaceChars(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
                if (c != 0xFFFE && c != 0xFFFF)
                    sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Parses with namespaces on, so the signer can work on the result. Tag names keep their
     * prefixes, e.g. getElementsByTagName("tns:Jir").
     */
    public static Document getDocumentFromXmlString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Serializes without an XML declaration, so the result can be placed inside a SOAP body.
     */
    public static String getDocumentXmlString(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first run of exactly 11 digits in the loaded certificate's subject (e.g. "O=FIRMA d.o.o.
     * HR12345678901"), or "" when no certificate is loaded or its subject has none.
     */
    public static String getOIBFromCertificate() {
        X509Certificate cert = CertStore.getInstance().getCertificate();
        if (cert == null)
            return "";

        // RFC 1779 keeps string values readable also for attribute types without a keyword.
        String subject = cert.getSubjectX500Principal().getName(X500Principal.RFC1779);
        Matcher matcher = Pattern.compile("(?<![0-9])[0-9]{11}(?![0-9])").matcher(subject);
        if (matcher.find())
            return matcher.group();

        return "";
    }

    /**
     * datum comes as dd.MM.yyyy'T'HH:mm:ss. Returns null when the key could not be used.
     */
    public static String getZKI(String oib, String datum, int broj, String pj, int nu, double iznos, Activity activity) throws Exception {
        Date datumIzdavanja = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").parse(datum);

        return Racun.getZki(null, Globals.getFiskalizacijaCore(activity).getCertStore(), oib,
                String.valueOf(broj), datumIzdavanja, pj, String.valueOf(nu), iznos);
    }

    /**
     * Builds the RacunZahtjev XML of the stored invoice (INVOICE_HEADERS rowid racunId) and its
     * items, with the ZKI stored at issue. VAT goes per rate only when the client is in the VAT
     * system; consumption tax always goes per rate.
     */
    public static String prepareRacunForCIS(long racunId, boolean naknadnaDostava, SQLiteDatabase db, Activity activity) throws Exception {
        Racun racun = new Racun();

        Cursor c = db.rawQuery("SELECT * FROM INVOICE_HEADERS WHERE rowid = ?", new String[] { String.valueOf(racunId) });
        c.moveToFirst();

        // datum is stored as yyyy-MM-dd HH:mm:ss, the same instant the ZKI was computed from.
        Date datum = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(c.getColumnIndex("datum")));
        boolean uSustavuPdv = c.getInt(c.getColumnIndex("klijent_u_sustavu_pdv")) == 1;

        racun.setOib(c.getString(c.getColumnIndex("oib_firme")))
                .setUSustavuPdv(uSustavuPdv)
                .setDatum(datum)
                .setOznakaSljednosti(c.getString(c.getColumnIndex("ozn_slijed")))
                .setBrojRacuna(c.getString(c.getColumnIndex("broj_rn")),
                        c.getString(c.getColumnIndex("pj")),
                        c.getString(c.getColumnIndex("nu")))
                .setUkupanIznos(c.getDouble(c.getColumnIndex("iznos")))
                .setNacinPlacanja(c.getString(c.getColumnIndex("fiskalna_oznaka")))
                .setOibOperatera(c.getString(c.getColumnIndex("oib_blagajnika")))
                .setZastitniKod(c.getString(c.getColumnIndex("zki")))
                .setIsNaknadnaDostava(naknadnaDostava);
        c.close();

        // Rate 0 lines are left out, the request does not accept a zero rate.
        if (uSustavuPdv) {
            c = db.rawQuery("SELECT stopa_pdv, SUM(osn) AS osn, SUM(iznos_pdv) AS iznos FROM INVOICE_ITEMS " +
                    "WHERE racun_id = ? AND stopa_pdv <> 0 GROUP BY stopa_pdv ORDER BY stopa_pdv", new String[] { String.valueOf(racunId) });
            while (c.moveToNext())
                racun.setPdv(c.getDouble(c.getColumnIndex("stopa_pdv")),
                        c.getDouble(c.getColumnIndex("osn")),
                        c.getDouble(c.getColumnIndex("iznos")));
            c.close();
        }

        c = db.rawQuery("SELECT stopa_pp, SUM(osn) AS osn, SUM(iznos_pp) AS iznos FROM INVOICE_ITEMS " +
                "WHERE racun_id = ? AND stopa_pp <> 0 GROUP BY stopa_pp ORDER BY stopa_pp", new String[] { String.valueOf(racunId) });
        while (c.moveToNext())
            racun.setPnp(c.getDouble(c.getColumnIndex("stopa_pp")),
                    c.getDouble(c.getColumnIndex("osn")),
                    c.getDouble(c.getColumnIndex("iznos")));
        c.close();

        return racun.validateRacun().setXml();
    }
}
