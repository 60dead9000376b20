/*
 * Edits the newest BUSINESS_PREMISES row. onCreate binds the views and calls loadKlijentData,
 * which fills the form and stores that row's rowid in poslovnicaID. Pressing Save calls
 * saveKlijentData directly, unless a checkbox has been toggled; then an admin password dialog must
 * succeed first. saveKlijentData validates the OIB, the slijednost mark and the certificate OIB.
 * It then inserts a row or updates the loaded one, and returns to MainOptionsActivity. Exceptions
 * from loading or saving open ConfirmActivity with the exception message.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import hr.fenlenex.softlabmobile.Fiskalizacija.Razno;

public class KlijentActivity extends Activity {
    /**
     * Stays 0 when no row was loaded, which makes saveKlijentData insert instead of update.
     */
    private long poslovnicaID = 0;

    TextView txtNaziv;
    TextView txtMjesto;
    TextView txtOIB;
    TextView txtPosta;
    TextView txtAdresa;
    TextView txtSlijednost;
    TextView txtIban;
    TextView lblOIBCert;
    TextView txtNU;

    CheckBox chkUSustavu;
    CheckBox chkFiskalizira;
    /**
     * Kept so the anonymous listeners below can reach the activity, since inside them this is the
     * listener.
     */
    private Activity _thisActivity;
    /**
     * Only ever set to true, by the checkbox listeners, so after the first toggle every save on
     * this screen asks for the password.
     */
    Boolean _authorizationNeeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_klijent);

        this._thisActivity = this;

        lblOIBCert = findViewById(R.id.lblOIBCert);

        txtNaziv = findViewById(R.id.txtNaziv);
        txtAdresa = findViewById(R.id.txtMjesto);
        txtPosta = findViewById(R.id.txtPosta);
        txtMjesto = findViewById(R.id.txtAdresa);
        txtOIB = findViewById(R.id.txtOIB);
        txtIban = findViewById(R.id.txtIBAN);
        txtSlijednost = findViewById(R.id.txtSlijednost);
        txtNU = findViewById(R.id.numNU);

        chkUSustavu = findViewById(R.id.chkUSustavuPDV);
        chkFiskalizira = findViewById(R.id.chkFiskalizira);

        Button btnBack = findViewById(R.id.btnNazad);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                back();
            }
        });

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setBackgroundColor(Color.parseColor("#2778E4"));

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // With no checkbox change, Save skips the dialog and writes at once.
                if (_authorizationNeeded)
                {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(_thisActivity, R.style.Theme_AppCompat_Light);
                    LayoutInflater inflater = _thisActivity.getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.password_dialog, null);
                    alert.setView(dialogView);
                    final AlertDialog dlg = alert.create();

                    dlg.setCanceledOnTouchOutside(false);

                    Button btnCancel = dialogView.findViewById(R.id.btnCancel);

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });

                    final Button btnOK = dialogView.findViewById(R.id.btnOK);

                    btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        EditText password = dialogView.findViewById(R.id.txtPassword);

                        // The typed text is compared with the stored ADMIN_PWD setting. An empty
                        // stored value fails every attempt, so the checkbox change can then never
                        // be saved.
                        String correctPassword = Helpers.getSetting(_thisActivity, "ADMIN_PWD");

                        if (!correctPassword.isEmpty() && password.getText().toString().equals(correctPassword)) {
                            saveKlijentData();
                        } else {
                            Helpers.showAlert(_thisActivity, "Kriva lozinka!");
                        }

                        // Dismissed after both outcomes, so after a wrong password the user must
                        // press Save again to retry.
                        dlg.dismiss();
                        }
                    });

                    dlg.show();

                } else {
                    saveKlijentData();
                }
            }
        });

        // Loading runs before the checkbox listeners are attached, so its setChecked calls do not
        // set _authorizationNeeded; only later user changes do.
        this.loadKlijentData();

        chkUSustavu.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                KlijentActivity.this._authorizationNeeded = true;
            }
        });
        
        chkFiskalizira.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                KlijentActivity.this._authorizationNeeded = true;
            }
        });

    }

    private void loadKlijentData() {
        SQLiteDatabase db = Helpers.getDatabase(this);

        try {
            // ORDER BY rowid DESC LIMIT 1 picks the newest row, and its rowid becomes poslovnicaID
            // so a later save updates that same row.
            Cursor cursor = db.rawQuery("SELECT rowid, * FROM BUSINESS_PREMISES ORDER BY rowid DESC LIMIT 1", null);

            // No row yet: only the OIB is prefilled from the certificate. poslovnicaID stays 0,
            // the other fields keep their layout defaults, and lblOIBCert is not set on this path.
            if (cursor.getCount() == 0) {
                txtOIB.setText(Razno.getOIBFromCertificate());
                cursor.close();
                return;
            }

            cursor.moveToFirst();

            poslovnicaID = cursor.getLong(cursor.getColumnIndex("rowid"));

            txtOIB.setText(cursor.getString(cursor.getColumnIndex("oib_firme")));
            txtNaziv.setText(cursor.getString(cursor.getColumnIndex("naziv_firme")));
            txtAdresa.setText(cursor.getString(cursor.getColumnIndex("adresa_firme")));
            txtPosta.setText(cursor.getString(cursor.getColumnIndex("posta_firme")));
            txtMjesto.setText(cursor.getString(cursor.getColumnIndex("mjesto_firme")));
            txtSlijednost.setText(cursor.getString(cursor.getColumnIndex("oznaka_slijednosti")));
            txtIban.setText(cursor.getString(cursor.getColumnIndex("iban_firme")));

            int usPDV = cursor.getInt(cursor.getColumnIndex("u_sustavu_pdv"));
            int fiskalizira = cursor.getInt(cursor.getColumnIndex("fiskalizira"));

            // The flags are stored as integers. Only 1 checks the box; 0 or any other value leaves
            // it unchecked.
            chkUSustavu.setChecked(usPDV == 1);
            chkFiskalizira.setChecked(fiskalizira == 1);

            txtNU.setText(cursor.getString(cursor.getColumnIndex("oznaka_nu")));

            String OIBCert = Razno.getOIBFromCertificate();

            lblOIBCert.setText(OIBCert);

            // An empty OIB from the certificate is treated as no certificate loaded, and the label
            // shows a warning instead of a blank.
            if (OIBCert.equals("")) {
                lblOIBCert.setText("Certifikat nije učitan!");
            }

            cursor.close();

        } catch (Exception ex) {

            // The activity is not finished here, so it stays beneath ConfirmActivity.
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            startActivity(intent);

        }
    }

    private void saveKlijentData() {
        SQLiteDatabase db = Helpers.getDatabase(this);

        try {

            SQLiteStatement stmt;
            String sql;

            // Each check below shows an alert and returns before any database write.
            if (txtOIB.getText().toString().isEmpty()) {
                Helpers.showAlert(this, "Ne mogu spremiti promjene. OIB obveznika nije upisan. Upišite OIB!");
                return;
            }

            String slijednost = txtSlijednost.getText().toString();

            // matches tests the whole string, so only exactly "N" or "P" passes; "n", "NP" or an
            // empty value is rejected.
            if (!slijednost.matches("N") && !slijednost.matches("P")) {
                Helpers.showAlert(this, "Ne mogu spremiti promjene. Oznaka slijednosti može biti samo N (naplatni uređaj) ili P (poslovna jedinica)!");
                return;
            }

            String oib = Razno.getOIBFromCertificate();

            // With no certificate loaded the OIB comparison is skipped, so a typed OIB is accepted
            // as is.
            if (!oib.isEmpty())
            {
                // The typed OIB is the pattern here. For plain digits this is a whole-string
                // equality test against the certificate OIB.
                if (!oib.matches(txtOIB.getText().toString())) {
                    Helpers.showAlert(this, "Ne mogu spremiti promjene. OIB digitalnog certifikata za fiskalizaciju ne odgovara upisanom OIB-u obveznika!");
                    return;
                }
            }

            // poslovnicaID is not updated after the insert, but the activity finishes on success,
            // so a second insert from the same screen does not happen through this path.
            if (poslovnicaID == 0)
            {
                sql = "" +
                      "INSERT INTO BUSINESS_PREMISES (naziv_firme, adresa_firme, oib_firme, posta_firme, mjesto_firme, oznaka_slijednosti, u_sustavu_pdv, oznaka_nu, iban_firme, fiskalizira ) ";

                sql += " VALUES ";

                sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                stmt = db.compileStatement(sql);

                stmt.bindString(1, txtNaziv.getText().toString());
                stmt.bindString(2, txtAdresa.getText().toString());
                stmt.bindString(3, txtOIB.getText().toString());
                stmt.bindString(4, txtPosta.getText().toString());
                stmt.bindString(5, txtMjesto.getText().toString());
                stmt.bindString(6, txtSlijednost.getText().toString());
                // Checkboxes are stored as 1 or 0, matching the == 1 test in loadKlijentData.
                stmt.bindLong(7, chkUSustavu.isChecked() ? 1 : 0);
                // An empty or non-numeric NU field makes parseLong throw. The catch below then
                // reports it and nothing is written.
                stmt.bindLong(8, Long.parseLong(txtNU.getText().toString()));
                stmt.bindString(9, txtIban.getText().toString());
                stmt.bindLong(10, chkFiskalizira.isChecked() ? 1 : 0);

                stmt.execute();

            } else {

                sql = "" +
                      "UPDATE BUSINESS_PREMISES " +
                      "SET " +
                      "naziv_firme = ?, adresa_firme = ?, oib_firme = ?, posta_firme = ?, mjesto_firme = ?, oznaka_slijednosti = ?, u_sustavu_pdv = ?, oznaka_nu = ?, iban_firme=?, fiskalizira=? ";

                sql += " WHERE rowid = ? ";

                stmt = db.compileStatement(sql);

                stmt.bindString(1, txtNaziv.getText().toString());
                stmt.bindString(2, txtAdresa.getText().toString());
                stmt.bindString(3, txtOIB.getText().toString());
                stmt.bindString(4, txtPosta.getText().toString());
                stmt.bindString(5, txtMjesto.getText().toString());
                stmt.bindString(6, txtSlijednost.getText().toString());
                stmt.bindLong(7, chkUSustavu.isChecked() ? 1 : 0);
                stmt.bindLong(8, Long.parseLong(txtNU.getText().toString()));
                stmt.bindString(9, txtIban.getText().toString());
                stmt.bindLong(10, chkFiskalizira.isChecked() ? 1 : 0);

                // Parameter 11 is the WHERE rowid, after the ten SET values in the same order as
                // the insert.
                stmt.bindLong(11, poslovnicaID);

                stmt.execute();
            }

            // Leaves only after a successful write; on failure the catch keeps this screen open
            // under ConfirmActivity.
            Intent intent = new Intent(KlijentActivity.this, MainOptionsActivity.class);
            startActivity(intent);

            finish();

        } catch (Exception ex) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            startActivity(intent);
        }
    }

    /**
     * Discards unsaved edits and goes to the same screen a successful save leads to.
     */
    private void back() {
        Intent intent = new Intent(this, MainOptionsActivity.class);
        startActivity(intent);
        finish();
    }
}
