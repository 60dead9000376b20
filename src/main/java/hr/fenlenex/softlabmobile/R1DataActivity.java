/*
 * Edits the buyer details of an invoice header and returns them to the caller. loadR1Data fills
 * the form from the InvoiceHeader in the DATA extra, or from Helpers.getInvoiceHeader() when there
 * is none. When the OIB field loses focus, the buyer is looked up in the database and empty fields
 * are filled from it. OK copies the form into a header and returns it as DATA with RESULT_OK; Back
 * finishes without setting a result, so the caller gets RESULT_CANCELED.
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
import android.widget.CheckBox;
import android.widget.TextView;

public class R1DataActivity  extends Activity {


    private SQLiteDatabase myDb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_r1_data);

        // Kept for the OIB lookup that runs when the field loses focus.
        this.myDb = Helpers.getDatabase(this);

        Button btnNazad = this.findViewById(R.id.btnNazad);
        btnNazad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        Button saveR1DataButton = this.findViewById(R.id.btnOK);
        saveR1DataButton.setBackgroundColor(Color.parseColor("#2778E4"));
        saveR1DataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveR1Data();
            }
        });

        // Fills the views only after setContentView has created them.
        this.loadR1Data();

        TextView kupacOIB = findViewById(R.id.txtOIB);
        kupacOIB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The lookup runs when the user leaves the OIB field, not while typing.
                if(hasFocus == false){
                    TextView tvKupacOIB = (TextView) v;
                    String oibKupca = tvKupacOIB.getText().toString();
                    Cursor podaciKupca = Helpers.getPartnerPodaci(R1DataActivity.this.myDb, oibKupca);
                    // Only the first matching row is used; with no match the form stays as typed.
                    if(podaciKupca.getCount() > 0){
                        podaciKupca.moveToFirst();
                        TextView nazivKupca = findViewById(R.id.txtNaziv);
                        // Fields the user has already filled are kept; only empty ones take the
                        // stored value.
                        if(nazivKupca.getText().toString().equals("") == true){
                            nazivKupca.setText(podaciKupca.getString(podaciKupca.getColumnIndex("naziv_kupca")));
                        }
                        // The OIB itself is always replaced by the value stored for it.
                        tvKupacOIB.setText(podaciKupca.getString(podaciKupca.getColumnIndex("oib_kupca")));

                        TextView adresaKupca = findViewById(R.id.txtAdresa);
                        if(adresaKupca.getText().toString().equals("") == true){
                            adresaKupca.setText(podaciKupca.getString(podaciKupca.getColumnIndex("aresa_kupca")));
                        }

                        TextView pstKupca = findViewById(R.id.txtPosta);
                        if(pstKupca.getText().toString().equals("") == true){
                            pstKupca.setText(podaciKupca.getString(podaciKupca.getColumnIndex("posta_kupca")));
                        }

                        TextView mjstKupca = findViewById(R.id.txtMjesto);
                        if(mjstKupca.getText().toString().equals("") == true){
                            mjstKupca.setText(podaciKupca.getString(podaciKupca.getColumnIndex("mjesto_kupca")));
                        }
                    }
                    // Closed whether or not a row matched.
                    podaciKupca.close();
                }
            }
        });
    }

    private void back() {
        this.finish();
    }

    private void saveR1Data() {
        TextView nazivKupca = findViewById(R.id.txtNaziv);
        TextView oibKupca = findViewById(R.id.txtOIB);
        TextView adresaKupca = findViewById(R.id.txtAdresa);
        TextView postaKupca = findViewById(R.id.txtPosta);
        TextView mjestoKupca = findViewById(R.id.txtMjesto);
        CheckBox cbPrintLines = findViewById(R.id.chkPrintLines);

        // Starts from Helpers.getInvoiceHeader(), not the header passed in DATA, and sets the six
        // form values on it.
        InvoiceHeader header = Helpers.getInvoiceHeader();
        header.setNaziv(nazivKupca.getText().toString());
        header.setOIB(oibKupca.getText().toString());
        header.setAdresa(adresaKupca.getText().toString());
        header.setPosta(postaKupca.getText().toString());
        header.setMjesto(mjestoKupca.getText().toString());
        header.setPrintLines(cbPrintLines.isChecked());

        Intent for_result = new Intent();
        for_result.putExtra("DATA", header);
        // The result is set before back() finishes the activity, so the caller receives it.
        setResult(Activity.RESULT_OK, for_result);

        this.back();
    }

    private void loadR1Data(){
        InvoiceHeader header = Helpers.getInvoiceHeader();
        Intent intent = this.getIntent();
        // Without a DATA extra, the form shows the values of Helpers.getInvoiceHeader().
        if(intent.getSerializableExtra("DATA") != null){
            header = (InvoiceHeader) intent.getSerializableExtra("DATA");
        }

        TextView nazivKupca = findViewById(R.id.txtNaziv);
        nazivKupca.setText(header.getNaziv());

        TextView oibKupca = findViewById(R.id.txtOIB);
        oibKupca.setText(header.getOIB());

        TextView adresaKupca = findViewById(R.id.txtAdresa);
        adresaKupca.setText(header.getAdresa());

        TextView postaKupca = findViewById(R.id.txtPosta);
        postaKupca.setText(header.getPosta());

        TextView mjestoKupca = findViewById(R.id.txtMjesto);
        mjestoKupca.setText(header.getMjesto());

        CheckBox cbPrintLines = findViewById(R.id.chkPrintLines);
        cbPrintLines.setChecked(header.getPrintLines());
    }
}
