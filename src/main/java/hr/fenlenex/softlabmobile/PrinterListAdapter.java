/*
 * Adapts a list of strings to Bluetooth printer rows for a list view. Each string is split on
 * newlines: its first part is shown as the device name and its third is read as a BluetoothDevice
 * bond state, shown as paired or not paired. The row at selectedIndex is painted green and all
 * others white.
 */
package hr.fenlenex.softlabmobile;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PrinterListAdapter extends BaseAdapter{
    private ArrayList<String> data = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedIndex is called. -1 highlights
     * no row.
     */
    private int selectedIndex;

    public PrinterListAdapter(Context context, ArrayList<String> data) {
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Redraws the visible rows so the highlight moves to the new index.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row view is reused, and a new one is inflated only when none is given.
        if(convertView == null)
            vi = inflater.inflate(R.layout.bt_printer_row, null);

        TextView text = vi.findViewById(R.id.txtIznosZak);
        TextView txtStatus = vi.findViewById(R.id.txtStatus);

        String str = data.get(position);
        // Each entry must have at least three newline-separated parts, with an integer third part.
        // Otherwise indexing or parsing throws.
        String[] arrText = str.split("\n");
        String name = arrText[0];
        int status = Integer.parseInt(arrText[2]);
        text.setText(name);

        String statusMsg = "Nije uparen";
        if (status == BluetoothDevice.BOND_BONDED) {
            statusMsg = "Uparen";
        }

        txtStatus.setText(statusMsg);
        // Both branches set the background, so a recycled row never keeps the highlight from
        // another position.
        if (selectedIndex != -1 && position == selectedIndex) {
            vi.setBackgroundColor(Color.parseColor("#55B226"));
        } else {
            vi.setBackgroundColor(Color.WHITE);
        }

        return vi;
    }
}
