/*
 * Runs online activation with the AktivacijaParams and QRCodeData from the starting intent, after
 * filling empty FTP and activator URLs with defaults. Each resume calls the ActivateApplication
 * SOAP method on a background task. The response is written to the private file license.xml. On
 * success the activator URL is saved as the CAS_URL setting and a login button appears that
 * forwards the connection data to LoginActivity. On failure the error text is shown and the retry
 * and back buttons become visible.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AktivacijaProgressActivity extends Activity {

	/**
	 * The action is the namespace plus the method name and has to match what the service expects.
	 */
	private static final String SOAP_ACTION = "http://tempuri.org/ActivateApplication";
	private static final String METHOD_NAME = "ActivateApplication"; 
    private static final String NAMESPACE = "http://tempuri.org/";
    
	
	protected Button aktivirajButton = null;
	protected Button loginButton = null;
	protected RelativeLayout bottomLayout = null;

	private AktivacijaParams activationData = null;
	private QRCodeData qrCodeData = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aktivacija_progress);

		Bundle extras = getIntent().getExtras();
		activationData = (AktivacijaParams) extras
				.getSerializable("AKTIVACIJA_DATA");
		qrCodeData = (QRCodeData) extras.getSerializable("QR_CODE");

		// Both URL fields are dereferenced directly, so the sender must supply non-null strings.
		// Empty ones get the default FTP host or Helpers.getActivatorUrl().
		if (qrCodeData.FtpUrl.isEmpty())
		{
			qrCodeData.FtpUrl = "ftp.vendor.example";				
		}
		if (qrCodeData.ActivatorUrl.isEmpty())
			qrCodeData.ActivatorUrl = Helpers.getActivatorUrl();
		
		bottomLayout = findViewById(R.id.layoutButtons);
		loginButton = findViewById(R.id.btnLogin);
		loginButton.setBackgroundColor(Color.parseColor("#2778E4"));
		// The buttons stay hidden while the first attempt runs; the task reveals them on failure
		// or success.
		bottomLayout.setVisibility(View.INVISIBLE);
		loginButton.setVisibility(View.INVISIBLE);

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		TextView lblProgress = findViewById(R.id.lblProgress);
		lblProgress.setText("Aktivacija aplikacije je u tijeku. Molim pričekajte trenutak ...");
		
		aktivirajButton = findViewById(R.id.btnAktiviraj);
		aktivirajButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateApp();
			}
		});
		aktivirajButton.setBackgroundColor(Color.parseColor("#2778E4"));

		Button btnNazad = findViewById(R.id.btnNazad);
		btnNazad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nazad();
			}
		});
		btnNazad.setBackgroundColor(Color.parseColor("#41B554"));

	}

	/**
	 * Activation starts on every resume: the first one after onCreate and each return to this
	 * screen, including coming back from LoginActivity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		activateApp();
		
	}

	/**
	 * Restarts the form screen in a fresh task, clearing this activity and the rest of the back
	 * stack.
	 */
	private void nazad() {
		Intent aktivacijaActivity = new Intent(this, AktivacijaActivity.class);
		aktivacijaActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(aktivacijaActivity);
	}

	private void activateApp() {
		
		AsyncCaller task = new AsyncCaller(this);
		task.execute();
	}
	
 	/**
 	 * An inner class, so it reads the activity's views and both data fields directly. A new
 	 * instance is made per attempt because an AsyncTask can execute only once.
 	 */
 	private class AsyncCaller extends AsyncTask<Void, Void, Void> {
        private Activity callerActivity = null;
        private Exception exception = null;
 
        AsyncCaller(Activity host)
        {
        	callerActivity = host;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

    		
            aktivirajButton.setEnabled(false);
    		TextView lblProgress = findViewById(R.id.lblProgress);
    		// Without mobile data the task is cancelled before any background work. A cancelled
    		// AsyncTask skips onPostExecute, so the error text set here stays on screen.
    		if (!Helpers.isMobileDataEnabled(callerActivity))
    		{
    			
    			bottomLayout.setVisibility(View.VISIBLE);
    			lblProgress.setText("Aktivacija nije moguća. Opcija 'Mobilni podaci' je isključena. Molim uključite opciju na Vašem uređaju i probajte ponovo!");
    			
    			this.cancel(true);
    			return;
    		}
    		
    		lblProgress.setText("Aktivacija aplikacije je u tijeku. Molim pričekajte trenutak ...");    		

        }
 
        @Override
        protected Void doInBackground(Void... params) {
        
    		try {
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                // applicationID is fixed at 10. lastName comes from Prezime, which
                // AktivacijaActivity leaves unset.
                request.addProperty("applicationID", 10);
                request.addProperty("serialNumber", activationData.SerialNumber);
                request.addProperty("company", activationData.NazivFirme);
                request.addProperty("firstName", activationData.Ime);
                request.addProperty("lastName", activationData.Prezime);                
                request.addProperty("ProductKey", activationData.ProductKey);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet mode makes ksoap2 format the request the way .NET ASMX services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(qrCodeData.ActivatorUrl);
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // The reply is expected to be a single primitive. Any other type throws
                // ClassCastException, which is caught and reported like a network error.
                SoapPrimitive soapObject2 = (SoapPrimitive) envelope.getResponse();
                String response = soapObject2.toString();

    		    // MODE_PRIVATE overwrites any earlier license.xml, so only the latest response is
    		    // kept; getBytes uses the platform default charset.
    		    FileOutputStream fos = openFileOutput("license.xml", Context.MODE_PRIVATE);
    		    fos.write(response.getBytes());
    	        fos.close();
	
    		} catch (Exception e) {
    			// The exception is stored for onPostExecute, which runs on the UI thread where
    			// views may be touched.
    			exception = e;    			
    	    }
                     
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
    		TextView lblProgress = findViewById(R.id.lblProgress);
            
    		// The button is re-enabled in both outcomes; on success showAppActivatedActivity then
    		// hides and disables it again.
    		aktivirajButton.setEnabled(true);    		            
    		if (exception != null)
    		{    			
    			lblProgress.setText(Helpers.getErrorMessageFromException(exception));
    			bottomLayout.setVisibility(View.VISIBLE);    			
    		}else
    			showAppActivatedActivity();
			
        }
    }    

	private void showAppActivatedActivity() {
		// Persists the activator URL that just succeeded, so later reads of CAS_URL return it.
		Helpers.saveInternalSetting(Helpers.getDatabase(this), "CAS_URL", qrCodeData.ActivatorUrl);

		TextView lblProgress = findViewById(R.id.lblProgress);
		lblProgress.setText("Aplikacija je uspješno aktivirana. Kliknite na komandu Prijava za nastavak.");
		bottomLayout.setVisibility(View.VISIBLE);
		aktivirajButton.setVisibility(View.GONE);
		loginButton.setVisibility(View.VISIBLE);
		aktivirajButton.setEnabled(false);
	}

	/**
	 * Passes the whole QRCodeData plus the FTP host and port as separate extras.
	 */
	final void login() {
		Intent loginActivity = new Intent(this, LoginActivity.class);
		loginActivity.putExtra("QR_CODE", qrCodeData);
		loginActivity.putExtra("FTP_SERVER", qrCodeData.FtpUrl);
		loginActivity.putExtra("FTP_PORT", qrCodeData.FTPPort);
		startActivity(loginActivity);
	}
}
