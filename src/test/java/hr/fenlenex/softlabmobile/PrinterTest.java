/*
 * Tests printer selection and output under Robolectric: Bluetooth discovery, pairing and the test
 * print on PrinterSettingsActivity, the choice between USB and Bluetooth, PrinterManager's pick of
 * a bonded device, and its letter mapping per code page. Devices come from PrinterCapture, whose
 * Socket and Usb shadows copy the bytes the app writes into the BLUETOOTH and USB captures, which
 * are then compared with testPage. Broadcasts and clicks take effect only after the main looper is
 * idled, so the helpers idle it each time. setUp resets the captures and the static printer and
 * initialises the database, so each test chooses its printer from scratch.
 */
package hr.fenlenex.softlabmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Without these two shadows, socket connects and interface claims would not feed the captures, and
 * received would stay empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PrinterCapture.Socket.class, PrinterCapture.Usb.class })
public class PrinterTest {

    // A class that is neither phone nor imaging, so such a device is only picked as a printer by
    // its name or a stored address.
    private static final int UNCATEGORIZED = BluetoothClass.Device.Major.UNCATEGORIZED;

    @Before
    public void setUp() {
        Screens.reset();
        PrinterCapture.reset();
        // This must run before any screen reads BT_PRINTER or PRINTER_CP, since these tests skip
        // the sync.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).initDatabase(false); // as the start screen does
    }

    /** The test page as the printer receives it, with c for the letter č in its code page. */
    private static String testPage(String c) {
        // ESC/POS commands: ESC @ initialises the printer, ESC a 1 centres the text, ESC ! sets
        // the print mode for the name line and ESC ! NUL returns it to normal; only the byte for c
        // changes between code pages.
        return "\u001b@\u001ba1-- po" + c + "etak probnog ispisa --\n\u001b!0Fenlenex Mobile\u001b!\0\n"
                + "mobilna fiskalna blagajna\nv1.0\n-- kraj probnog ispisa --\n\n";
    }

    private static void found(BluetoothDevice... devices) {
        for (BluetoothDevice d : devices) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        // The ACTION_FOUND broadcasts reach the screen's receiver only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.txtBtStatus)).getText().toString();
    }

    /** Runs the main looper until the discovery timer has reported the end of discovery. */
    private static String discoveryEnded(Activity a) throws InterruptedException {
        // Cancelling lets the discovery timer see that discovery stopped; the loop polls at most
        // 100 times 30 ms, about 3 s, and then returns whatever status it has.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        for (int i = 0; i < 100 && !status(a).startsWith("Dohvat"); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status(a);
    }

    private static String click(Activity a, int button) {
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        // null means the click started no activity and so showed no message.
        return i == null ? null : i.getStringExtra("MESSAGE");
    }

    private static String btPrinter(Activity a) {
        // Stored address of the Bluetooth printer, empty until a pairing stores one.
        return Helpers.getInternalSetting(Helpers.getDatabase(a), "BT_PRINTER");
    }

    @Test
    public void printerSettingsListsPairsAndPrintsTestPage() throws Exception {
        BluetoothDevice pos = PrinterCapture.bluetooth("00:11:22:33:44:55", "POS-58", UNCATEGORIZED, true);
        BluetoothDevice phone = PrinterCapture.bluetooth("00:11:22:33:44:66", "Telefon", BluetoothClass.Device.PHONE_SMART, false);
        ActivityController<PrinterSettingsActivity> screen = Robolectric.buildActivity(PrinterSettingsActivity.class).setup();
        PrinterSettingsActivity a = screen.get();
        // Opening the screen starts discovery immediately.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        found(pos, phone);
        // Both found devices are counted, the phone included.
        assertEquals("Dohvat dostupnih ure\u0111aja je zavr\u0161io. Prona\u0111eno je 2 ure\u0111aja", discoveryEnded(a));
        ListView list = a.findViewById(R.id.deviceList);
        // populateItems makes the ListView build its rows, so describe can read them.
        shadowOf(list).populateItems();
        assertTrue(Screens.describe(a), Screens.describe(a).contains("POS-58\n  Uparen\n  Telefon\n  Nije uparen"));

        shadowOf(list).performItemClick(0);
        // Item 0 is the bonded POS-58, so pairing only needs to store its address.
        assertEquals("Printer je uparen s ure\u0111ajem. Isprobajte probni ispis.", click(a, R.id.btnPair));
        assertEquals("00:11:22:33:44:55", btPrinter(a));

        assertNull(click(a, R.id.btnPrint));
        // No PRINTER_CP is set, so the page arrives over the socket with the default code page's
        // byte for č.
        assertEquals(testPage("\u009f"), PrinterCapture.BLUETOOTH.received());
        screen.destroy();
    }

    @Test
    public void unbondedPrinterIsSetWhenItsBondCompletes() throws Exception {
        BluetoothDevice printer = PrinterCapture.bluetooth("00:11:22:33:44:77", "Printer", BluetoothClass.Device.Major.IMAGING, false);
        // Lets createBond succeed on this unbonded device.
        shadowOf(printer).setCreatedBond(true);
        ActivityController<PrinterSettingsActivity> screen = Robolectric.buildActivity(PrinterSettingsActivity.class).setup();
        PrinterSettingsActivity a = screen.get();
        found(printer);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // Pairing before any device is selected asks the user to tap a printer first.
        assertEquals("Molim tapnite na pisa\u010d u popisu lijevo pa onda na komandu 'UPARI'!", click(a, R.id.btnPair));

        shadowOf((ListView) a.findViewById(R.id.deviceList)).performItemClick(0);
        assertNull(click(a, R.id.btnPair));
        assertEquals(BluetoothDevice.BOND_BONDED, printer.getBondState());
        // Starting the bond stores nothing yet.
        assertEquals("", btPrinter(a));

        PrinterCapture.bond(printer);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, printer)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
        // The address is stored only once the bond-state broadcast reports BOND_BONDED.
        assertEquals("00:11:22:33:44:77", btPrinter(a));
        screen.destroy();
        // Destroying the screen unregisters every receiver it registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void withoutBluetoothOrPrinterTheScreenSaysSo() {
        ActivityController<PrinterSettingsActivity> screen = Robolectric.buildActivity(PrinterSettingsActivity.class).setup();
        PrinterSettingsActivity a = screen.get();
        // No PrinterCapture.bluetooth call in this test, so the adapter is off.
        assertEquals("Bluetooth podr\u0161ka NIJE AKTIVIRANA. Molim aktivirajte Bluetooth na Va\u0161em ure\u0111aju!", status(a));
        assertEquals("Uparivanje ure\u0111aja nije mogu\u010de. Bluetooth adapter nije uklju\u010den!", click(a, R.id.btnPair));
        assertEquals("Ispis nije mogu\u0107, pisa\u010d nije prona\u0111en. Spojite pisa\u010d na USB priklju\u010dak ili uparite "
                + "Bluettoth pisa\u010d sa  ure\u0111ajem!", click(a, R.id.btnPrint));
        screen.destroy();

        // From here on the adapter reports that Bluetooth is not supported, which the screen shows
        // differently from an adapter that is off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        a = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        assertEquals("Bluetooth NIJE dostupan na Va\u0161em ure\u0111aju. Ispis na Bluetooth pisa\u010de nije mogu\u0107!", status(a));
        assertEquals("Dovat ure\u0111aja nije mogu\u0107. Bluetooth adapter nije uklju\u010den!", click(a, R.id.btnRefresh));
    }

    @Test
    public void usbPrinterGoesAheadOfBluetoothWithItsCodePage() {
        PrinterCapture.bluetooth("00:11:22:33:44:55", "BlueTooth Printer", UNCATEGORIZED, true);
        PrinterCapture.usb();
        ActivityController<PrinterSettingsActivity> screen = Robolectric.buildActivity(PrinterSettingsActivity.class).setup();
        PrinterSettingsActivity a = screen.get();
        // PRINTER_CP is inserted after the screen opened, and the page still uses the 1250 byte,
        // so the code page is read when printing.
        Helpers.getDatabase(a).execSQL("INSERT INTO CONFIG([key],[value]) VALUES (?,?)", new Object[] { "PRINTER_CP", "1250" });

        assertNull(click(a, R.id.btnPrint));
        assertTrue(Globals.getPrintManager(a).IsPrinterAvailable());
        assertEquals(PrinterManager.PrinterType.Usb, Globals.getPrintManager(a).getPrinterType());
        assertEquals(testPage("\u00e8"), PrinterCapture.USB.received());
        // With a bonded Bluetooth printer and a USB printer both present, USB is chosen and the
        // Bluetooth capture stays empty.
        assertEquals("", PrinterCapture.BLUETOOTH.received());
        screen.destroy();
    }

    @Test
    public void bluetoothPrinterIsTheStoredOneElseAnImagingOrNamedDevice() {
        BluetoothDevice phone = PrinterCapture.bluetooth("00:11:22:33:44:66", "Telefon", BluetoothClass.Device.PHONE_SMART, true);
        PrinterManager pm = new PrinterManager(Robolectric.buildActivity(Activity.class).setup().get());
        // A bonded phone alone is not taken as a printer.
        assertNull(pm.getBTPrinterAvailable());

        BluetoothDevice named = PrinterCapture.bluetooth("00:11:22:33:44:55", "BlueTooth Printer", UNCATEGORIZED, true);
        // A bonded, uncategorized device named like a printer is picked.
        assertEquals(named, pm.getBTPrinterAvailable());

        BluetoothDevice imaging = PrinterCapture.bluetooth("00:11:22:33:44:77", "Canon", BluetoothClass.Device.Major.IMAGING, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(phone, imaging));
        // With only phone and the imaging-class device in the bonded set, the imaging one is
        // chosen.
        assertEquals(imaging, pm.getBTPrinterAvailable());

        pm.setBluettothPrinter(phone);
        // A printer stored with setBluettothPrinter wins over the class and name rules, even when
        // it is a phone.
        assertEquals(phone, pm.getBTPrinterAvailable());
    }

    @Test
    public void codePagesMapCroatianLetters() {
        String s = "\u010d\u0107\u0111\u0161\u017e\u010c\u0106\u0110\u0160\u017d.\n";
        // Each Croatian letter maps to one character in the given code page; 0 strips the
        // diacritics to ASCII, 437 uses ASCII punctuation, and 1252 is not mapped, so the result
        // is empty.
        assertEquals("\u00e8\u00e6\u00f0\u009a\u009e\u00c8\u00c6\u00d0\u008a\u008e.\n", PrinterManager.replaceCharacters(s, 1250));
        assertEquals("\u009f\u0086\u00d0\u00e7\u00a7\u00ac\u008f\u00d1\u00e6\u00a6.\n", PrinterManager.replaceCharacters(s, 852));
        assertEquals("~}|{`^]\\[@.\n", PrinterManager.replaceCharacters(s, 437));
        assertEquals("ccdszCCDSZ.\n", PrinterManager.replaceCharacters(s, 0));
        assertEquals("\u00a7", PrinterManager.replaceCharacters("\u017e", 852));
        assertEquals("", PrinterManager.replaceCharacters(s, 1252));
    }
}
