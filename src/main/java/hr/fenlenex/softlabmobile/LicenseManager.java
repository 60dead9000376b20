/*
 * Reads license.xml from the app's files directory into a LicenseInfo. It then sends that serial
 * number and product key to a SOAP service at the CAS_URL setting, and parses the XML text it
 * returns into a LicenseData. getLicenseData returns a valid "OK" result when mobile data is off
 * and whenever any step fails. AsyncCaller repeats the same request in the background but keeps
 * only the message.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LicenseManager {
    private Activity _activity;

    LicenseManager(Activity activity)
    {
        this._activity = activity;
    }

    /**
     * An exception while checking the file counts as no license.
     */
    public Boolean licenseExists()
    {
        Boolean exist = true;
        try {
            File license = new File(this._activity.getFilesDir(), "license.xml");
            exist = license.exists();
        }
        catch (Exception ex)
        {
            exist = false;
        }
        return exist;
    }

    public LicenseInfo getLicenseInfo()
    {
        LicenseInfo info = null;

        // Without the file the result is null, which callers must handle.
        if (!licenseExists())
        {
            return null;
        }

        try {
            InputStream in = this._activity.openFileInput("license.xml");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            info = new LicenseInfo();

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(in));

            // Each value is the first element with that tag. A missing tag makes item(0) null, and
            // the resulting exception is caught below, returning null.
            info.setSerialNumber(document.getElementsByTagName("serialNumber").item(0).getTextContent());
            info.setCompany(document.getElementsByTagName("company").item(0).getTextContent());
            info.setProductKey(document.getElementsByTagName("productKey").item(0).getTextContent());
            info.setDateInstalled(document.getElementsByTagName("dateInstalled").item(0).getTextContent());

            in.close();

        } catch (ParserConfigurationException e) {

            // Every parse or I/O failure ends the same way: null is returned and the message is
            // discarded.
            e.getMessage();
            return null;

        } catch (SAXException e) {

            e.getMessage();
            return null;

        } catch (IOException e) {

            e.getMessage();
            return null;

        }
        catch (Exception ex )
        {
            ex.getMessage();
            return null;
        }

        return info;
    }

    public LicenseData getLicenseData()
    {
        LicenseData licData = new LicenseData();
        // Starts as a valid "OK" result, so every early return or caught failure reports a usable
        // license with 100 days.
        licData.setMessage("OK");

        try {

            // With mobile data off, no request is made and the default OK result is returned.
            if (!Helpers.isMobileDataEnabled(_activity))
            {
                return licData;
            }

            // li is null when there is no license file. The next line then throws, and the catch
            // falls back to OK.
            LicenseInfo li = getLicenseInfo();

            SoapObject request = new SoapObject("http://tempuri.org/", "GetLicenceInfoXmlString");

            request.addProperty("SerialNumber", li.SerialNumber());
            request.addProperty("ProductKey", li.ProductKey());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            SQLiteDatabase db = Helpers.getDatabase(_activity);
            String casURL = Helpers.getInternalSetting(db, "CAS_URL");

            // The timeout is 1000 ms; a slower service throws, and the result falls back to OK.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(casURL, 1000);
            androidHttpTransport.call("http://tempuri.org/GetLicenceInfoXmlString", envelope);

            // The service returns XML as a text value, so it is parsed again as a separate
            // document.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

            String xmlResponse = response.toString();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db2 = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlResponse));
            Document doc = db2.parse(is);

            // All three values are read before any setter runs. If a tag is missing or
            // preostalo_dana is not an integer, nothing is applied and the catch resets to OK.
            // end_app is true only for the text "true" in any case.
            String msg = doc.getElementsByTagName("opis").item(0).getTextContent();
            boolean end = Boolean.parseBoolean(doc.getElementsByTagName("end_app").item(0).getTextContent());
            int dana = Integer.parseInt(doc.getElementsByTagName("preostalo_dana").item(0).getTextContent());

            // Order matters: setMessage sets validity from the text, then an end flag of true
            // clears it. For example, "Licenca je u redu." with end_app "true" gives message "OK",
            // valid false and end true.
            licData.setMessage(msg);
            licData.setEndApplication(end);
            licData.setDanaDoIsteka(dana);

        } catch (Exception ex) {
            // The days value is set only on success, so after a failure it keeps the default 100.
            licData.setMessage("OK");
            licData.setEndApplication(false);
        }

        return  licData;
    }

    /**
     * Sends the same request as getLicenseData but keeps only the message, with "OK" when anything
     * fails. getLicMessage is meaningful only after doInBackground has run.
     */
    private class AsyncCaller extends AsyncTask<Void, Void, Void>
    {
        private String _licMessage = "OK";
        private Activity _callingActivity = null;

        AsyncCaller(Activity activity)
        {
            this._callingActivity  = activity;
        }

        public String getLicMessage() { return  _licMessage; }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                LicenseInfo li = getLicenseInfo();

                SoapObject request = new SoapObject("http://tempuri.org/", "GetLicenceInfoXmlString");

                request.addProperty("SerialNumber", li.SerialNumber());
                request.addProperty("ProductKey", li.ProductKey());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                SQLiteDatabase db = Helpers.getDatabase(_callingActivity);
                String casURL = Helpers.getInternalSetting(db, "CAS_URL");

                HttpTransportSE androidHttpTransport = new HttpTransportSE(casURL, 1000);
                androidHttpTransport.call("http://tempuri.org/GetLicenceInfoXmlString", envelope);

                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

                String xmlResponse = response.toString();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db2 = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xmlResponse));
                Document doc = db2.parse(is);

                String msg = doc.getElementsByTagName("opis").item(0).getTextContent();
                boolean end = Boolean.parseBoolean(doc.getElementsByTagName("end_app").item(0).getTextContent());

                // The whole lowercased message must match the pattern for it to become "OK"; any
                // other text is kept as the message.
                if (msg.toLowerCase().matches("licenca je u redu.")) {
                    msg = "OK";
                }

                this._licMessage = msg;

            } catch (Exception ex) {
                this._licMessage = "OK";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

}
