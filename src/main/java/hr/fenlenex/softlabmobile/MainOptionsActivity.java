/*
 * Wires every menu button through setButton to open, which starts the target screen with the
 * extras it needs: a BACK_TO marker for the order screen, the stored FTP account for sync, and,
 * for logout, cleared login globals and a fresh task. A LicenseDataChecker fills the expiry text
 * once it reports the days left.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Main menu: a button for each screen, logout, and the days left on the license.
 */
public class MainOptionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_options);

        setButton(R.id.btnNarudzba, OdabirGrupeActivity.class);
        setButton(R.id.btnArhivRacuna, ArhivRacunaActivity.class);
        setButton(R.id.btnZakljucci, ArhivZakActivity.class);
        setButton(R.id.btnKlijent, KlijentActivity.class);
        setButton(R.id.btnPoslovnica, PoslovnicaActivity.class);
        setButton(R.id.btnPrinter, PrinterSettingsActivity.class);
        setButton(R.id.btnFTP, FTPSettingsActivity.class);
        setButton(R.id.btnBackup, BackupDatabaseActivity.class);
        setButton(R.id.btnSync, SyncDataActivity.class);
        setButton(R.id.btnAbout, AboutActivity.class);
        // Logout uses the same generic opener, and its branch in open clears the logged user.
        setButton(R.id.btnOdjava, LoginActivity.class);

        LicenseDataChecker checker = new LicenseDataChecker(this);
        // The listener only sets the text, and days is shown as given, zero or negative included.
        checker.addDanaDoIstekaRetreivedListener(new DanaDoIstekaRetrieved() {
            public void dataRetreived(int days) {
                ((TextView) findViewById(R.id.txtDanaDoIsteka)).setText("Licenca ističe za " + days + " dana");
            }
        });
        checker.execute();
    }

    private void setButton(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(screen);
            }
        });
    }

    private void open(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        if (screen == OdabirGrupeActivity.class) {
            intent.putExtra("BACK_TO", "MAIN");
        } else if (screen == SyncDataActivity.class) {
            FTPSettings ftpSettings = new FTPSettings(this);
            intent.putExtra("USERNAME", ftpSettings.Username);
            intent.putExtra("PASSWORD", ftpSettings.Password);
            intent.putExtra("FTP_SERVER", ftpSettings.FTPServer);
            intent.putExtra("FTP_PORT", ftpSettings.Port);
            // Syncs started here pass false, so company data is not requested; login asks for it
            // only when no premises exist.
            intent.putExtra("SYNC_COMPANY_DATA", false);
        } else if (screen == LoginActivity.class) {
            Globals.setLoggedUser("");
            Globals.setLoggedUserOIB("");
            // Clearing the task removes this menu from the back stack, so Back after logout cannot
            // return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }
}
