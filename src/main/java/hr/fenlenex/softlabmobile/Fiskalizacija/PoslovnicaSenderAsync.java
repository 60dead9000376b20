/*
 * Sends a premises registration off the UI thread. doInBackground serializes the given
 * PoslovniProstorType, signs it with the certificate store from Globals.getFiskalizacijaCore,
 * posts it to the configured CIS URL and parses the reply. Failures are never thrown; they are
 * stored and read afterwards through getException, which stays null on success.
 */
package hr.fenlenex.softlabmobile.Fiskalizacija;

import android.app.Activity;
import android.os.AsyncTask;

import hr.fenlenex.softlabmobile.Globals;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PoslovnicaSenderAsync extends AsyncTask<Integer, Integer, Integer> {
    private Exception exception = null;
    private Activity _activity = null;
    private PoslovniProstorType _poslovniProstor = null;

    public PoslovnicaSenderAsync(Activity activity, PoslovniProstorType pp)
    {
        _activity = activity;
        _poslovniProstor = pp;
    }

    public PoslovniProstorType getPoslovniProstor()
    {
        return _poslovniProstor;
    }

    public Exception getException () {  return exception; }

    @Override
    protected Integer doInBackground(Integer... params) {
        try {
            String sXml = _poslovniProstor.setXml();
            sXml = XmlSigner.signXml(sXml, Globals.getFiskalizacijaCore(_activity).getCertStore(),"tns:PoslovniProstorZahtjev");

            sXml = XmlSigner.SendXml(Globals.getFiskalizacijaCore(_activity).getCisUrl(), sXml);
            Document doc = Razno.getDocumentFromXmlString(sXml);
            // A reply that contains tns:Greske becomes an exception whose message is the first
            // error code and the first error message joined by one space.
            NodeList greske = doc.getElementsByTagName("tns:Greske");
            if(greske.getLength() > 0)
            {
                String szGreska = doc.getElementsByTagName("tns:SifraGreske").item(0).getTextContent();
                szGreska += " " + doc.getElementsByTagName("tns:PorukaGreske").item(0).getTextContent();
                exception = new Exception(szGreska);
            }
        }
        catch (Exception ex){
            exception = ex;
        }

        // The result is always 0, so success or failure shows only through exception.
        return 0;
    }
}
