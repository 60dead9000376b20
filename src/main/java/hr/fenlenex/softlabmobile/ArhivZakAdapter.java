/*
 * Binds each cursor row (broj, datum, br_rn_min, br_rn_max, iznos) into a list row, with the date
 * shown as day.month.year and the amount shown with two decimals. setSelectedIndex marks one
 * cursor position and asks for a rebind. When that row is bound, it gets the highlight colour and
 * its rowid is stored for getZakljucakID. Any failure while binding opens ConfirmActivity with the
 * exception message.
 */
package hr.fenlenex.softlabmobile;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ArhivZakAdapter extends ResourceCursorAdapter {
    private  Context _context;
    private Cursor _cursor;
    /**
     * Cursor position of the highlighted row, where -1 means none. It starts at 0, so the first
     * row is highlighted until another index is set.
     */
    private int selectedIndex;
    /**
     * Written only while the highlighted row is being bound, so it keeps its previous value when
     * no row is highlighted.
     */
    private long zakljucakID;

    public ArhivZakAdapter(Context context, int layout, Cursor cursor, int flags) {
        super(context, layout, cursor, flags);
        _context = context;
        _cursor = cursor;
    }

    public void setSelectedIndex(int ind)
    {
        selectedIndex = ind;
        // Makes the list bind its visible rows again, so the highlight and zakljucakID follow the
        // new index.
        notifyDataSetChanged();
    }

    public long getZakljucakID()
    {
        // Meaningful only after the selected row has been bound at least once since
        // setSelectedIndex.
        return zakljucakID;
    }



    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        try{
            DecimalFormat df = new DecimalFormat("0.00");
            TextView tvBroj =   row.findViewById(R.id.txtBrojRn);
            TextView tvDatum =   row.findViewById(R.id.txtDatumZak);
            TextView tvRacuni =   row.findViewById(R.id.txtRacuni);
            TextView tvIznos =   row.findViewById(R.id.txtIznosZak);

            tvBroj.setText(cursor.getString(cursor.getColumnIndex("broj")));

            String sD = cursor.getString(cursor.getColumnIndex("datum"));
            // Expects stored text in "yyyy-MM-dd HH:mm:ss" form and keeps only the date part; text
            // in any other form throws ParseException and ends in the catch below.
            Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sD);
            String datumVrijeme = new SimpleDateFormat("dd.MM.yyyy").format(dt) ;

            tvDatum.setText(datumVrijeme);

            tvRacuni.setText(cursor.getString(cursor.getColumnIndex("br_rn_min")) + " - " + cursor.getString(cursor.getColumnIndex("br_rn_max")));
            // The "0.00" pattern always prints two decimals, so 1234.5 becomes "1234.50" and 7
            // becomes "7.00".
            tvIznos.setText(df.format(cursor.getDouble(cursor.getColumnIndex("iznos"))));

            int currentPosition = cursor.getPosition();
            if(selectedIndex != -1 &&  currentPosition == selectedIndex )
            {
                row.setBackgroundColor(Color.parseColor("#55B226"));
                zakljucakID = cursor.getLong(cursor.getColumnIndex("rowid"));
            }
            else
            {
                // The reset is needed because the adapter reuses row views, so a previously
                // highlighted view would otherwise stay coloured.
                row.setBackgroundColor(Color.WHITE);
            }
        }
        catch(Exception ex)
        {
            // Uses the context saved in the constructor, not the one passed to bindView.
            Intent intent = new Intent(_context, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            _context.startActivity(intent);

        }

    }


}
