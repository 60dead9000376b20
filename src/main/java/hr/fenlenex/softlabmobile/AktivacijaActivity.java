/*
 * Collects activation input (serial, name, company, activator and FTP URLs) and passes it to
 * AktivacijaProgressActivity. The input comes from a QR scan in QRCodeActivity, or is typed by
 * hand on devices where hasBackCamera is false. The activate button stays disabled until the
 * serial field holds text. A scan result is kept in _qrcodedata and reused by activateApp, which
 * also saves the FTP host and port before it starts the progress screen.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AktivacijaActivity extends Activity {

	protected TextView serialText = null;
	protected TextView imeText = null;
	protected TextView firmaText = null;
	protected RelativeLayout layoutURLs = null;

	/**
	 * Set only by a successful scan or by the manual path in activateApp; while it is null,
	 * activateApp builds default connection data.
	 */
	private QRCodeData _qrcodedata = null;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aktivacija);

		RelativeLayout layoutURLs = findViewById(R.id.layoutURLs);
		// The URL entry section starts hidden and is shown only on the manual-entry path below.
		layoutURLs.setVisibility(View.INVISIBLE);

		Button btnAktiviraj = findViewById(R.id.btnAktiviraj);
		btnAktiviraj.setBackgroundColor(Color.parseColor("#2778E4"));
		btnAktiviraj.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateApp(v);
			}
		});
		// Enabled later by the serial watcher once the serial field holds text.
		btnAktiviraj.setEnabled(false);
		Button btnQR = findViewById(R.id.btnQR);
		btnQR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scanQRcode(v);
			}
		});

		// hasBackCamera is true only for more than one camera. With one camera or none, the QR
		// button is relabelled and manual entry of URLs, company and name is opened.
		if (!hasBackCamera()) {
			// No back camera available
			btnQR.setText("1. Upiši ručno");
			layoutURLs.setVisibility(View.VISIBLE);
			
			findViewById(R.id.txtFirma).setEnabled(true);
			findViewById(R.id.txtIme).setEnabled(true);
		}

		Button btnKlijent = findViewById(R.id.btnKlijent);
		btnKlijent.setBackgroundColor(Color.parseColor("#ab193d"));
		btnKlijent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitApp(v);
			}
		});

		serialText = ((TextView) findViewById(R.id.txtSN));
		imeText = ((TextView) findViewById(R.id.txtIme));
		firmaText = ((TextView) findViewById(R.id.txtFirma));

		// Runs after every edit, including the setText from onActivityResult, so a scanned serial
		// enables activation and clearing the field disables it again.
		serialText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String sn = s.toString();
				Button btnAktiviraj = findViewById(R.id.btnAktiviraj);
				btnAktiviraj.setEnabled(!sn.isEmpty());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

	}

	final void exitApp(View v) {
		Helpers.EndApp(this);
	}

	final void activateApp(View v) {
		Intent aktivacijaProgress = new Intent(this,
				AktivacijaProgressActivity.class);
		
		
		String CAS_URL = ((TextView) findViewById(R.id.txtCasURL)).getText().toString();
		// An empty activator URL field falls back to Helpers.getActivatorUrl().
		if (CAS_URL.isEmpty())
			CAS_URL = Helpers.getActivatorUrl();		

		AktivacijaParams data = null;

		// On the manual path any earlier scan is replaced with the typed values, and the FTP port
		// is fixed at 21.
		if (!hasBackCamera())
		{
			_qrcodedata = new QRCodeData();			
			_qrcodedata.ActivatorUrl = CAS_URL;				
			_qrcodedata.FtpUrl = ((TextView) findViewById(R.id.txtFtp)).getText().toString();			
			_qrcodedata.FTPPort = 21;			
			_qrcodedata.SerialNumber = ((TextView) findViewById(R.id.txtSN)).getText().toString();
			_qrcodedata.NazivFirme = ((TextView) findViewById(R.id.txtFirma)).getText().toString();
			_qrcodedata.Korisnik = ((TextView) findViewById(R.id.txtIme)).getText().toString();
		}

		
		// Camera path with no completed scan: builds default data with the fixed FTP host and port
		// 21, so the settings save below and the progress screen never receive null.
		if (_qrcodedata == null)
		{
			_qrcodedata =  new QRCodeData();
			_qrcodedata.FtpUrl = "ftp.vendor.example";
			_qrcodedata.FTPPort = 21;
			_qrcodedata.ActivatorUrl = CAS_URL;
		}

		// spremi FTP Postavke
		FTPSettings settings = new FTPSettings(this);
		// Stores the FTP host and port, with empty strings for the last two arguments.
		settings.saveFTPSettings(_qrcodedata.FtpUrl, _qrcodedata.FTPPort, "", "");
		
		data = new AktivacijaParams();
		// Parameters are read from the form fields rather than from _qrcodedata, so edits made
		// after a scan are what gets sent. The product key is the device's ANDROID_ID, and Prezime
		// is left unset.
		data.SerialNumber = serialText.getText().toString();
		data.ProductKey = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
		data.Ime = imeText.getText().toString();
		data.NazivFirme = firmaText.getText().toString();
		aktivacijaProgress.putExtra("AKTIVACIJA_DATA", data);
		aktivacijaProgress.putExtra("QR_CODE", _qrcodedata);
		startActivity(aktivacijaProgress);
	}

	/**
	 * Opens the scanner with an empty QRCodeData under request code 1000, which onActivityResult
	 * matches. It does nothing when hasBackCamera is false.
	 */
	final void scanQRcode(View v) {
		if (!hasBackCamera()) {
			return;
		}
		Intent qrcodeProgress = new Intent(this, QRCodeActivity.class);
		QRCodeData qrcode = new QRCodeData();
		qrcode.NazivFirme = "";
		qrcode.Korisnik = "";
		qrcode.SerialNumber = "";
		qrcode.FtpUrl = "";

		qrcodeProgress.putExtra("QR_CODE", qrcode);
		startActivityForResult(qrcodeProgress, 1000);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    // Only an OK result for request 1000 is read; it fills the form and is kept for
	    // activateApp. A cancelled scan leaves the form unchanged.
	    if (requestCode == 1000) { 
	        if(resultCode == Activity.RESULT_OK){ 
	            _qrcodedata = (QRCodeData) data.getExtras().getSerializable("QR_CODE");		        
	            ((TextView) findViewById(R.id.txtSN)).setText(_qrcodedata.SerialNumber);
	            ((TextView) findViewById(R.id.txtIme)).setText(_qrcodedata.Korisnik);
	            ((TextView) findViewById(R.id.txtFirma)).setText(_qrcodedata.NazivFirme);	
	            ((TextView) findViewById(R.id.txtCasURL)).setText(_qrcodedata.ActivatorUrl);	            

	        }
	    }
	}
	
	
	/**
	 * A camera count of 2 gives true, and a count of 1 gives false.
	 */
	private Boolean hasBackCamera() {
		int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount > 1) {
			return true;
		} else {
			return false;
		}
	}
}
