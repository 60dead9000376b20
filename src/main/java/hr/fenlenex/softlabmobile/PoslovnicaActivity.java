/*
 * Edits the business-premises record. On creation it fills the form from the newest
 * BUSINESS_PREMISES row, or, if the table is empty, from the certificate OIB and the label "01".
 * Every save appends a new row instead of updating the old one. Save can open a confirmation
 * screen for result (1000 to close, 1002 to reopen), and onActivityResult turns an OK into a
 * saveData call that sends at once. saveData checks the form, builds a PoslovniProstorType,
 * inserts the row with its XML and may pass the object to sendPoslovnicaDataToCIS, whose async
 * callback stamps the send date on the newest row. The fields trenutniStatus, fiskalizira and
 * mobilniPodaciUkljuceni, set while the screen is created, choose among these branches.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import hr.fenlenex.softlabmobile.Fiskalizacija.PoslovniProstorType;
import hr.fenlenex.softlabmobile.Fiskalizacija.PoslovnicaSenderAsync;
import hr.fenlenex.softlabmobile.Fiskalizacija.Razno;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class PoslovnicaActivity extends Activity {

    /**
     * Rowid of the newest row. It is set on load and set again after a successful send, where it
     * picks the row whose send date is written.
     */
    private long poslovnicaID = 0;
    /**
     * Copied from the newest row and written back into each new row, so the flag carries forward.
     * It stays 0 when the table is empty, which blocks sending and the extra save messages.
     */
    private Integer fiskalizira = 0;
    /**
     * Read once in onCreate and never refreshed here, so switching mobile data on later has no
     * effect until the screen is created again.
     */
    private Boolean mobilniPodaciUkljuceni = false;
    /**
     * "Z" only when the newest row carries the closing mark, otherwise empty. It decides whether
     * Save asks to reopen and whether saveData clears invoice data.
     */
    private String trenutniStatus = "";

    TextView txtOib;
    TextView txtPJ;
    TextView txtUlica;
    TextView txtKbr;
    TextView txtKbrDod;
    TextView txtPosta;
    TextView txtMjesto;
    TextView txtOpcina;
    TextView txtTip;
    TextView txtRv;
    TextView txtNazivPJ;
    TextView dtmDatum;
    CheckBox chkZatvoreno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poslovnica);

        // Reset before loading, so an empty table leaves the premises treated as open.
        trenutniStatus = "";

        txtOib = findViewById(R.id.txtOib);

        // The OIB is never typed by the user; it comes only from the stored row or the
        // certificate.
        txtOib.setEnabled(false);

        txtPJ = findViewById(R.id.txtOznaka);
        dtmDatum = findViewById(R.id.dtmDatum);
        txtUlica = findViewById(R.id.txtUlica);
        txtKbr = findViewById(R.id.txtKbr);
        txtKbrDod = findViewById(R.id.txtKbrDodatno);
        txtPosta = findViewById(R.id.txtPosta);
        txtMjesto = findViewById(R.id.txtAdresa);
        txtOpcina = findViewById(R.id.txtOpcina);
        txtTip = findViewById(R.id.txtTip);
        txtRv = findViewById(R.id.txtRadnoVrijeme);
        txtNazivPJ = findViewById(R.id.txtNazivPJ);
        chkZatvoreno = findViewById(R.id.chkZatvoreno);

        // Must run after every view above is found, because it writes into all of them.
        loadZadnjiPodaci();

        Button btnB = findViewById(R.id.btnBack);
        btnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        Button btnS = findViewById(R.id.btnSpremi);
        btnS.setBackgroundColor(Color.parseColor("#2778E4"));
        btnS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox chkZ = findViewById(R.id.chkZatvoreno);
                // A checked box asks to close (request 1000). Unchecked with stored status "Z"
                // asks to reopen (request 1002). Otherwise the data is saved without being sent,
                // for example an ordinary address change on an open premises.
                if (chkZ.isChecked()) {
                    zatvaranjePoslovnicePitanje();
                } else {
                    if (trenutniStatus.equals("Z")) {
                        otvaranjePoslovnicePitanje();
                    } else {
                        saveData("",false);
                    }
                }
            }
        });

        Button btnC = findViewById(R.id.btnSendToCIS);
        btnC.setBackgroundColor(Color.parseColor("#41B554"));
        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always saves with no closing mark, whatever the checkbox shows. On a premises
                // stored as closed, this therefore takes the reopening path in saveData and clears
                // invoice data.
                saveData("",true);
            }
        });

        // Only year, month and day of the cutoff are set, so it keeps the current time of day, and
        // the comparison is made on the full instant.
        Calendar cal = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, 2017);
        date.set(Calendar.MONTH, Calendar.AUGUST);
        date.set(Calendar.DATE, 1);

        Boolean sendCIS = Helpers.isKlijentFiskalizacijaUkljucena(this);

        // INVISIBLE hides the send button but keeps its space in the layout. It is hidden when
        // fiscalization is off for the client or the current time is past the cutoff.
        if (!sendCIS || cal.after(date))
            btnC.setVisibility(View.INVISIBLE);

        mobilniPodaciUkljuceni = Helpers.isMobileDataEnabled(this);
        // Only the Save button is disabled here; the send button keeps its state, and a notice
        // screen opens over this one.
        if (!mobilniPodaciUkljuceni) {
            btnS.setEnabled(false);
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", "Opcija 'Mobilni podaci' je isključena. Prijava / odjava poslovne jedinice na sustav porezne uprave neće biti moguća!");
            startActivity(intent);
        }


    }

    /**
     * An OK answer leads to saveData("", true). Because trenutniStatus is "Z", that call deletes
     * invoice items, headers and closings and resets the counters.
     */
    private void otvaranjePoslovnicePitanje() {

        Intent intent = new Intent(this, AlertActivity.class);
        intent.putExtra("MESSAGE", "Želite li ponovo prijaviti otvaranje poslovne jedinice na sustava porezne uprave. Molim ako niste, prvo napravite pohranu podataka, jer će podaci o računima i zaključcima blagajne biti izbrisani. Želite li nastaviti?");

        startActivityForResult(intent, 1002);
    }

    /**
     * An OK answer leads to saveData("Z", true), which stores the closing mark and tries to send
     * at once.
     */
    private void zatvaranjePoslovnicePitanje() {

        Intent intent = new Intent(this, AlertActivity.class);
        intent.putExtra("MESSAGE", "Želite li prijaviti zatvaranje poslovne jedinice na sustava porezne uprave!");

        startActivityForResult(intent, 1000);
    }

    /**
     * oznakaZatvaranja is either "" or "Z". fiskalizirajOdmah asks for an immediate send, which
     * happens only before the cutoff and when fiskalizira is 1. The Save button stays disabled
     * while this runs; each failed check turns it back on before returning, and the finally block
     * turns it on as well.
     */
    private void saveData(String oznakaZatvaranja,Boolean fiskalizirajOdmah) {

        // poveži se na bazu
        SQLiteDatabase db = Helpers.getDatabase(this);
        // Marks that a transaction was begun, so endTransaction runs only then. The insert below
        // runs outside any transaction.
        boolean transactionStartedFlag = false;

        try {
            Button btnS = findViewById(R.id.btnSpremi);
            btnS.setEnabled(false);

            // The checks run in order and only the first failure is shown. Nothing is written to
            // the database before they all pass.
            if (txtOib.getText().toString().isEmpty()) {
                Helpers.showAlert(this, "Ne mogu spremiti promjene. OIB obveznika nije upisan. Upišite OIB!");
                btnS.setEnabled(true);
                return;
            }

            if (txtPJ.getText().toString().isEmpty()) {
                Helpers.showAlert(this, "Ne mogu spremiti promjene. Oznaka poslovne jedinice nije upisana. Upišite oznaku poslovne jedinice!");
                btnS.setEnabled(true);
                return;
            }

            if (txtRv.getText().toString().isEmpty()) {
                Helpers.showAlert(this, "Ne mogu spremiti promjene. Radno vrijeme nije upisano. Upišite radno vrijeme poslovne jedinice!");
                btnS.setEnabled(true);
                return;
            }

            // Either field is enough. For example, a filled tip with an empty street passes.
            if (txtUlica.getText().toString().isEmpty() && txtTip.getText().toString().isEmpty()) {
                Helpers.showAlert(this, "Ne mogu spremiti promjene. Adresa ili tip poslovne jedinice mora biti upisan!");
                btnS.setEnabled(true);
                return;
            }

            if (!Helpers.IsDateValid(dtmDatum.getText().toString())) {
                Helpers.showAlert(this, "Ne mogu spremiti promjene. Neispravno upisan datum valjanosti podataka!");
                btnS.setEnabled(true);
                return;
            }

            PoslovniProstorType noviProstor = new PoslovniProstorType();
            // A non-empty tip wins: the object gets the single-string address and the street
            // fields are left out of it, although they are still stored in the row.
            if (!txtTip.getText().toString().isEmpty())
                noviProstor.setAdresa(txtTip.getText().toString());
            else
                noviProstor.setAdresa(
                        txtUlica.getText().toString(),
                        txtKbr.getText().toString(),
                        txtKbrDod.getText().toString(),
                        txtPosta.getText().toString(),
                        txtMjesto.getText().toString(),
                        txtOpcina.getText().toString()
                );

            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            // A text that fails to parse throws, which lands in the outer catch and shows the
            // exception message.
            Date datumValjaAdrese = format.parse(dtmDatum.getText().toString());

            noviProstor.setDatumPocetkaPrimjene(datumValjaAdrese);
            noviProstor.setDatumSlanja(new Date());
            noviProstor.setOib(txtOib.getText().toString());
            // A new random identifier is made on every save, so repeated saves never share one.
            noviProstor.setIdentifikator(UUID.randomUUID().toString());
            noviProstor.setOznakaPoslovnogProstora(txtPJ.getText().toString());
            noviProstor.setRadnoVrijeme(txtRv.getText().toString());

            // matches needs the whole string to be "Z", so "" leaves the closing mark unset on the
            // object.
            if (oznakaZatvaranja.matches("Z"))
                noviProstor.setOznakaZatvaranja('Z');

            noviProstor.setSpecNamjena("00000000000");

            Cursor cCursor = Helpers.getKlijentPodaci(db);

            String naziv = cCursor.getString(cCursor.getColumnIndex("naziv_firme")).toString();
            cCursor.getString(cCursor.getColumnIndex("oib_firme")).toString();
            String iban = cCursor.getString(cCursor.getColumnIndex("iban_firme")).toString();
            String adresa = cCursor.getString(cCursor.getColumnIndex("adresa_firme")).toString();
            String posta = cCursor.getString(cCursor.getColumnIndex("posta_firme")).toString();
            String mjesto = cCursor.getString(cCursor.getColumnIndex("mjesto_firme")).toString();
            String oznakaSlijednosti = cCursor.getString(cCursor.getColumnIndex("oznaka_slijednosti"));
            int oznakaNu = cCursor.getInt(cCursor.getColumnIndex("oznaka_nu"));
            int uSustavuPdv = cCursor.getInt(cCursor.getColumnIndex("u_sustavu_pdv"));
            cCursor.close();

            // Appends a row rather than updating one. Loading and the send callback both take the
            // highest rowid, so the latest save is always the current record. The 23 placeholders
            // are bound in column order below.
            String sql = "";
            sql += "INSERT INTO BUSINESS_PREMISES (";
            sql += "oib_firme, oznaka_pp, tip_poslovnice, adresa_poslovnice, posta_poslovnice, mjesto_poslovnice, opcina_poslovnice, ";
            sql += "kbr, kbr_dodatno, radno_vrijeme, oznaka_zatvaranja, podaci_vrijede_od, ";
            sql += " naziv_firme, adresa_firme, posta_firme, mjesto_firme, oznaka_slijednosti, u_sustavu_pdv, oznaka_nu, iban_firme, fina_request, fiskalizira, naziv_poslovnice ";
            sql += ")";
            sql += " VALUES (?, ?,? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";

            SQLiteStatement st = db.compileStatement(sql);
            st.bindString(1, txtOib.getText().toString());
            st.bindString(2, txtPJ.getText().toString());
            st.bindString(3, txtTip.getText().toString());
            st.bindString(4, txtUlica.getText().toString());
            st.bindString(5, txtPosta.getText().toString());
            st.bindString(6, txtMjesto.getText().toString());
            st.bindString(7, txtOpcina.getText().toString());
            st.bindString(8, txtKbr.getText().toString());
            st.bindString(9, txtKbrDod.getText().toString());
            st.bindString(10, txtRv.getText().toString());
            st.bindString(11, oznakaZatvaranja);
            st.bindString(12, dtmDatum.getText().toString());
            st.bindString(13, naziv);
            st.bindString(14, adresa);
            st.bindString(15, posta);
            st.bindString(16, mjesto);
            st.bindString(17, oznakaSlijednosti);
            st.bindLong(18, uSustavuPdv);
            st.bindLong(19, oznakaNu);
            st.bindString(20, iban);
            // The XML form of the object is kept in the row next to the plain columns.
            st.bindString(21, noviProstor.setXml());
            st.bindLong(22, fiskalizira.intValue());
            st.bindString(23, txtNazivPJ.getText().toString());

            st.execute();

            // Runs only when reopening: the stored status is "Z" and this save carries no mark.
            // The transaction keeps the three deletes and the counter reset together. The insert
            // above is already committed, so a failure here keeps the new row and leaves the old
            // invoice data in place.
            if (trenutniStatus.equals("Z")) {
                if (oznakaZatvaranja.equals("")) {
                    // brišemo DOK i ZAKLJUČKE
                    db.beginTransactionNonExclusive();
                    transactionStartedFlag = true;
                    SQLiteStatement st2 = db.compileStatement("DELETE FROM INVOICE_ITEMS");
                    st2.execute();
                    st2 = db.compileStatement("DELETE FROM INVOICE_HEADERS");
                    st2.execute();
                    st2 = db.compileStatement("DELETE FROM ZAKLJUCCI");
                    st2.execute();
                    st2 = db.compileStatement("UPDATE COUNTERS SET broj=1");
                    st2.execute();
                    // Only marks success. The commit happens in the finally block, after the
                    // messages and the send below have been started.
                    db.setTransactionSuccessful();
                }
            }

            try {

                Calendar cal = Calendar.getInstance();
                Calendar date = Calendar.getInstance();
                date.set(Calendar.YEAR, 2017);
                date.set(Calendar.MONTH, Calendar.AUGUST);
                date.set(Calendar.DATE, 1);

                String alertMsg = "Podaci o poslovnoj jedinici su spremljeni.";

                // Before the cutoff with a send requested: fiskalizira is 1 here, so a false
                // result can only mean mobile data is off. On true this returns without the saved
                // message, because the send path shows its own. After the cutoff only the plain
                // saved message appears.
                if (cal.before(date)) {
                    if (fiskalizirajOdmah && fiskalizira.intValue() == 1) {
                        if (!sendPoslovnicaDataToCIS(noviProstor)) {
                            alertMsg = "Podaci o poslovnoj jedinici su spremljeni ali promjene nisu poslane na sustav porezne uprave jer je opcija 'Mobilni podaci' na Vašem uređaju isključena. Molim pokušajte ponovo kasnije.";
                            Intent intent = new Intent(this, ConfirmActivity.class);
                            intent.putExtra("MESSAGE", alertMsg);

                            startActivityForResult(intent, 1001);
                        }
                        return;
                    }
                    // Saved without sending while fiscalization is on; the message points the user
                    // to the send button.
                    if (fiskalizira.intValue() == 1 && !fiskalizirajOdmah) {
                        alertMsg = "Podaci o poslovnoj jedinici su spremljeni, ali promjene nisu poslane na sustav porezne uprave. Ako želite poslati podatke na sustav porezne uprave molim kliknite na 'Pošalji na CIS'.";
                    }
                }

                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra("MESSAGE", alertMsg);

                // Request 1001, so an OK on the message opens the main options screen.
                startActivityForResult(intent, 1001);
            } catch (final Exception ex) {
                // No request code is used here, so the screen stays open after the error message.
                Intent intent = new Intent(this, ConfirmActivity.class);
                intent.putExtra("MESSAGE", ex.getMessage());
                startActivity(intent);
            }
        }
        catch (Exception ex) {
            Intent intent = new Intent(this,ConfirmActivity.class);
            intent.putExtra("MESSAGE",ex.getMessage());
            startActivity(intent);
        }
        finally {
            // Commits or rolls back a begun transaction, depending on whether it was marked
            // successful. Re-enables Save on every path, including the early returns.
            if (db != null)
                if (transactionStartedFlag) db.endTransaction();
            Button btnS = findViewById(R.id.btnSpremi);
            btnS.setEnabled(true);
        }
    }

    /**
     * Finishes this screen after starting the main options, so going back does not return here.
     */
    private void back() {
        Intent intent = new Intent(this, MainOptionsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reads only the newest row by rowid. When the table is empty, fiskalizira stays 0 and the
     * status stays open. Any exception opens a message screen instead of closing the activity.
     */
    private void loadZadnjiPodaci() {

        SQLiteDatabase db = Helpers.getDatabase(this);

        try {
            Cursor cCursor = db.rawQuery("SELECT rowid, * FROM BUSINESS_PREMISES ORDER BY rowid DESC LIMIT 1", null);
            if (cCursor.getCount() == 0) {
                txtOib.setText(Razno.getOIBFromCertificate());
                txtPJ.setText("01");
                cCursor.close();
                return;
            }

            cCursor.moveToFirst();
            poslovnicaID = cCursor.getLong(cCursor.getColumnIndex("rowid"));
            fiskalizira = cCursor.getInt(cCursor.getColumnIndex("fiskalizira"));
            txtOib.setText(cCursor.getString(cCursor.getColumnIndex("oib_firme")));
            txtPJ.setText(cCursor.getString(cCursor.getColumnIndex("oznaka_pp")));
            dtmDatum.setText(cCursor.getString(cCursor.getColumnIndex("podaci_vrijede_od")));

            txtUlica.setText(cCursor.getString(cCursor.getColumnIndex("adresa_poslovnice")));
            txtKbr.setText(cCursor.getString(cCursor.getColumnIndex("kbr")));
            txtKbrDod.setText(cCursor.getString(cCursor.getColumnIndex("kbr_dodatno")));
            txtPosta.setText(cCursor.getString(cCursor.getColumnIndex("posta_poslovnice")));
            txtMjesto.setText(cCursor.getString(cCursor.getColumnIndex("mjesto_poslovnice")));
            txtOpcina.setText(cCursor.getString(cCursor.getColumnIndex("opcina_poslovnice")));
            txtTip.setText(cCursor.getString(cCursor.getColumnIndex("tip_poslovnice")));
            txtRv.setText(cCursor.getString(cCursor.getColumnIndex("radno_vrijeme")));
            txtNazivPJ.setText(cCursor.getString(cCursor.getColumnIndex("naziv_poslovnice")));

            // Only a mark equal to "Z" counts as closed; null or any other value means open.
            String oz = cCursor.getString(cCursor.getColumnIndex("oznaka_zatvaranja"));
            if (oz != null && oz.matches("Z")) {
                chkZatvoreno.setChecked(true);
                trenutniStatus = "Z";
            } else {
                chkZatvoreno.setChecked(false);
                trenutniStatus = "";
            }

            cCursor.close();

        } catch (Exception ex) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());

            startActivity(intent);
        }
    }

    /**
     * Requests 1000 and 1002 come from the close and reopen questions; 1001 comes from the message
     * screens opened after saving. Unlike back(), opening the main options here does not finish
     * this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1000 && resultCode == RESULT_OK) {
            saveData("Z",true);
        }

        if (requestCode == 1002 && resultCode == RESULT_OK) {
            saveData("",true);
        }

        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, MainOptionsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Returns true after the cutoff, where it only shows a notice and sends nothing, and when the
     * async send has been started. It returns false only if mobile data is off or fiskalizira is
     * not 1. True does not mean the send succeeded; the callback reports that.
     */
    private Boolean sendPoslovnicaDataToCIS(PoslovniProstorType poslovniProstor) {
        Calendar cal = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, 2017);
        date.set(Calendar.MONTH, Calendar.AUGUST);
        date.set(Calendar.DATE, 1);

        if (cal.after(date)) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", "Po Zakonu o fiskalizaciji koji je stupio na snagu 1.7.2017. godine podaci o poslovnoj jedinici šalju se na poreznu upravu putem sustava ePorezna a ne više putem fiskalne blagajne. Molim prijavite promjene na podacima o vašoj poslovnici putem sustava ePorezna!");

            startActivity(intent);

            return true;
        }

        if (mobilniPodaciUkljuceni && fiskalizira.intValue() == 1) {

            // Touching outside cannot dismiss the spinner, so it stays up until the callback
            // dismisses it.
            final ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage("Šaljem podatke na CIS...");
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();

            final Activity activity = this;

            PoslovnicaSenderAsync sender = new PoslovnicaSenderAsync(this, poslovniProstor) {
                @Override
                protected void onPostExecute(Integer integer) {
                    // Dismissed on both the error and success paths before any result screen opens.
                    dlg.dismiss();

                    // On error the message screen opens and the send date is not written.
                    Exception ex = this.getException();
                    if (ex != null) {
                        Intent intent = new Intent(activity, ConfirmActivity.class);
                        intent.putExtra("MESSAGE", ex.getMessage());
                        startActivity(intent);
                        return;
                    }

                    // upiši datum slanja na CIS za zadnju poslovnicu
                    SQLiteDatabase db = Helpers.getDatabase(activity);
                    // dohvati rowid zadnje poslovnice
                    Cursor cCursor = db.rawQuery("SELECT rowid, * FROM BUSINESS_PREMISES ORDER BY rowid DESC LIMIT 1", null);

                    // Reads the rowid again instead of using the loaded one, because saveData has
                    // inserted a new row since loading. For example, loaded rowid 4, the save
                    // inserts 5, and the date goes to row 5.
                    cCursor.moveToFirst();
                    poslovnicaID = cCursor.getLong(cCursor.getColumnIndex("rowid"));
                    cCursor.close();

                    SQLiteStatement st = db.compileStatement("UPDATE BUSINESS_PREMISES SET datum_slanja_cis = ? WHERE rowid = ?");
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                    // Stored as dd.MM.yyyy text, the same pattern used to parse podaci_vrijede_od.
                    st.bindString(1, format.format(new Date()));
                    st.bindLong(2, poslovnicaID);
                    st.execute();

                    Intent intent = new Intent(activity, ConfirmActivity.class);
                    // The message is chosen by the closing mark on the object that was sent, not
                    // by the checkbox.
                    if (this.getPoslovniProstor().getOznakaZatvaranja() == 'Z')
                        intent.putExtra("MESSAGE", "Podaci o odjavi poslovnog prostora su uspješno prijavljeni na sustav porezne uprave");
                     else
                        intent.putExtra("MESSAGE", "Podaci o prijavi poslovnog prostoru su uspješno prijavljeni na sustav porezne uprave!");

                    // Request 1001, so an OK on this message opens the main options screen.
                    startActivityForResult(intent, 1001);
                }
            };
            sender.execute();

            return true;
        }

        // Reached only when mobile data is off or fiscalization is off for this premises.
        return false;
    }

}
