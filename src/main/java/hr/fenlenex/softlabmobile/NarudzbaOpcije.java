/*
 * Offers the ways to finish the order: tapping a payment method issues the invoice with that
 * method, and the buttons reprint the last invoice, print the register's state, open R1 data entry
 * or return to the order. The print actions all start PrintRacunActivity and differ by the ID
 * extra: RACUN, ZADNJI_RN or PROMET. The item count passed in from NarudzbaActivity gates
 * invoicing, so with no items a payment tap does nothing.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class NarudzbaOpcije extends Activity {

    private ListView placanja=null;
    /**
     * A snapshot of the order's item count, taken when NarudzbaActivity started this screen; it is
     * read once in onCreate and never refreshed.
     */
    private int brStavaka = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_narudzba_opcije);

        // Get arguments
        Bundle extras = getIntent().getExtras();
        // getInt gives 0 when BR_STAVAKA is absent, which blocks invoicing just as an empty order
        // does.
        brStavaka = extras.getInt("BR_STAVAKA");

        Button btnIspisZadnjegRn=findViewById(R.id.btnIspisZadnjegRn);
        btnIspisZadnjegRn.setBackgroundColor(Color.parseColor("#4AABE2"));
        btnIspisZadnjegRn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printZadnjiRacun(view);
            }
        });

        Button btnIspisStanja=findViewById(R.id.btnIspisStanja);
        btnIspisStanja.setBackgroundColor(Color.parseColor("#793775"));
        btnIspisStanja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printStanjeBlagajne(view);
            }
        });

        Button btnR1Data=findViewById(R.id.btnR1Data);
        btnR1Data.setBackgroundColor(Color.parseColor("#024EB0"));
        btnR1Data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setR1Data(view);
            }
        });

        // nazad
        Button btnNazad=findViewById(R.id.btnNazad);
        btnNazad.setBackgroundColor(Color.parseColor("#024EB0"));
        btnNazad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back(view);
            }
        });

        // Načini plaćanja
        placanja =findViewById(R.id.placanja);
        placanja.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Taps are ignored without any message when the order has no items; the other
                // buttons still work.
                if (brStavaka==0) return;

                // The tapped entry is the adapter's cursor at that row; its nacin_placanja value
                // becomes the PLACANJE extra.
                SQLiteCursor item = (SQLiteCursor)placanja.getItemAtPosition(position);
                String id_naciniplacanja=item.getString(item.getColumnIndex("nacin_placanja"));
                printRacun(id_naciniplacanja);
            }
        });

        loadNaciniPlacanja();
    }

    // Načini plaćanja -------------------------------------------------------------------------------
    private void loadNaciniPlacanja()
    {
        SQLiteDatabase db = Helpers.getDatabase(this);
        try
        {
            ListView lv=findViewById(R.id.placanja);

            // rowid is aliased _id for the cursor adapter, and rows come in ID order, which sets
            // the order of the list.
            String sqlCmd="SELECT rowid _id, * " +
                    "FROM PAYMENT_METHODS " +
                    "ORDER BY ID ASC";

            Cursor naciniPlacanja=db.rawQuery(sqlCmd, null);
            NaciniPlacanjaAdapter placanjaAdapter= new NaciniPlacanjaAdapter(this, R.layout.placanje_row, naciniPlacanja, 0);
            lv.setAdapter(placanjaAdapter);
        }
        catch (Exception e)
        {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", e.getMessage());
            startActivity(intent);
        }
    }

    final void printRacun(String id_nacinplacanja)
    {
        // Unlike NarudzbaActivity.printRacun, any listed method may be used here and no cash check
        // is made; the item-count check is done by the caller.
        Intent intent = new Intent(this, PrintRacunActivity.class);
        intent.putExtra("MESSAGE", "Fiskalizacija i ispis računa je u tijeku. Pričekajte trenutak ...");
        intent.putExtra("PLACANJE", id_nacinplacanja);
        intent.putExtra("ID", "RACUN");
        intent.putExtra("R1", "");
        startActivity(intent);
    }

    final void printZadnjiRacun(View v)
    {
        // A reprint sends only MESSAGE and ID, with no PLACANJE or R1.
        Intent intent = new Intent(this, PrintRacunActivity.class);
        intent.putExtra("MESSAGE", "Ispisujem zadnje izdani račun. Pričekajte trenutak ...");
        intent.putExtra("ID", "ZADNJI_RN");
        startActivity(intent);
    }

    final void setR1Data(View v)
    {
        Intent intent = new Intent(this, R1DataActivity.class);
        intent.putExtra("R1", "");
        intent.putExtra("RETURN", "NARUDZBA");
        intent.removeExtra("DATA");
        startActivity(intent);
    }

    final void printStanjeBlagajne(View v)
    {
        Intent intent = new Intent(this, PrintRacunActivity.class);
        intent.putExtra("MESSAGE", "Ispisujem stanje blagajne. Pričekajte trenutak ...");
        intent.putExtra("ID", "PROMET");
        startActivity(intent);
    }

    final void back(View v)
    {
        // Starts a new NarudzbaActivity instead of finishing this one, so that screen runs
        // onCreate again and reloads the order and its total.
        Intent intent = new Intent(this, NarudzbaActivity.class);
        startActivity(intent);
    }
}
