package hr.fenlenex.softlabmobile.Fiskalizacija;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import hr.fenlenex.softlabmobile.Globals;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Sends invoice requests to CIS (the tax authority's central information system) and stores the
 * JIR it returns.
 */
public class CentralniInformacijskiSustav {

    private Activity _activity;

    public CentralniInformacijskiSustav(Activity activity) {
        _activity = activity;
    }

    /**
     * Signs and sends the RacunZahtjev xml. An answer with Greske is thrown as an Exception of the
     * first error code and message; otherwise the JIR is written to the invoice with rowid racunId.
     */
    public boolean posaljiRacun(Activity activity, String xml, long racunId, SQLiteDatabase db) throws Exception {
        Core core = Globals.getFiskalizacijaCore(activity);

        String sXml = XmlSigner.signXml(xml, core.getCertStore(), "tns:RacunZahtjev");
        sXml = XmlSigner.SendXml(core.getCisUrl(), sXml);

        Document doc = Razno.getDocumentFromXmlString(sXml);
        NodeList greske = doc.getElementsByTagName("tns:Greske");
        if (greske.getLength() > 0) {
            String szGreska = doc.getElementsByTagName("tns:SifraGreske").item(0).getTextContent();
            szGreska += " " + doc.getElementsByTagName("tns:PorukaGreske").item(0).getTextContent();
            throw new Exception(szGreska);
        }

        String jir = doc.getElementsByTagName("tns:Jir").item(0).getTextContent();

        SQLiteStatement stmt = db.compileStatement("UPDATE INVOICE_HEADERS SET jir = ? WHERE rowid = ?");
        stmt.bindString(1, jir);
        stmt.bindLong(2, racunId);
        stmt.execute();

        return true;
    }
}
