/*
 * Binds each row of the open-order cursor into the narudzba_row layout: article name, a line of
 * quantity x price = amount, unit and VAT rate. It reads the naziv_artikla, kolicina, cijena,
 * iznos, jmj and stopa_pdv columns, which the cursor's query must provide.
 */
package hr.fenlenex.softlabmobile;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public class NarudzbaAdapter extends ResourceCursorAdapter {

    public NarudzbaAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor)
    {
        DecimalFormat df=new DecimalFormat("0.00");
        DecimalFormat dfKol=new DecimalFormat("0.000");

        TextView txtArtikl=row.findViewById(R.id.txtArtikl);
        TextView txtKolicina=row.findViewById(R.id.txtKolicina);
        TextView txtJmj=row.findViewById(R.id.txtJmj);
        TextView txtStopaPDV=row.findViewById(R.id.txtStopaPDV);

        txtArtikl.setText(cursor.getString(cursor.getColumnIndex("naziv_artikla")));
        // Quantity gets three decimals and money two, e.g. kolicina 1.5, cijena 2 and iznos 3 show
        // as 1.500 x 2.00 = 3.00; iznos is read from the query, not recomputed here.
        txtKolicina.setText(dfKol.format(cursor.getDouble(cursor.getColumnIndex("kolicina"))) + " x " + df.format(cursor.getDouble(cursor.getColumnIndex("cijena"))) + " = " + df.format(cursor.getDouble(cursor.getColumnIndex("iznos"))));
        txtJmj.setText(cursor.getString(cursor.getColumnIndex("jmj")));
        txtStopaPDV.setText(df.format(cursor.getDouble(cursor.getColumnIndex("stopa_pdv")))+"%");
    }
}
