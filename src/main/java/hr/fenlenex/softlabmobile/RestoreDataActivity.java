/*
 * Asks the user to confirm a data restore, then backs up the current database to the FTP server
 * under a timestamped name. Only when that backup reports success does it start a restore task for
 * the same server and name. The restore button opens AlertActivity with request code 1000, and
 * onActivityResult starts the work only on RESULT_OK. Both tasks get the same progress bar,
 * restore button, info label and login panel. The login panel starts hidden, and its visibility
 * decides whether typed credentials replace the saved FTP settings.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RestoreDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_data);

        // The panel starts hidden, so the first restore uses the credentials from FTPSettings;
        // restoreDataAsync checks its visibility again each time it runs.
        RelativeLayout ll = findViewById(R.id.layoutLogin);
        ll.setVisibility(View.INVISIBLE);

        TextView txt = findViewById(R.id.txtInfo);
        txt.setText("");

        Button btnRestore = findViewById(R.id.btnRestore);
        btnRestore.setBackgroundColor(Color.parseColor("#AD193D"));
        btnRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restoreData();
            }
        });

        Button btnNazad = findViewById(R.id.btnNazad);
        btnNazad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });
    }

    /**
     * Opens MainOptionsActivity without finishing this activity.
     */
    private void back() {
        Intent activity = new Intent(this, MainOptionsActivity.class);
        startActivity(activity);
    }

    /**
     * Nothing is backed up or restored here; the warning only asks for confirmation, and request
     * code 1000 routes the answer to onActivityResult.
     */
    private void restoreData() {
        Intent activity = new Intent(this, AlertActivity.class);
        activity.putExtra("MESSAGE", "Svi postojeći podaci o računima, zaključcima blagajne, artiklima i ostalo biti će prebrisani podacima koji su zadnje pohranjeni (PAZI, POVRATAK NA STARE PODATKE VIŠE NEĆE BITI MOGUĆ !). Želite li pokrenuti vraćanje podataka iz zadnje pohrane. ?");
        startActivityForResult(activity, 1000);

    }

    private void restoreDataAsync() {

        final ProgressBar pb = findViewById(R.id.progress);

        final FTPSettings settings = new FTPSettings(this);

        // The backup is named database name + "_copy_" + year-month-day_hour-minute-second, so two
        // backups started within the same second get the same name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

        final String backupName = Helpers.getDatabaseName() + "_copy_" + format.format(new Date());

        // The current data is backed up first; the restore starts once the backup has succeeded.
        final DabaseBackupAsync task = new DabaseBackupAsync(settings.FTPServer, settings.Port, settings.Username, settings.Password, backupName) {
            @Override
            protected void onPostExecute(Integer result) {

                // A failed backup shows its message and no restore is started.
                if (result == 0) {
                    // The base handling runs only in the failed case; on success this override
                    // skips it and goes on to the restore.
                    super.onPostExecute(result);
                    return;
                }
                // The restore logs in with the same account as the backup, including values typed
                // into the login panel below.
                DatabaseRestoreAsync restoreTask = new DatabaseRestoreAsync(settings.FTPServer, settings.Port, user, pass, backupName);
                restoreTask.setActivity(getActivity());
                restoreTask.setProgressBar(getProgressBar());
                restoreTask.setBackupButton((Button) RestoreDataActivity.this.findViewById(R.id.btnRestore));
                restoreTask.setInfoLabel((TextView) RestoreDataActivity.this.findViewById(R.id.txtInfo));
                restoreTask.setLoginPanel((RelativeLayout) RestoreDataActivity.this.findViewById(R.id.layoutLogin));

                restoreTask.execute();

            }
        };


        RelativeLayout ll = findViewById(R.id.layoutLogin);
        // When the login panel is visible, the typed username and password replace the FTPSettings
        // credentials for the backup and the restore.
        if (ll.getVisibility() == View.VISIBLE) {

            TextView txtUsername = findViewById(R.id.txtUsername);
            TextView txtPassword = findViewById(R.id.txtPassword);

            task.setUsername(txtUsername.getText().toString());
            task.setPassword(txtPassword.getText().toString());
        }


        // The activity and all views are attached before execute(); onPostExecute above runs once
        // the backup finishes and hands the restore task the same progress bar, button, label and
        // panel.
        task.setActivity(this);
        task.setProgressBar(pb);
        task.setBackupButton((Button) findViewById(R.id.btnRestore));
        task.setInfoLabel((TextView) findViewById(R.id.txtInfo));
        task.setLoginPanel((RelativeLayout) findViewById(R.id.layoutLogin));
        task.execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user declining, leaves the data untouched.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                restoreDataAsync();
            }
        }
    }
}
