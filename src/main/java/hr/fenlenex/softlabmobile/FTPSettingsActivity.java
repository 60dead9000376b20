/*
 * Screen for editing the FTP connection settings and for two admin maintenance actions. onCreate
 * wires the buttons and fills the fields from a new FTPSettings. Save validates the port, writes
 * through FTPSettings and returns to MainOptionsActivity. Test checks the values currently typed,
 * saved or not, using FtpConnectionTester. Restore and clear both require the ADMIN_PWD setting in
 * a password dialog; clearing then asks for confirmation and, in one transaction, deletes invoices
 * and closings and resets the counters to 1. onActivityResult handles request code 1000, which
 * clearDb starts through AlertActivity.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class FTPSettingsActivity extends Activity {

    /**
     * Lets anonymous listeners reach the activity, since `this` inside them refers to the
     * listener.
     */
    private Activity _activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftpsettings);

        _activity = this;

        // button background colors
        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setBackgroundColor(Color.parseColor("#024EB0"));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only when the port parsed; an invalid port shows an alert and
                // keeps the user on this screen.
                if (saveFTPSettings()) nazad();
            }
        });

        // Declared final so the checkbox listener below can capture it.
        final EditText UserPass = findViewById(R.id.txtPassword);

        Button btnTest = findViewById(R.id.btnTest);
        btnTest.setBackgroundColor(Color.parseColor("#024EB0"));
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testFTPConnection();
            }
        });

        Button btnNazad = findViewById(R.id.btnNazad);
        btnNazad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nazad();
            }
        });

        CheckBox chkPassword = findViewById(R.id.chkShowPassword);
        chkPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked sets only the password variation flag; unchecked combines the text class
                // with the password variation.
                if (isChecked) {
                    UserPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    UserPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                }
            }
        });

        Button btnRestore = findViewById(R.id.btnRestore);
        btnRestore.setBackgroundColor(Color.parseColor("#ab193d"));
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDatabase();
            }
        });

        Button btnClearDb = findViewById(R.id.btnClearDb);
        btnClearDb.setBackgroundColor(Color.parseColor("#ab193d"));
        btnClearDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDatabase();
            }
        });

        // Runs after the listeners are wired. Constructing FTPSettings inside it reads CONFIG to
        // fill the fields.
        loadFTPSettings();
    }

    private void testFTPConnection() {
        TextView FTPServer = findViewById(R.id.txtFTPServer);
        TextView Username = findViewById(R.id.txtFTPUsername);
        TextView Password = findViewById(R.id.txtPassword);
        TextView FTPPort = findViewById(R.id.numPort);
        int port;
        try {
            // For example, "21" gives 21, while "" or "abc" throws NumberFormatException, which
            // shows an alert and starts no test.
            port = Integer.parseInt(FTPPort.getText().toString());
        } catch (NumberFormatException ex) {
            Helpers.showAlert(this, "Neispravan port FTP servera!");
            return;
        }
        // FtpConnectionTester is declared abstract, so an empty anonymous subclass is needed to
        // create an instance.
        FtpConnectionTester conn = new FtpConnectionTester(this, FTPServer.getText().toString(), port, Username.getText().toString(), Password.getText().toString()) {
        };

        // The check runs off the UI thread, and its outcome arrives later as a ConfirmActivity
        // screen, not as a return value here.
        conn.execute();
    }

    private void clearDb() {
        Intent i = new Intent(this, AlertActivity.class);
        i.putExtra("MESSAGE", "Ako kliknete na Yes svi računi i zaključci blagajne će biti obrisani a brojači će biti postavljeni na 1. Jeste li sigurni?");
        // onActivityResult matches request code 1000 and deletes data only on RESULT_OK.
        startActivityForResult(i, 1000);
    }

    private void nazad() {
        Intent i = new Intent(this, MainOptionsActivity.class);
        // Clearing the task means Back from the main options screen does not return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }


    private boolean saveFTPSettings() {
        TextView FTPServer = findViewById(R.id.txtFTPServer);
        TextView Username = findViewById(R.id.txtFTPUsername);
        TextView Password = findViewById(R.id.txtPassword);
        TextView FTPPort = findViewById(R.id.numPort);

        int port;
        try {
            port = Integer.parseInt(FTPPort.getText().toString());
        } catch (NumberFormatException ex) {
            Helpers.showAlert(this, "Neispravan port FTP servera!");
            return false;
        }
        // The constructor reads the stored values first, but saveFTPSettings writes only the
        // values passed to it.
        FTPSettings ftps = new FTPSettings(this);
        ftps.saveFTPSettings(FTPServer.getText().toString(), port,
                Username.getText().toString(), Password.getText().toString());
        // Returns true even if the database write failed. saveFTPSettings reports its own errors
        // through ConfirmActivity and returns nothing the caller could check.
        return true;
    }

    private void loadFTPSettings() {
        FTPSettings ftps = new FTPSettings(this);
        TextView FTPServer = findViewById(R.id.txtFTPServer);
        TextView Username = findViewById(R.id.txtFTPUsername);
        TextView Password = findViewById(R.id.txtPassword);
        TextView FTPPort = findViewById(R.id.numPort);
        FTPServer.setText(ftps.FTPServer);
        Username.setText(ftps.Username);
        Password.setText(ftps.Password);
        // The port is converted to text because the field holds text.
        FTPPort.setText(Integer.toString(ftps.Port));
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {

        // This path runs BEGIN and COMMIT as plain statements and deletes all COUNTERS rows.
        // clearDatabase instead keeps those rows and sets broj to 1.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                SQLiteDatabase db = Helpers.getDatabase(this);
                try {
                    SQLiteStatement stmt = db.compileStatement("BEGIN");
                    stmt.execute();
                    // Invoice items are removed before their headers.
                    stmt = db.compileStatement("DELETE FROM INVOICE_ITEMS");
                    stmt.execute();
                    stmt = db.compileStatement("DELETE FROM INVOICE_HEADERS");
                    stmt.execute();
                    stmt = db.compileStatement("DELETE FROM ZAKLJUCCI");
                    stmt.execute();
                    stmt = db.compileStatement("DELETE FROM COUNTERS");
                    stmt.execute();
                    stmt = db.compileStatement("COMMIT");
                    stmt.execute();

                    Intent i = new Intent(this, ConfirmActivity.class);
                    i.putExtra("MESSAGE", "Baza podataka je obrisana!");
                    this.startActivity(i);
                } catch (Exception ex) {
                    Intent i = new Intent(this, ConfirmActivity.class);
                    i.putExtra("MESSAGE", ex.getMessage());
                    this.startActivity(i);
                }
            }
        }
    }


    //Restore lokalne DB
    private void restoreDatabase() {


        // Password gate in front of RestoreDataActivity, built from the same password_dialog
        // layout that clearDatabase uses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.password_dialog, null);
        builder.setView(dialogView);

        final AlertDialog dlg = builder.create();
        // Only the OK or Cancel button can close the dialog.
        dlg.setCanceledOnTouchOutside(false);

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        Button btnOK = dialogView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txtPassword;
                txtPassword = dialogView.findViewById(R.id.txtPassword);

                String UnetaLozinka = txtPassword.getText().toString();
                String adminPwd = Helpers.getSetting(_activity, "ADMIN_PWD");
                // An empty ADMIN_PWD setting rejects every entry, including an empty one, so
                // restore stays blocked until an admin password is stored.
                if (!adminPwd.isEmpty() && UnetaLozinka.equals(adminPwd)) {
                    Intent intest = new Intent(_activity, RestoreDataActivity.class);
                    startActivity(intest);
                    // Finishing this screen means Back from RestoreDataActivity does not return to
                    // it.
                    finish();
                } else {
                    Helpers.showAlert(_activity, "Kriva lozinka!");
                }
                // The dialog closes on both outcomes, so after a wrong password the user has to
                // press the button again to retry.
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    //Briši bazu

    private void clearDatabase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.password_dialog, null);
        builder.setView(dialogView);

        final AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        Button btnOK = dialogView.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText txtPassword;
                txtPassword = dialogView.findViewById(R.id.txtPassword);
                String UnetaLozinka = txtPassword.getText().toString();
                String adminPwd = Helpers.getSetting(_activity, "ADMIN_PWD");
                if (!adminPwd.isEmpty() && UnetaLozinka.equals(adminPwd)) {
                    // A correct password leads to a second yes/no confirmation before anything is
                    // deleted.
                    new AlertDialog.Builder(_activity)
                            .setTitle("!!! BRISANJE PODATAKA !!!")
                            .setMessage("Svi računi i zaključci blagajne će biti obrisani a brojači postavljeni na 1. Jeste li sigurni?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Da", new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog,
                                                    final int whichButton) {
                                        SQLiteDatabase db = null;
                                        try {
                                            db = Helpers.getDatabase(_activity);
                                            // Work is committed only if setTransactionSuccessful
                                            // is reached. If any statement throws, endTransaction
                                            // in finally rolls all of it back.
                                            db.beginTransaction();
                                            SQLiteStatement stmt = db.compileStatement("DELETE FROM INVOICE_ITEMS");
                                            stmt.execute();
                                            stmt.clearBindings();
                                            stmt = db.compileStatement("DELETE FROM INVOICE_HEADERS");
                                            stmt.execute();
                                            stmt.clearBindings();
                                            stmt = db.compileStatement("DELETE FROM ZAKLJUCCI");
                                            stmt.execute();
                                            stmt.clearBindings();
                                            // Counter rows are kept and restarted at 1 rather than
                                            // deleted.
                                            stmt = db.compileStatement("UPDATE COUNTERS SET broj = 1");
                                            stmt.execute();
                                            stmt.clearBindings();
                                            db.setTransactionSuccessful();
                                            // The success alert is shown just before the finally
                                            // block commits the transaction.
                                            hr.fenlenex.softlabmobile.Helpers.Alert("!!! BRISANJE PODATAKA !!!", "Podaci su obrisani.",android.R.drawable.ic_dialog_info,_activity);
                                        } catch (Exception ex) {
                                            // Rethrows after the finally block has rolled back, so
                                            // the exception leaves the click handler.
                                            throw ex;
                                        } finally {
                                            // db is null only when getDatabase itself threw, in
                                            // which case no transaction was started.
                                            if (db != null) {
                                                db.endTransaction();
                                            }
                                        }
                                }

                            })
                            .setNegativeButton("Ne", null).show();
                } else {
                    hr.fenlenex.softlabmobile.Helpers.showAlert(_activity,"Kriva lozinka!");
                }
                dlg.dismiss();
            }
        });
        dlg.show();

    }

}
