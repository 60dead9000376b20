/*
 * Displays one invoice header, looked up by the RACUN_ID rowid from the intent, and asks through
 * AlertActivity whether to cancel it. On confirmation it returns RESULT_OK with the same RACUN_ID
 * to the calling activity and finishes; the shown code does not itself change the invoice.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StornoActivity extends Activity {

    private Long racunID = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storno);

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btnStorno = findViewById(R.id.btnStorno);
        btnStorno.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stornoRacun();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // getLong gives 0 when RACUN_ID is absent.
        racunID = bundle.getLong("RACUN_ID");

        loadRacunData();
    }

    void loadRacunData() {
        try {

            String query = "SELECT * FROM INVOICE_HEADERS WHERE rowid=?";
            Cursor cursor = Helpers.getDatabase(this).rawQuery(query, new String[]{racunID.toString()});
            // With no matching row the views keep their layout text.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                DecimalFormat df = new DecimalFormat("0.00");

                Integer brRn = cursor.getInt(cursor.getColumnIndex("broj_rn"));
                // Shown as number/pj/nu; for example broj_rn 15, pj "A" and nu "1" give "15/A/1".
                String brRacuna = brRn.toString() + "/" + cursor.getString(cursor.getColumnIndex("pj")) + "/" + cursor.getString(cursor.getColumnIndex("nu"));

                double iznos = cursor.getDouble(cursor.getColumnIndex("iznos"));
                String datumStr = cursor.getString(cursor.getColumnIndex("datum"));
                cursor.close();

                // The stored date text must match yyyy-MM-dd HH:mm:ss; a parse failure lands in
                // the catch before any view is set, so all three fields stay unchanged.
                SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = input.parse(datumStr);

                SimpleDateFormat output = new SimpleDateFormat("dd.MM.yyyy");
                String datum = output.format(date);

                TextView txtDatum = findViewById(R.id.txtDatumRn);
                TextView txtBrojRn = findViewById(R.id.txtBrojRn);
                TextView txtIznosRn = findViewById(R.id.txtIznosRn);

                String valute = Helpers.getSetting(this, "VALUTA");
                // The amount gets two decimals and the currency with no space: 12.5 with an empty
                // VALUTA setting shows "12.50Kn".
                if(valute.isEmpty())
                    valute = "Kn";

                txtDatum.setText(datum);
                txtBrojRn.setText(brRacuna);
                txtIznosRn.setText(df.format(iznos) + valute);
            }
        } catch (Exception ex) {

        }
    }

    void stornoRacun() {

        TextView txtBrojRn = findViewById(R.id.txtBrojRn);
        TextView txtDatum = findViewById(R.id.txtDatumRn);

        Intent alert = new Intent(this, AlertActivity.class);
        // The question is built from the displayed number and date, so it shows whatever
        // loadRacunData left in those views.
        alert.putExtra("MESSAGE", "Želite li stornirati račun broj " + txtBrojRn.getText().toString() + " od " + txtDatum.getText().toString() + "?");
        startActivityForResult(alert, 1000);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A declined dialog finishes without setResult, so the caller sees RESULT_CANCELED.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                // The intent only carries RACUN_ID back to the caller as result data.
                Intent intent = new Intent(StornoActivity.this, ArhivRacunaActivity.class);
                intent.putExtra("RACUN_ID", racunID);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else{
                finish();
            }
        }
    }
}
