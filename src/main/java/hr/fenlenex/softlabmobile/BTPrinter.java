/*
 * Prints one block of text per call over a new insecure RFCOMM connection, opened on the device's
 * first service UUID and closed afterwards. It returns true only if every write and sleep finished
 * without an exception. The text first goes through PrinterManager.replaceCharacters with the code
 * page, then gets a trailing newline and is encoded as Latin1.
 */
package hr.fenlenex.softlabmobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.OutputStream;
import java.util.UUID;

public class BTPrinter implements IPrinter {
    private BluetoothDevice m_device = null;
    private int codePage = 852;
    public BTPrinter(BluetoothDevice device, int cp) {
        m_device = device;
        codePage = cp;
    }

    @Override
    public Boolean print(String text) {
        Boolean retVal = false;
        BluetoothSocket mmSocket = null;
        try {

            if (m_device == null) {
                return retVal;
            }
            ParcelUuid[] idevi = m_device.getUuids();
            UUID uuid = idevi[0].getUuid();
            mmSocket = m_device.createInsecureRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            OutputStream mmOutputStream = mmSocket.getOutputStream();
            mmOutputStream.flush();
            // Short pause after connecting, before the first bytes are sent.
            Thread.sleep(100);
            // A fixed two-byte control sequence is sent before each text block.
            mmOutputStream.write(new byte[] {(byte)27, (byte)64});
            String txt = PrinterManager.replaceCharacters(text, codePage);
            txt += "\n";
            mmOutputStream.write(txt.getBytes("Latin1"));
            mmOutputStream.flush();
            // Gives the device time to take the data before the stream and socket are closed.
            Thread.sleep(250);
            try {
                mmOutputStream.close();
            } catch (Exception e) { }
            try {
                mmSocket.close();
            } catch (Exception e) { }
            retVal = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (mmSocket != null) mmSocket.close();
            } catch (Exception e) { }
        }
        return retVal;
    }
}
