/*
 * Keeps one Bluetooth printer connection across calls. The constructor or findPairedDevice sets
 * the target device, and createConn opens an RFCOMM socket on the device's first reported service
 * UUID and keeps its output stream. printMessage writes to that stream, and closeConnection
 * releases the stream and the socket. printMessage sends nothing unless createConn has succeeded
 * first. The find methods return null when the default adapter is discovering, is disabled, or
 * throws.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BTAdapter {
    //region Members
    private BluetoothSocket mmSocket;
    /**
     * Target device. While it is null, createConn returns without connecting.
     */
    private BluetoothDevice mmDevice = null;
    /**
     * Opened by createConn; printMessage and closeConnection depend on it.
     */
    private OutputStream mmOutputStream;
    volatile boolean stopWorker;
    int readBufferPosition;
    int counter;
    byte[] readBuffer;
    private Activity _activity;

        //endregion

    //region Constructors
    //konstruktor

    public BTAdapter(BluetoothDevice pairedDevice)
    {
        mmDevice = pairedDevice;

    }
    //endregion

    //region Public methods
    //zatvara bluetooth konekciju
    void closeConnection() throws IOException {
        // Closes the stream before the socket. Failures are only logged, so callers never see them
        // even though the method declares IOException.
        try {
            if(mmOutputStream!=null)
                mmOutputStream.close();
            if(mmSocket != null)
                mmSocket.close();
        }

        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    //ispisuje poruku na Bluetooth pisač na unaprijed kreiranu konekciju
    void printMessage(String message)  throws IOException {
        try {
            // Raised only so that the catch below logs it; with no open stream the call returns
            // without writing.
            if(mmOutputStream== null)
                throw new NullPointerException("Invalid mmOutputStream");


            // A fixed three-byte control prefix goes out before every message, followed by the
            // text encoded as Latin2.
            mmOutputStream.write(new byte[] {(byte)27, (byte)33, (byte)0});
            mmOutputStream.write(message.getBytes("Latin2"));
            mmOutputStream.flush();

        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    //kreira bluetooth vezu

    void createConn() throws IOException
    {
        try {

            if(mmDevice == null)
                return;

            ParcelUuid [] idevi = mmDevice.getUuids();
            // Takes the first UUID the device reports. A null array gives a NullPointerException
            // that is logged and swallowed.
            UUID uuid = idevi[0].getUuid();
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // Blocks until the link is up or fails. A failure here, like any non-null-pointer
            // error in this block, is logged and rethrown to the caller.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
        }

        catch(NullPointerException ex) {
            ex.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
    //nalazi Bluetooth uređaj po adresi
    public BluetoothDevice findDevice(String deviceId) {
        try {
            BluetoothAdapter mBluetoothAdapter = null;

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isDiscovering()) {
                return null;
            }

            if (mBluetoothAdapter == null) {
                return null;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                return null;
            }
            // Builds a device object from the address text without checking pairing; a malformed
            // address throws and the method returns null.
            return mBluetoothAdapter.getRemoteDevice(deviceId);
        }catch(Exception ex)
        {
            return null;
        }


    }

    //nalazi upareni Bluetooth pisač po adresi i postavi ga.
    public BluetoothDevice findPairedDevice(String deviceId) {

        try {

            BluetoothAdapter mBluetoothAdapter = null;

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isDiscovering()) {
                return null;
            }

            if (mBluetoothAdapter == null) {
                return null;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                return null;
            }
            boolean found = false;
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // With no bonded devices the loop is skipped and the current mmDevice is returned
            // unchanged, possibly null. When bonded devices exist but none matches, the method
            // returns null and leaves mmDevice as it was.
            if (pairedDevices.size() > 0) {

                for (BluetoothDevice device : pairedDevices) {
                    // Exact, case-sensitive comparison of the address text.
                    if (device.getAddress().equals(deviceId)) {
                        mmDevice = device;
                        found = true;
                        break;
                    }

                }

                if (!found) {
                    return null;
                }
            }
            return mmDevice;
        }
        catch(Exception ex)
        {
            return null;
        }
    }


}
