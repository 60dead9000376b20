/*
 * Shows an about screen with the installed app's version name and, when license info is available,
 * its company, serial number, product key and install date. The OK button returns RESULT_OK with
 * an empty intent and closes the screen.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		Button btnOk = findViewById(R.id.btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OkClicked(v);
			}
		});
		
		// Any failure in the version lookup is swallowed, so the version label keeps whatever the
		// layout gives it.
		try {
			String versionName = this
					.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0).versionName;
			TextView version = findViewById(R.id.txtVerzija);
			version.setText("");
			version.setText("v" + versionName);
		} catch (Exception ignored) {
		}

		LicenseInfo licInfo = Globals.getLicenseInfo(this); 
		// Without license info the four license labels keep their layout defaults.
		if (licInfo != null)
		{
			TextView firma = findViewById(R.id.txtFirma);
			TextView txtSN = findViewById(R.id.txtSn);
			TextView txtPK = findViewById(R.id.txtPK);
			TextView txtDate = findViewById(R.id.txtDatum);

			
			String serial = licInfo.SerialNumber();
			String product = licInfo.ProductKey();

			firma.setText(licInfo.CompanyName());
			txtSN.setText("SN: " + serial);
			txtPK.setText("PK: " + product);
			// Day.month.four-digit-year pattern, so the fifth day of the third month prints as
			// 05.03 followed by a dot and the year.
			SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
			txtDate.setText("Datum aktivacije:" + f.format(licInfo.DateInstalled()) );
		}
	}

	final void OkClicked(View v) {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

}
