/*
 * Screen that starts a database backup to the FTP server read from FTPSettings. Pressing the
 * backup button creates a DabaseBackupAsync and passes it the progress bar, the button, the info
 * label and the login panel before executing it. If the login panel is visible, the username and
 * password typed there override the stored FTP credentials. Back returns to MainOptionsActivity
 * and closes this screen. Without mobile data, the backup button is disabled and the info label
 * explains why.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BackupDatabaseActivity extends Activity {
    private Activity _activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_database);

        _activity = this;

        RelativeLayout layout = findViewById(R.id.layoutLogin);
        // Panel and label start hidden. The panel's visibility later decides in backupAsync
        // whether typed credentials are used.
        layout.setVisibility(View.INVISIBLE);

        TextView tvInfo = findViewById(R.id.txtInfo);
        tvInfo.setVisibility(View.INVISIBLE);

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        Button btnBackup = findViewById(R.id.btnBackup);
        // Only the backup button gets this colour, set in code rather than in the layout.
        btnBackup.setBackgroundColor(Color.parseColor("#2778E4"));
        btnBackup.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                backupAsync();
            }
        });

        // Checked once, in onCreate only, so turning mobile data on later leaves the button
        // disabled until the screen is created again.
        if (!Helpers.isMobileDataEnabled(this)) {
            tvInfo.setText("Opcija 'Mobilni podaci' je isključena. Pohrana podataka nije moguća.");
            tvInfo.setVisibility(View.VISIBLE);
            btnBackup.setEnabled(false);
        }
    }

    private void back() {
        Intent intent = new Intent(this,MainOptionsActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so pressing back on the options screen does not return
        // here.
        finish();
    }

    private void backupAsync() {
        ProgressBar prBar = findViewById(R.id.progress);

        // Settings are read again on every click instead of once in onCreate, so saved changes
        // take effect without reopening the screen.
        FTPSettings ftpsettings = new FTPSettings(this);

        final String backupFileName = "";
        DabaseBackupAsync backup = new DabaseBackupAsync(ftpsettings.FTPServer, ftpsettings.Port, ftpsettings.Username, ftpsettings.Password, backupFileName);

        RelativeLayout layoutLogin = findViewById(R.id.layoutLogin);
        // Typed credentials replace the ones from FTPSettings only while the login panel is shown;
        // otherwise the stored values passed to the constructor are used.
        if (layoutLogin.getVisibility() == View.VISIBLE) {
            TextView tvUsername = findViewById(R.id.txtUsername);
            TextView tvPassword = findViewById(R.id.txtPassword);
            backup.setUsername(tvUsername.getText().toString());
            backup.setPassword(tvPassword.getText().toString());
        }
        // All views are handed over before execute, so they are set by the time the task starts.
        backup.setActivity(this);
        backup.setProgressBar(prBar);
        backup.setBackupButton((Button)findViewById(R.id.btnBackup));
        backup.setInfoLabel((TextView)findViewById(R.id.txtInfo));
        backup.setLoginPanel((RelativeLayout)findViewById(R.id.layoutLogin));
        // Each click builds and runs a new task object.
        backup.execute();
    }

    private void restoreDatabase() {
        Intent intent = new Intent(this,RestoreDataActivity.class);
        startActivity(intent);
        finish();
    }

    private void clearDatabase()
    {
        new AlertDialog.Builder(this)
                .setTitle("!!! BRISANJE PODATAKA !!!")
                .setMessage("Svi računi i zaključci blagajne će biti obrisani a brojači postavljeni na 1. Jeste li sigurni?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SQLiteDatabase database = null;
                        try {
                            database = Helpers.getDatabase(_activity);
                            database.beginTransaction();

                            SQLiteStatement statement = database.compileStatement("DELETE FROM INVOICE_ITEMS");
                            statement.execute();
                            statement.clearBindings();

                            statement = database.compileStatement("DELETE FROM INVOICE_HEADERS");
                            statement.execute();
                            statement.clearBindings();

                            statement = database.compileStatement("DELETE FROM ZAKLJUCCI");
                            statement.execute();
                            statement.clearBindings();

                            statement = database.compileStatement("UPDATE COUNTERS SET broj = 1");
                            statement.execute();
                            statement.clearBindings();

                            database.setTransactionSuccessful();

                            Helpers.Alert("!!! BRISANJE PODATAKA !!!","Podaci su obrisani.", android.R.drawable.ic_dialog_info, _activity);

                        } catch (Exception ex) {
                            throw ex;
                        } finally {
                            if (database != null)
                                database.endTransaction();
                        }
                    }})
                .setNegativeButton("Ne", null).show();
    }

}
