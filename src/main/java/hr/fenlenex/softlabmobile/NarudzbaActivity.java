/*
 * Shows the open order, the INVOICE_ITEMS rows with no racun_id, as a list with a formatted total,
 * and leads to the screens that add to it or finish it. onCreate wires the buttons and then fills
 * the list and the total; both queries use the same racun_id IS NULL filter, so they describe the
 * same rows. Each navigation starts another activity without finishing this one, and the back key
 * opens article selection instead of closing. printRacun starts PrintRacunActivity only after
 * finding a cash payment method and at least one item.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class NarudzbaActivity extends Activity {

    /**
     * Holds the order list; printRacun reads its count to refuse an invoice with no items.
     */
    ListView stavkeList =null;

    @Override
    public void onBackPressed() {
        // Back does not close this screen; it opens article selection with BACK_TO set to
        // NARUDZBA, the same as the Nazad button.
        showOdabirArtikla(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_narudzba);

        // Narudzba
        stavkeList=findViewById(R.id.narudzba);
        stavkeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClick(parent, view, position, id);
            }
        });

        // Ostalo
        Button btnOstalo=findViewById(R.id.btnOstalo);
        btnOstalo.setBackgroundColor(Color.parseColor("#1D7542"));
        btnOstalo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNarudzbaOstalo(view);
            }
        });


        // Dodaj artikal
        Button btnDodajArt=findViewById(R.id.btnDodajArt);
        btnDodajArt.setBackgroundColor(Color.parseColor("#0D47B3"));
        btnDodajArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOdabirGrupe(view);
            }
        });

        // Logout
        Button btnLogout=findViewById(R.id.btnLogout);
        btnLogout.setBackgroundColor(Color.parseColor("#DF4B25"));
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout(view);
            }
        });

        // Nazad
        Button btnNazad=findViewById(R.id.btnNazad);
        btnNazad.setBackgroundColor(Color.parseColor("#024EB0"));
        btnNazad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOdabirArtikla(view);
            }
        });

        // Ispis --------------------------------------------------------------------
        Button btnPrint=findViewById(R.id.btnPrint);
        btnPrint.setBackgroundColor(Color.parseColor("#4DABDF"));
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printRacun(view);
            }
        });
        // End ispis

        loadStavkeNarudzbe();
        loadTotals();
    }

    private void showR1Data(View view) {
        Intent intent = new Intent(this, R1DataActivity.class);
        startActivity(intent);
    }

    final void showNarudzbaOstalo(View v)
    {
        ListView lv=findViewById(R.id.narudzba);
        Intent intent = new Intent(this, NarudzbaOpcije.class);
        // The item count is passed on because NarudzbaOpcije ignores payment taps when it is 0.
        intent.putExtra("BR_STAVAKA", lv.getCount() );
        startActivity(intent);
    }

    final void showOdabirGrupe(View v)
    {
        Intent intent = new Intent(this, OdabirGrupeActivity.class);
        intent.putExtra("BACK_TO", "NARUDZBA");
        startActivity(intent);
    }

    final void logout(View v)
    {
        Intent intent = new Intent(this, MainOptionsActivity.class);
        startActivity(intent);
    }

    final void showOdabirArtikla(View v)
    {
        Intent intent = new Intent(this, OdabirAriklaActivity.class);
        intent.putExtra("BACK_TO", "NARUDZBA");
        startActivity(intent);
    }

    // Ispis
    final void printRacun(View view) {

        Button btn=findViewById(R.id.btnPrint);

        try
        {
            // The button is disabled during the checks and enabled again in finally, which also
            // runs on the early returns below.
            btn.setEnabled(false);
            String novcaniceNacinPlacanja= Globals.getNovcaniceNacinPlacanja(this);

            // The cash method is the value sent as PLACANJE, so without it the invoice is refused
            // with an alert that tells the user to sync data.
            if (novcaniceNacinPlacanja.isEmpty())
            {
                String str="Izdavanje računa nije moguće. Gotovinski način plaćanja ne postoji. Molim nazovite Vašeg distributera a zatim pokrenite sinhronizaciju podataka!";
                Helpers.showAlert(this,str);
                return;
            }

            if (stavkeList.getCount()==0)
            {
                String str="Izdavanje računa nije moguće. Račun nema upisane stavke!";
                Helpers.showAlert(this,str);
                return;
            }

            // Sends the same extras as NarudzbaOpcije.printRacun, but with the cash method as
            // PLACANJE and no MESSAGE.
            Intent intent = new Intent(this, PrintRacunActivity.class);
            intent.putExtra("PLACANJE", novcaniceNacinPlacanja);
            intent.putExtra("ID", "RACUN");
            intent.putExtra("R1", "");
            startActivity(intent);
        }
        catch (Exception e)
        {
            TextView message = findViewById(R.id.txtMessage);
            message.setText(e.getMessage());
        }
        finally {
            btn.setEnabled(true);
        }
    }

    final void itemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        try
        {
            // The list's adapter is a cursor adapter, so the item is its cursor moved to the
            // tapped row; the column names come from the loadStavkeNarudzbe query, and _id is the
            // item's rowid.
            Cursor item = (Cursor)adapter.getItemAtPosition(position);
            Intent intent = new Intent(this, NarudzbaStavkaActivity.class);
            intent.putExtra("ARTICLE", item.getString(item.getColumnIndex("naziv_artikla")));
            intent.putExtra("STAVKA_ID", item.getLong(item.getColumnIndex("_id")));
            intent.putExtra("KOLICINA", item.getDouble(item.getColumnIndex("kolicina")));
            intent.putExtra("CIJENA", item.getDouble(item.getColumnIndex("cijena")));
            // OPIS is filled with the article name as well, the same value as ARTICLE.
            intent.putExtra("OPIS", item.getString(item.getColumnIndex("naziv_artikla")));
            intent.putExtra("BACK_TO","ITEMS");
            startActivity(intent);
        }
        catch (Exception e)
        {
            Helpers.showAlert(this,e.getMessage());
        }
    }

    // Narudzba ----------------------------------------------------------------------------
    private void loadStavkeNarudzbe()
    {
        SQLiteDatabase db = Helpers.getDatabase(this);
        try
        {
            ListView lvS=findViewById(R.id.narudzba);

            // rowid is aliased _id because a CursorAdapter needs an _id column; iznos is computed
            // for each row, e.g. kolicina 2 and cijena 3.50 give 7.00. Only items with no racun_id
            // are listed.
            String sqlCmd="SELECT rowid _id, s.sifra_artikla, s.naziv_artikla,s.jmj, s.kolicina, s.cijena, s.kolicina*s.cijena as iznos, s.stopa_pdv, s.stopa_pp " +
                    "FROM INVOICE_ITEMS s " +
                    "WHERE racun_id is null";

            // The cursor is not closed here; the adapter reads from it for as long as the list
            // shows it.
            Cursor stavke=db.rawQuery(sqlCmd, null);
            NarudzbaAdapter stavkeAdapter= new NarudzbaAdapter(this, R.layout.narudzba_row, stavke, 0);
            lvS.setAdapter(stavkeAdapter);
        }
        catch (Exception e)
        {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", e.getMessage());
            startActivity(intent);
        }
    }

    private double getIznosNarudzbe(SQLiteDatabase db)
    {
        try
        {
            String sqlCmd = "SELECT SUM(s.kolicina*s.cijena)as total " +
                    "FROM INVOICE_ITEMS s " +
                    "WHERE racun_id is null";
            // SUM over the same filter returns exactly one row, so a single moveToNext puts the
            // cursor on it.
            Cursor cursorTotal= db.rawQuery(sqlCmd, null);
            cursorTotal.moveToNext();
            double total = cursorTotal.getDouble(cursorTotal.getColumnIndex("total"));
            cursorTotal.close();
            return total;
        }
        catch (Exception e)
        {
            // On failure the error is shown on a confirmation screen and the total falls back to
            // 0.
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", e.getMessage());
            startActivity(intent);
        }
        return 0;
    }

    private double getIznosNarudzbe()
    {
        // Opens the database and delegates to the overload above, which already catches query
        // errors.
        SQLiteDatabase db = Helpers.getDatabase(this);
        try
        {
            return getIznosNarudzbe(db);
        }
        catch (Exception e)
        {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", e.getMessage());
            startActivity(intent);
        }
        return 0;
    }

    private void loadTotals()
    {
        // The pattern rounds to two places and appends the literal " Kn", e.g. 7.5 gives 7.50 Kn;
        // the decimal separator follows the device locale.
        DecimalFormat df=new DecimalFormat("0.00 Kn");
        String totalLabel =df.format(getIznosNarudzbe());

        TextView txtTotal=findViewById(R.id.txtTotal);
        txtTotal.setText(totalLabel);
    }
}
