/*
 * Renders each invoice row of a SQLite cursor into a list item. Each item shows the invoice number
 * built as broj_rn/pj/nu, a reformatted date, the cashier, the amount, the closing number, the
 * payment method and a fiscal-status icon. The hosting screen calls setSelectedIndex to highlight
 * a row. bindView then records that row's rowid, which getRacunID returns. Any exception while
 * binding opens ConfirmActivity with the exception message.
 */
package hr.fenlenex.softlabmobile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ArhivRacunaAdapter extends ResourceCursorAdapter {

    private Cursor _cursor;
    private Context _context;
    /**
     * This is never initialised, so it starts at 0 and the first row is highlighted until
     * setSelectedIndex is called. The value -1 means no selection.
     */
    private int selectedIndex;
    /**
     * This is only updated when the selected row is bound. It holds the rowid of the last selected
     * row that was bound and stays 0 until that happens.
     */
    private long racunID;

    public ArhivRacunaAdapter(Context context, int layout, Cursor c,
                              int flags) {
        super(context, layout, c, flags);
        this._context = context;
        this._cursor = c;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Forces the visible rows to rebind, so the old highlight is cleared and racunID is
        // refreshed.
        notifyDataSetChanged();
    }

    public long getRacunID() {
        return racunID;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {

            // Uses two fixed decimals, so an amount of 12.5 shows as 12.50, with the separator
            // taken from the default locale.
            DecimalFormat decFormat = new DecimalFormat("0.00");
            TextView brojRN = view.findViewById(R.id.txtBrojRn);
            TextView iznosRN = view.findViewById(R.id.txtIznosRn);
            TextView datumRN = view.findViewById(R.id.txtDatumRn);
            TextView blagajnik = view.findViewById(R.id.txtBlagajnik);
            TextView brZak = view.findViewById(R.id.txtBrZak);
            TextView placanje = view.findViewById(R.id.txtPlacanje);
            ImageView imageJir = view.findViewById(R.id.imageJir);

            brojRN.setText(Long.valueOf(cursor.getLong(cursor.getColumnIndex("broj_rn"))).toString() + "/" + cursor.getString(cursor.getColumnIndex("pj")) + "/" + cursor.getString(cursor.getColumnIndex("nu")));
            // The row's rowid travels with the view as a tag on the number field.
            brojRN.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex("rowid"))));

            // The stored datum text is yyyy-MM-dd HH:mm:ss and is shown day-first. A value that
            // does not parse throws into the catch block.
            SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat formatOut = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            Date d = formatIn.parse(cursor.getString(cursor.getColumnIndex("datum")));
            datumRN.setText(formatOut.format(d));

            blagajnik.setText(cursor.getString(cursor.getColumnIndex("naziv_blagajnika")));
            iznosRN.setText(decFormat.format(cursor.getDouble(cursor.getColumnIndex("iznos"))) + " Kn");
            brZak.setText("Z - " + cursor.getString(cursor.getColumnIndex("broj_zak")));

            placanje.setText(cursor.getString(cursor.getColumnIndex("nacin_placanja")));

            String jir = cursor.getString(cursor.getColumnIndex("jir"));
            Boolean fiskalizira_se = cursor.getLong(cursor.getColumnIndex("fiskalizira_se")) == 1;

            // The ico_ne icon is shown only when the row is marked for fiscalisation
            // (fiskalizira_se = 1) and its jir is null or empty. Every other row gets ico_da.
            if (fiskalizira_se && (jir == null || jir.isEmpty())) {
                imageJir.setImageResource(R.mipmap.ico_ne);
                imageJir.setBackgroundColor(Color.parseColor("#A51B3D"));
            } else {
                imageJir.setImageResource(R.mipmap.ico_da);
                imageJir.setBackgroundColor(Color.parseColor("#56B22B"));
            }


            int index = cursor.getPosition();
            // Views are recycled, so the else branch must reset the background; otherwise a reused
            // view would keep an old highlight.
            if (selectedIndex != -1 && index == selectedIndex) {
                view.setBackgroundColor(Color.parseColor("#55B226"));
                racunID = cursor.getLong(cursor.getColumnIndex("rowid"));
            } else {
                view.setBackgroundColor(Color.WHITE);
            }


        } catch (Exception ex) {
            Intent intent = new Intent(_context, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            _context.startActivity(intent);
        }
    }
}
