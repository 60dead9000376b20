package hr.fenlenex.softlabmobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: printers on Robolectric's Bluetooth and USB shadows, and the bytes the app sends them.
 * A test class using it declares {@code @Config(shadows = {PrinterCapture.Socket.class, PrinterCapture.Usb.class})}.
 */
public final class PrinterCapture {

    /** What Bluetooth printers and USB printers received. */
    public static final PrinterCapture BLUETOOTH = new PrinterCapture(), USB = new PrinterCapture();

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final List<Thread> readers = new ArrayList<>();

    /** Empties both captures and drops the printer a previous test chose (PrinterManager keeps it static). */
    public static void reset() {
        BLUETOOTH.received();
        USB.received();
        ReflectionHelpers.setStaticField(PrinterManager.class, "printer", null);
    }

    /** Switches the adapter on and returns a device it knows (serial-port UUID), bonded or not. */
    public static BluetoothDevice bluetooth(String address, String name, int deviceClass, boolean bonded) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(d).setUuids(new ParcelUuid[] { ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB") });
        if (bonded) {
            bond(d);
        }
        return d;
    }

    /** Marks the device bonded and adds it to the adapter's bonded devices. */
    public static void bond(BluetoothDevice d) {
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.add(d);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** Attaches a USB printer (one interface: bulk IN, bulk OUT of 64-byte packets) with permission granted. */
    public static UsbDevice usb() {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 50);
        config.setInterfaces(new Parcelable[] { printer });
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "POS", "POS58",
                "1.0", new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(d, true);
        return d;
    }

    /** The bytes received (as Latin-1 text) once every connection has closed; empties the capture. */
    public String received() {
        await();
        synchronized (bytes) {
            String s = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            bytes.reset();
            return s;
        }
    }

    /** Waits for the readers to reach the end of their pipes. */
    private void await() {
        List<Thread> ts;
        synchronized (readers) {
            ts = new ArrayList<>(readers);
            readers.clear();
        }
        for (Thread t : ts) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts a thread copying the pipe into this capture until its writer closes it. */
    private void drain(InputStream pipe) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                for (int n; (n = pipe.read(buf)) > 0;) {
                    synchronized (bytes) {
                        bytes.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // the writer ended without closing: keep what came
            }
        });
        t.setDaemon(true);
        t.start();
        synchronized (readers) {
            readers.add(t);
        }
    }

    /** Bluetooth socket stand-in whose output is drained into BLUETOOTH once it connects. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @Override
        @Implementation
        protected void connect() throws IOException {
            super.connect();
            BLUETOOTH.drain(getOutputStreamSink());
        }
    }

    /** USB connection stand-in whose bulk transfers are drained into USB while the interface is claimed. */
    @Implements(UsbDeviceConnection.class)
    public static class Usb extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            USB.drain(getOutgoingDataStream());
            return claimed;
        }

        @Override
        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            try {
                ReflectionHelpers.<PipedOutputStream>getField(this, "outgoingDataPipedOutputStream").close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            USB.await();
            return super.releaseInterface(intf);
        }
    }
}
