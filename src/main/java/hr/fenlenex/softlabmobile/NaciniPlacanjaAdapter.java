/*
 * Lets a list show payment methods straight from a database cursor, with one inflated layout per
 * row.
 */
package hr.fenlenex.softlabmobile;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * Binds one payment method row. The cursor must supply nacin_placanja.
 */
public class NaciniPlacanjaAdapter extends ResourceCursorAdapter {

    public NaciniPlacanjaAdapter(Context context, int layout, Cursor c, int flags) {
        super(context, layout, c, flags);
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor)
    {
        // Rows are recycled, so the text is set on every bind; the layout must contain
        // txtNacinPlacanja.
        TextView txtNacinPlacanja=row.findViewById(R.id.txtNacinPlacanja);
        txtNacinPlacanja.setText(cursor.getString(cursor.getColumnIndex("nacin_placanja")));
    }
}
