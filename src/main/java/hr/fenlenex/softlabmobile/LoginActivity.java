/*
 * Takes the typed user name and password and picks one of two paths on each click. When
 * Helpers.isSyncNeeded says so, it forwards the credentials and an FTP server and port to
 * SyncDataActivity, and tells it whether company data must be fetched too. Otherwise it looks the
 * pair up in the local USERS table, stores the user's full name and OIB in Globals, and opens
 * MainOptionsActivity if the license check passes. Extras passed to this screen refill the fields
 * and can show an error.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Login screen. Without synced data it opens the data sync with the typed FTP account, otherwise
 * it checks the user against USERS and opens the main options.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Bundle extras = getIntent().getExtras();
        // Extras are present when another screen opens login with them; missing keys leave the
        // fields empty.
        if (extras != null) {
            String error = extras.getString("ERROR_MESSAGE");
            if (error != null && !error.isEmpty()) {
                Helpers.showAlert(this, error);
            }
            ((TextView) findViewById(R.id.txtUserName)).setText(extras.getString("USERNAME", ""));
            ((TextView) findViewById(R.id.txtPassword)).setText(extras.getString("PASSWORD", ""));
        }

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setBackgroundColor(Color.parseColor("#024EB0"));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the user name is trimmed; the password is compared exactly as typed.
        String userName = ((TextView) findViewById(R.id.txtUserName)).getText().toString().trim();
        String password = ((TextView) findViewById(R.id.txtPassword)).getText().toString();

        if (userName.isEmpty()) {
            Helpers.showAlert(this, "Unesite korisničko ime!");
            return;
        }

        SQLiteDatabase db = Helpers.getDatabase(this);

        if (Helpers.isSyncNeeded(this)) {
            Bundle extras = getIntent().getExtras();
            Intent intent = new Intent(this, SyncDataActivity.class);
            intent.putExtra("USERNAME", userName);
            intent.putExtra("PASSWORD", password);
            // FTP values passed into this screen take precedence over the stored FTPSettings. A
            // missing FTP_PORT reads as 0.
            if (extras != null && extras.getString("FTP_SERVER") != null) {
                intent.putExtra("FTP_SERVER", extras.getString("FTP_SERVER"));
                intent.putExtra("FTP_PORT", extras.getInt("FTP_PORT"));
            } else {
                FTPSettings ftpSettings = new FTPSettings(this);
                intent.putExtra("FTP_SERVER", ftpSettings.FTPServer);
                intent.putExtra("FTP_PORT", ftpSettings.Port);
            }
            Cursor c = db.rawQuery("SELECT rowid FROM BUSINESS_PREMISES", null);
            // With no premises rows yet, the sync is asked to fetch company data too.
            intent.putExtra("SYNC_COMPANY_DATA", c.getCount() == 0);
            c.close();
            startActivity(intent);
            return;
        }

        Cursor c = db.rawQuery("SELECT ime, prezime, oib FROM USERS WHERE login = ? AND password = ?",
                new String[] { userName, password });
        if (c.getCount() == 0) {
            c.close();
            Helpers.showAlert(this, "Neispravno korisničko ime ili lozinka!");
            return;
        }
        c.moveToFirst();
        // The first matching row is used. Globals is set before the license check, so the user
        // stays recorded even when validateLicense returns false.
        Globals.setLoggedUser(c.getString(c.getColumnIndex("ime")) + " " + c.getString(c.getColumnIndex("prezime")));
        Globals.setLoggedUserOIB(c.getString(c.getColumnIndex("oib")));
        c.close();

        if (Helpers.validateLicense(this)) {
            startActivity(new Intent(this, MainOptionsActivity.class));
        }
    }
}
