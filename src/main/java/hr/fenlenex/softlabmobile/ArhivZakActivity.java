/*
 * Lists cash-register closings (ZAKLJUCCI) within a typed date range, prints one closing or a
 * recap of the range, and creates new closings. Loading fills the list and preselects the newest
 * closing's rowid in zakljucakID; row clicks replace it, and printZakljucak prints it. Closing
 * runs in two steps. initZakljucakBlagajne lists the days that still have invoices without a
 * closing and asks for confirmation under request code 1111. onActivityResult then calls
 * zakljuciKasu, which in one transaction creates a closing per day, links that day's invoices,
 * fills in its totals and advances the yearly counter.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ArhivZakActivity extends Activity {

    private ListView arhivList;
    /**
     * The value 0 means nothing is chosen, and printZakljucak refuses to print then. It is set by
     * loadArhivZakljucaka and by row clicks.
     */
    private long zakljucakID = 0;
    /**
     * Shared by both print methods and the closing. Each shows it before its work and hides it in
     * a finally block.
     */
    private ProgressDialog progressDlg;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a positive answer from the confirmation screen started by initZakljucakBlagajne
        // runs the closing. Cancelling, or any other request code, does nothing.
        if (requestCode == 1111 && resultCode == RESULT_OK) {
            zakljuciKasu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arhiv_zak);

        progressDlg = new ProgressDialog(this);

        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        EditText startDate = findViewById(R.id.dateFrom);
        EditText endDate = findViewById(R.id.dateTo);

        // Both range fields start at today in dd.MM.yyyy, the same format that loadArhivZakljucaka
        // validates and parses.
        String today = sdf.format(new Date());
        startDate.setText(today);
        endDate.setText(today);

        arhivList = findViewById(R.id.listZak);
        arhivList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // The adapter handles the highlight, while the id is read here from the cursor at
                // the same position, so both refer to the clicked row.
                ArhivZakAdapter adapter = (ArhivZakAdapter) arg0.getAdapter();
                adapter.setSelectedIndex(position);

                // getItemAtPosition returns the adapter's cursor moved to that position, so its
                // rowid column belongs to the clicked closing.
                SQLiteCursor selectedRow = (SQLiteCursor) arhivList.getItemAtPosition(position);
                zakljucakID = selectedRow.getLong(selectedRow.getColumnIndex("rowid"));
            }

        });

        // back
        Button btnBack = findViewById(R.id.btnNazad);
        btnBack.setBackgroundColor(Color.parseColor("#41B554"));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back(view);
            }
        });

        Button btnPrintRekap = findViewById(R.id.btnIspisRekap);
        btnPrintRekap.setBackgroundColor(Color.parseColor("#4AABE2"));

        btnPrintRekap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printRekapitulacija(view);
            }
        });

        Button btnZakljuci = findViewById(R.id.btnZakljuci);
        btnZakljuci.setBackgroundColor(Color.parseColor("#2679E3"));

        btnZakljuci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initZakljucakBlagajne();
            }
        });

        Button btnPrintRn = findViewById(R.id.btnPrintZak);
        btnPrintRn.setBackgroundColor(Color.parseColor("#4AABE2"));

        btnPrintRn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printZakljucak(view);
            }
        });

        // refresh
        Button btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setBackgroundColor(Color.parseColor("#0A49B0"));

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadArhivZakljucaka();
            }
        });

        btnRefresh.requestFocus();

        // Fills the list once at startup. The refresh button repeats this with the dates currently
        // typed.
        loadArhivZakljucaka();
    }

    private void loadArhivZakljucaka() {
        SQLiteDatabase db = Helpers.getDatabase(ArhivZakActivity.this);
        try {
            EditText dateStart = findViewById(R.id.dateFrom);
            EditText dateEnd = findViewById(R.id.dateTo);

            // An invalid start or end date stops before any query and leaves the current list
            // unchanged.
            if (!Helpers.IsDateValid(dateStart.getText().toString())) {
                Helpers.showAlert(this, "Neispravno upisan početni datum !");
                return;
            }

            if (!Helpers.IsDateValid(dateEnd.getText().toString())) {
                Helpers.showAlert(this, "Neispravno upisan završni datum !");
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            // The start bound is 00:00:00 of the first day and the end bound is 23:59:59 of the
            // last day, so both whole days are included.
            Date start = sdf.parse(dateStart.getText().toString() + " 00:00:00");
            Date end = sdf.parse(dateEnd.getText().toString() + " 23:59:59");

            // Stored datum values are year-first text, so the bounds are reformatted to yyyy-MM-dd
            // HH:mm:ss. In that form, SQLite text comparison orders values by time, which a
            // day-first string would not.
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // rowid is aliased as _id because CursorAdapter needs that column. Results run from
            // the highest closing number down.
            String query = "SELECT rowid, rowid as _id, datum, broj, iznos, pdv, pp, osn, br_rn_min, br_rn_max FROM ZAKLJUCCI WHERE datum>=? AND datum<=? ORDER BY broj DESC";

            Cursor data = db.rawQuery(query, new String[]{sdf.format(start), sdf.format(end)});

            // The first row is the newest closing, so it becomes the default print target. With no
            // rows, the previous zakljucakID is kept.
            if (data.getCount() > 0) {
                data.moveToPosition(0);
                zakljucakID = data.getLong(data.getColumnIndex("rowid"));

            }

            // The cursor is handed to the adapter and stays open while the list shows it.
            ArhivZakAdapter adapter = new ArhivZakAdapter(this, R.layout.arhiv_zak_row, data, 0);
            arhivList.setAdapter(adapter);
        } catch (Exception ex) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            startActivity(intent);
        }
    }

    private void initZakljucakBlagajne() {
        SQLiteDatabase db = Helpers.getDatabase(ArhivZakActivity.this);
        try {
            // Returns each distinct calendar day that has at least one invoice not yet assigned to
            // a closing, as dd.MM.yyyy text.
            String query = "SELECT DISTINCT strftime('%d.%m.%Y',datum) as datum " +
                    "FROM INVOICE_HEADERS WHERE zakljucak_id IS NULL";

            Cursor data = db.rawQuery(query, null);
            // When nothing is unclosed, the user is told so and no confirmation is asked.
            if (data.getCount() == 0) {
                data.close();
                Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
                intent.putExtra("MESSAGE", "Zaključak blagajne nije potreban. U ovom trenutku nema nezaključenog prometa!");
                startActivity(intent);
                return;
            }

            String dates = "";

            // Builds a comma-separated list; for example, two open days give "d1,d2," before the
            // trailing comma is cut below.
            while (data.moveToNext()) {
                String datum = data.getString(data.getColumnIndex("datum"));
                dates += datum + ",";
            }
            data.close();

            if (dates.endsWith(","))
                dates = dates.substring(0, dates.length() - 1);

            Intent intent = new Intent(ArhivZakActivity.this, AlertActivity.class);
            intent.putExtra("MESSAGE", String.format("Želite li zaključiti blagajnu za datume: %s?", dates));
            // The answer comes back to onActivityResult, which matches this request code.
            startActivityForResult(intent, 1111);
        } catch (Exception ex) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            startActivity(intent);
        }

    }

    /**
     * Prints the recap of closings for the typed date range. It first checks that a printer is
     * available and, for a Bluetooth printer, that the adapter is enabled. Either failure shows a
     * message and prints nothing.
     */
    final void printRekapitulacija(View view) {
        if (!Globals.getPrintManager(this).IsPrinterAvailable()) {
            Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", "Niti jedan pisač nije dostupan. Ispis računa nije moguć!");
            startActivity(intent);
            return;
        }

        if (Globals.getPrintManager(this).getPrinterType() == PrinterManager.PrinterType.Bluetooth) {
            if (!Helpers.isBlueToothEnabled(ArhivZakActivity.this)) {
                Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
                intent.putExtra("MESSAGE", "Ispis nije moguć, bluetooth adapter nije uključen!");
                startActivity(intent);
                return;
            }
        }

        try {
            progressDlg.setMessage("Ispis zaključka blagajne je u toku ...");
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setCanceledOnTouchOutside(false);
            progressDlg.show();

            EditText dateStart = findViewById(R.id.dateFrom);
            EditText dateEnd = findViewById(R.id.dateTo);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            // The date fields are not validated here. An unparseable date throws and is reported
            // by the catch block, and the finally block still hides the dialog.
            Date start = sdf.parse(dateStart.getText().toString() + " 00:00:00");
            Date end = sdf.parse(dateEnd.getText().toString() + " 23:59:59");

            // Runs on the calling thread while the spinner is shown, so the dialog is hidden only
            // after printing returns or throws.
            Globals.getPrintManager(this).printRekapitulacijaZakljucaka(start, end);
        } catch (Exception ex) {
            Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            startActivity(intent);
        } finally {
            progressDlg.hide();
        }
    }

    /**
     * Prints the single closing held in zakljucakID, after the same printer checks as
     * printRekapitulacija.
     */
    final void printZakljucak(View view) {
        if (!Globals.getPrintManager(this).IsPrinterAvailable()) {
            Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", "Niti jedan pisač nije dostupan. Ispis računa nije moguć!");
            startActivity(intent);
            return;
        }

        if (Globals.getPrintManager(this).getPrinterType() == PrinterManager.PrinterType.Bluetooth) {
            if (!Helpers.isBlueToothEnabled(ArhivZakActivity.this)) {
                Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
                intent.putExtra("MESSAGE", "Ispis nije moguć, bluetooth adapter nije uključen!");
                startActivity(intent);
                return;
            }
        }

        // This check comes after the printer checks, so a missing printer is reported before a
        // missing selection.
        if (zakljucakID == 0) {
            Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", "Odaberite (tapnite na) račun koji želite ispisati!");
            startActivity(intent);
            return;
        }

        try {
            progressDlg.setMessage("Ispis zaključka blagajne je u toku ...");
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setCanceledOnTouchOutside(false);
            progressDlg.show();

            Globals.getPrintManager(this).printZakljucak(zakljucakID);
        } catch (Exception ex) {
            Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            startActivity(intent);
        } finally {
            progressDlg.hide();
        }
    }

    final void back(View view) {
        // Starts MainOptionsActivity as a new activity instead of finishing this one.
        Intent intent = new Intent(this, MainOptionsActivity.class);
        startActivity(intent);
    }

    /**
     * Creates one closing per unclosed day inside a single transaction. If any step throws,
     * setTransactionSuccessful is skipped and endTransaction rolls everything back, so invoices
     * are never left linked to a half-filled closing.
     */
    final void zakljuciKasu() {
        SQLiteDatabase db = Helpers.getDatabase(this);
        try {
            progressDlg.setMessage("Zaključak blagajne je u toku...");
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setCanceledOnTouchOutside(false);
            progressDlg.show();

            db.beginTransaction();

            Cursor cntData;

            // nađi sve datume za koje još nema zaključka
            String query = "SELECT DISTINCT strftime('%d.%m.%Y',datum) as datum " +
                    "FROM INVOICE_HEADERS WHERE zakljucak_id IS NULL";

            Cursor data = db.rawQuery(query, null);

            // Company and business-unit details are read once and copied into every closing row,
            // so each closing keeps the values in force when it was created.
            Cursor klData = Helpers.getKlijentPodaci(db);
            String klijent_naziv = klData.getString(klData.getColumnIndex("naziv_firme")).toString();
            String klijent_oib = klData.getString(klData.getColumnIndex("oib_firme")).toString();
            String klijent_iban = klData.getString(klData.getColumnIndex("iban_firme")).toString();
            String klijent_adresa = klData.getString(klData.getColumnIndex("adresa_firme")).toString();
            String klijent_posta = klData.getString(klData.getColumnIndex("posta_firme")).toString();
            String klijent_mjesto = klData.getString(klData.getColumnIndex("mjesto_firme")).toString();
            String adresa_poslovnice = klData.getString(klData.getColumnIndex("adresa_poslovnice")).toString();
            String posta_poslovnice = klData.getString(klData.getColumnIndex("posta_poslovnice")).toString();
            String mjesto_poslovnice = klData.getString(klData.getColumnIndex("mjesto_poslovnice")).toString();
            String kbr = klData.getString(klData.getColumnIndex("kbr"));
            String kbr_dodatno = klData.getString(klData.getColumnIndex("kbr_dodatno")).toString();
            klData.close();

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

            while (data.moveToNext()) {
                // strftime returned each day as dd.MM.yyyy, which matches this parser.
                Date dtmp = sdf.parse(data.getString(data.getColumnIndex("datum")));

                // Counters are kept per year and per the PJ setting, so numbering restarts for
                // each year and unit.
                Integer year = Integer.parseInt(new SimpleDateFormat("yyyy").format(dtmp));
                String pj = Helpers.getSetting(db, "PJ");

                // Without a counter row, this closing gets number 1.
                Integer counter = 1;

                // The counter row holds the next number to use for this year and unit.
                cntData = db.rawQuery("SELECT broj FROM COUNTERS WHERE godina = ? AND pj = ? AND tip=3018",
                        new String[]{year.toString(), pj});

                boolean counterExist = false;
                if (cntData.getCount() > 0) {
                    cntData.moveToFirst();
                    counter = cntData.getInt(cntData.getColumnIndex("broj"));
                    counterExist = true;
                }
                cntData.close();

                // The closing number is counter-year; for example, counter 4 in year Y gives
                // "4-Y".
                String br_zak = counter.toString() + "-" + year.toString();

                // The row is inserted with zero totals first because its rowid is needed to link
                // the invoices. The totals are filled in afterwards.
                SQLiteStatement stmt = db.compileStatement("INSERT INTO ZAKLJUCCI " +
                        "(datum , broj,  iznos , pdv, osn , pp, naziv_firme, adresa_firme, oib_firme, posta_firme, mjesto_firme, iban_firme, adresa_poslovnice, posta_poslovnice, mjesto_poslovnice, kbr, kbr_dodatno ) " +
                        "VALUES (?,?,0,0,0,0, ?,?,?,?,?,?,?,?,?,?,?)");

                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                stmt.bindString(1, sdf2.format(dtmp));
                stmt.bindString(2, br_zak);
                stmt.bindString(3, klijent_naziv);
                stmt.bindString(4, klijent_adresa);
                stmt.bindString(5, klijent_oib);
                stmt.bindString(6, klijent_posta);
                stmt.bindString(7, klijent_mjesto);
                stmt.bindString(8, klijent_iban);
                stmt.bindString(9, adresa_poslovnice);
                stmt.bindString(10, posta_poslovnice);
                stmt.bindString(11, mjesto_poslovnice);
                stmt.bindString(12, kbr);
                stmt.bindString(13, kbr_dodatno);
                stmt.execute();
                stmt.clearBindings();

                // The highest rowid is taken as the row just inserted.
                cntData = db.rawQuery("SELECT ROWID from ZAKLJUCCI order by ROWID DESC limit 1", null);
                cntData.moveToNext();
                Long zakljucID = cntData.getLong(cntData.getColumnIndex("rowid"));
                cntData.close();

                // The same day is parsed again with time bounds and then reformatted to the stored
                // form, so the link covers the whole day.
                Date start = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(data.getString(data.getColumnIndex("datum")) + " 00:00:00");
                Date end = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(data.getString(data.getColumnIndex("datum")) + " 23:59:59");


                // The zakljucak_id IS NULL condition leaves invoices that already belong to a
                // closing untouched.
                stmt = db.compileStatement("UPDATE INVOICE_HEADERS SET zakljucak_id = ? " +
                        "WHERE datum>=? AND datum <=? AND zakljucak_id IS NULL");

                stmt.bindLong(1, zakljucID);
                stmt.bindString(2, sdf2.format(start));
                stmt.bindString(3, sdf2.format(end));
                stmt.execute();
                stmt.clearBindings();

                // Totals come from the item rows of the invoices just linked, grouped by pj and
                // nu. Only the first group row is read below.
                cntData = db.rawQuery("SELECT SUM(i.mpv) as mpv, " +
                        "SUM(i.iznos_pdv) as pdv, SUM(i.osn) as osn, SUM(i.iznos_pp) as pp, MIN(broj_rn) as min_rn, MAX(broj_rn) as max_rn, " +
                        "h.pj, h.nu " +
                        "FROM INVOICE_ITEMS i " +
                        "INNER JOIN INVOICE_HEADERS h ON h.rowid = i.racun_id " +
                        "WHERE h.zakljucak_id=? " +
                        "GROUP BY h.pj, h.nu", new String[]{zakljucID.toString()});

                // With no items, the closing keeps its zero totals and has no invoice range.
                if (cntData.getCount() > 0) {
                    cntData.moveToFirst();
                    Double iznos = cntData.getDouble(cntData.getColumnIndex("mpv"));
                    Double pdv = cntData.getDouble(cntData.getColumnIndex("pdv"));
                    Double osn = cntData.getDouble(cntData.getColumnIndex("osn"));
                    Double pp = cntData.getDouble(cntData.getColumnIndex("pp"));

                    // The lowest and highest invoice numbers are written in the same broj/pj/nu
                    // form the invoice list shows.
                    String min_rn = cntData.getString(cntData.getColumnIndex("min_rn")) + "/" +
                            cntData.getString(cntData.getColumnIndex("pj")) + "/" +
                            cntData.getString(cntData.getColumnIndex("nu"));

                    String max_rn = cntData.getString(cntData.getColumnIndex("max_rn")) + "/" +
                            cntData.getString(cntData.getColumnIndex("pj")) + "/" +
                            cntData.getString(cntData.getColumnIndex("nu"));

                    stmt = db.compileStatement("UPDATE ZAKLJUCCI " +
                            "SET broj=?,iznos=?, pdv=?, osn=?,pp=?, br_rn_min=?, br_rn_max=? " +
                            "WHERE rowid=?");

                    stmt.bindString(1, br_zak);
                    stmt.bindDouble(2, iznos);
                    stmt.bindDouble(3, pdv);
                    stmt.bindDouble(4, osn);
                    stmt.bindDouble(5, pp);
                    stmt.bindString(6, min_rn);
                    stmt.bindString(7, max_rn);
                    stmt.bindLong(8, zakljucID);
                    stmt.execute();
                    stmt.clearBindings();
                }

                cntData.close();

                // update counter
                if (counterExist) {
                    // The counter is advanced after each day, so a second open day in the same
                    // year gets the next number; for example, 4 becomes 5.
                    stmt = db.compileStatement("UPDATE COUNTERS SET broj = broj+1 WHERE godina = ? AND pj = ? AND tip=3018");
                    stmt.bindLong(1, year);
                    stmt.bindString(2, pj);
                    stmt.execute();
                } else {
                    // A new counter row starts at 2 because number 1 was just used by this
                    // closing.
                    stmt = db.compileStatement("INSERT INTO COUNTERS (broj, godina, pj, nu, tip) VALUES (?, ?, ? , ?, 3018)");
                    stmt.bindLong(1, 2);
                    stmt.bindLong(2, year);
                    stmt.bindString(3, pj);
                    stmt.execute();
                }
            }

            data.close();

            // Reached only when every day succeeded.
            db.setTransactionSuccessful();

            // Reloads the list so the new closings appear and the newest one is preselected.
            loadArhivZakljucaka();

            Intent intent = new Intent(ArhivZakActivity.this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", "Zaključak blagajne je završen!");
            startActivity(intent);

        } catch (Exception ex) {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            startActivity(intent);
        } finally {
            // endTransaction commits only if the transaction was marked successful. Otherwise it
            // discards every change made since beginTransaction.
            if (db != null) {
                db.endTransaction();
            }
            progressDlg.hide();
        }
    }
}
