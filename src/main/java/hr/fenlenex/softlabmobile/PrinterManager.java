/*
 * Finds a receipt printer, USB first and then a bonded Bluetooth device, and keeps it as an
 * IPrinter in a static field. It builds invoices, closings and daily reports from the local SQLite
 * tables INVOICE_HEADERS, INVOICE_ITEMS and ZAKLJUCCI as text mixed with ESC/POS control bytes.
 * initPrinter picks the device and reads the paper width. Each print method first makes sure a
 * printer exists, then queries the tables and builds the text with padding helpers that all
 * measure against paperWidth. An exception while building or printing opens ConfirmActivity with
 * its message, and the method returns false. replaceCharacters and its per-codepage helpers map a
 * fixed set of characters to single characters of a target codepage.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds one Activity for settings, database and system-service access, and hands each printout to
 * IPrinter.print as a single String.
 */
public class PrinterManager
{
    /**
     * Tells which kind of device the current printer came from; it stays Unknown until
     * setUSBPrinter or setBluettothPrinter builds a printer.
     */
    public enum PrinterType
    {
        Unknown,
        Usb,
        Bluetooth
    }

    public void reloadPrinters(Activity act)
    {

    }

    /**
     * Static, so the chosen printer is shared by every PrinterManager instance, and any later
     * instance whose initPrinter finds a device replaces it for all of them.
     */
    private static IPrinter printer;
    /**
     * Per instance, unlike printer, so a new instance reports Unknown when its own detection finds
     * nothing, even if printer still holds a device set through another instance.
     */
    private PrinterType printerType = PrinterType.Unknown;
    private Activity _activity;
    /**
     * Line width in characters; every separator and column layout is computed from it. It defaults
     * to 32 and is overwritten from SIRINA_PAPIRA only on the non-USB path of initPrinter.
     */
    private int paperWidth = 32;

    /**
     * Detection runs at once, so building this touches the USB service and, when no USB device is
     * attached, the Bluetooth adapter and the database.
     */
    public PrinterManager(Activity act)
    {
        _activity = act;
        initPrinter();
    }


    /**
     * Tries USB before Bluetooth and takes the first match of either; when neither is found,
     * printer is left as it was.
     */
    private void initPrinter()
    {
        UsbDevice usbPrinter = getUsbPrinterAvailable();
        if (usbPrinter != null)
        {
            setUSBPrinter(usbPrinter);
            // Returning here skips the SIRINA_PAPIRA read below, so with a USB printer paperWidth
            // stays at 32.
            return;
        }
        else
        {
            BluetoothDevice btPrinter = getBTPrinterAvailable();
            if (btPrinter != null)
            {
                setBluettothPrinter(btPrinter); //TODO set sirina papira ovisno o printeru
            }
        }

        // An empty setting falls back to 32 columns; a non-numeric value makes parseInt throw out
        // of initPrinter, and so out of the constructor or whichever method triggered detection.
        String _paperWidth = Helpers.getSetting(_activity, "SIRINA_PAPIRA");
        if (_paperWidth.equals(""))
        {
            _paperWidth = "32";
        }
        paperWidth = Integer.parseInt(_paperWidth);

    }
    /**
     * Detects a printer lazily on first use, and can still return null when no USB or Bluetooth
     * printer is found.
     */
    public IPrinter Printer() { if (printer == null) initPrinter(); return printer; }
    public PrinterType getPrinterType()
    {
        return printerType;
    }

    /**
     * Detection is a side effect here, so a printer that appears after construction is picked up
     * on the next call while printer is still null.
     */
    public Boolean IsPrinterAvailable()
    {
        if (printer == null)
            initPrinter();
        return (printer != null);
    }

    /**
     * Any attached USB device qualifies, with no check of its class; with several devices, the
     * pick follows HashMap iteration order, which is not defined.
     */
    public UsbDevice getUsbPrinterAvailable()
    {
        UsbManager usbManager = (UsbManager) _activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevicesList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = usbDevicesList.values().iterator();
        // The first attached USB device is used as the printer
        if (deviceIterator.hasNext())
        {
            return deviceIterator.next();
        }

        return null;
    }

    /**
     * Returns null when there is no adapter, it is switched off, or nothing is bonded. Otherwise
     * the bonded device whose address equals the saved BT_PRINTER setting wins; failing that, the
     * first device of major class IMAGING or named exactly "BlueTooth Printer" is used. Example:
     * bonded A (imaging) and B (saved address, any class) gives B; with no address match it gives
     * A.
     */
    public BluetoothDevice getBTPrinterAvailable()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return null;

        if (!bluetoothAdapter.isEnabled())
            return null;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if( pairedDevices.size() == 0)
            return null;

        BluetoothDevice btPrinter = null;
        BluetoothDevice first_bt_printer = null;

        SQLiteDatabase db = Helpers.getDatabase(_activity);
        String lastUsedPrinterAddress = Helpers.getInternalSetting(db, "BT_PRINTER");
        // Iteration order of the bonded set decides which matching device counts as the first
        // fallback.
        for (BluetoothDevice bt : pairedDevices)
        {
            BluetoothClass btClass = bt.getBluetoothClass();
            String deviceHardwareAddress = bt.getAddress(); // MAC address
            String deviceHardwareName = bt.getName();

            int devClass = btClass.getMajorDeviceClass();
            if (devClass == BluetoothClass.Device.Major.IMAGING || deviceHardwareName.equals("BlueTooth Printer"))
            {

                if (first_bt_printer == null)
                {
                    first_bt_printer = bt;
                }

            }

            // The saved address takes priority over the class test, and the break ends the scan as
            // soon as it matches.
            if (lastUsedPrinterAddress.equals(deviceHardwareAddress))
            {
                btPrinter = bt;
                break;
            }

        }
        if (btPrinter == null)
            btPrinter = first_bt_printer;
        return btPrinter;
    }

    /**
     * A null argument clears the shared printer but leaves printerType as it was.
     */
    public void setUSBPrinter(UsbDevice usbPrinter)
    {
        if (usbPrinter == null)
        {
            printer = null;
            return;
        }


        // 852 is the default codepage; a PRINTER_CP value that is empty or not a number keeps it,
        // because the parse exception is swallowed.
        int codepage = 852;

        try
        {
            String posCodepage = Helpers.getSetting(_activity, "PRINTER_CP");
            if (!posCodepage.isEmpty())
            {
                codepage = Integer.parseInt(posCodepage);
            }
        }
        catch (Exception e)
        {
        }

        // The printer is built with the codepage chosen above; setContext then gets the same
        // Activity the constructor received.
        printer = new USBPrinter(usbPrinter, codepage, _activity);
        ((USBPrinter)printer).setContext(_activity);
        printerType = PrinterType.Usb;
    }
    /**
     * Besides building the printer, saves the device address as BT_PRINTER so
     * getBTPrinterAvailable prefers this device next time.
     */
    public void setBluettothPrinter(BluetoothDevice btPrinter)
    {
        int codePage = 852;
        try
        {
            String posCodepage = Helpers.getSetting(_activity, "PRINTER_CP");
            if (!posCodepage.isEmpty())
            {
                codePage = Integer.parseInt(posCodepage);
            }

            // The save sits after the codepage parse in the same try, so a non-numeric PRINTER_CP
            // skips saving the address, while the printer is still created with codepage 852.
            SQLiteDatabase db = Helpers.getDatabase(_activity);
            Helpers.saveInternalSetting(db, "BT_PRINTER", btPrinter.getAddress());
        }
        catch (Exception ex)
        {
        }
        printer = new BTPrinter(btPrinter, codePage);
        printerType = PrinterType.Bluetooth;
    }
    /**
     * Setting the print-mode byte to 0 clears every mode bit, so this one call ends text started
     * by both getDoubleSizeESC and getDoubleHeightESC.
     */
    public static String cancelDoubleSizeESC() {
        // ESC ! 0
        return new String (new byte[] { 0x1B, 0x21, 0});
    }
    public static String getDoubleSizeESC() {
        // ESC ! 0x10 – duplu height
        // ESC ! 0x20 – duplu širina
        // ESC ! 0x30 – both in one command, since a second ESC ! replaces the first

        return new String(new byte[] { 0x1B, 0x21, 0x30});

    }
    public static String getDoubleHeightESC() {
        // ESC ! 0x10 – duplu height

        return new String(new byte[] { 0x1B, 0x21, 0x10});

    }
    /**
     * Under ESC/POS, an alignment stays in effect for the following lines until another is sent,
     * which is why each section re-sends center or left before its text.
     */
    public static String getCenterESC()
    {
        //ESC a 49 -'1'
        return new String(new byte[] { 0x1B, 0x61, 49});
    }
    public static String getLeftESC()
    {
        //ESC a 48 -'0'
        return new String(new byte[] { 0x1B, 0x61, 48});
    }
    public static String getRightESC()
    {
        //ESC a 50 -'2'
        return new String(new byte[] { 0x1B, 0x61, 50});
    }
    /**
     * A count of 1 sends a bare LF. Any other count, including 0, uses ESC d with the count cast
     * to a byte, so values above 127 wrap to negative bytes (200 becomes -56).
     */
    public static String getLineFeedESC(int count)
    {
        //Line Feed
        if (count == 1)
        {
            return new String(new byte[] { 0x0A});
        }
        else
        {
            // ESC d y
            return new String(new byte[] { 0x1B, 0x64, (byte)count});

        }

    }

    /**
     * Prints the invoice with the highest rowid. Returns null rather than false when
     * INVOICE_HEADERS is empty; a failing query opens ConfirmActivity and returns false, while
     * errors inside printRacun are handled there.
     */
    public Boolean ispisZadnjegRacuna()
    {

        Cursor c;
        SQLiteDatabase db = Helpers.getDatabase(_activity);
        try {
            c = db.rawQuery("SELECT rowid FROM INVOICE_HEADERS ORDER BY rowid DESC LIMIT 1", null);
            if (c.getCount() == 0)
                return null;

            c.moveToFirst();
            Long rowid = c.getLong(c.getColumnIndex("rowid"));

            return printRacun(rowid);
        }
        catch(Exception ex)
        {
            Intent intent = new Intent(_activity, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            _activity.startActivity(intent);
        }
        return false;

    }

    /**
     * Prints one combined report over all ZAKLJUCCI rows whose datum lies in the inclusive range,
     * using printZakljucak's layout with the recap title and the range dates.
     */
    public Boolean printRekapitulacijaZakljucaka(Date datum_od, Date datum_do)
    {
        if (printer == null)
            initPrinter();
        if (printer == null)
            return false;

        Boolean rv=false;

        Cursor c;
        String sql;
        SQLiteDatabase db = Helpers.getDatabase(_activity);
        try {

            // Both bounds use the zero-padded yyyy-MM-dd HH:mm:ss form, so SQLite's text
            // comparison on datum follows time order.
            String bpsqlDateFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(datum_od);
            String bpsqlDateTo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(datum_do);

            // ORDER BY datum matters: getZakljucakPrintoutString takes the lowest invoice number
            // from the first row and the highest from the last.
            c = db.rawQuery("SELECT * FROM ZAKLJUCCI WHERE datum>=? AND datum<=? ORDER BY datum ASC", new String[]{bpsqlDateFrom, bpsqlDateTo});
            Cursor cNP = db.rawQuery("SELECT h.nacin_placanja, SUM(h.iznos) as iznos FROM INVOICE_HEADERS h INNER JOIN ZAKLJUCCI z ON z.rowid=h.zakljucak_id WHERE z.datum>=? AND z.datum<=? GROUP BY nacin_placanja", new String[]{bpsqlDateFrom, bpsqlDateTo});

            // PDV rows use their rate as sort key and PNP rows their rate plus 100, so for rates
            // below 100 every PNP row follows every PDV row (PDV 25 sorts at 25, PNP 3 at 103).
            // PNP rows report osnovica_sum 0 so the base enters the total once, and the PDV half
            // counts only invoices with klijent_u_sustavu_pdv=1.
            sql = "SELECT * FROM ("

                    + "SELECT s.stopa_pdv as sort, 'PDV ' || s.stopa_pdv || '%' as stopa_prikaz, sum(s.osn) as osn, sum(s.iznos_pdv) as pdv, sum(s.iznos_pdv) as porez_ukupno, sum(s.mpv) as mpv  ," +
                    "sum(s.osn) as osnovica_sum "

                    + "FROM INVOICE_ITEMS s INNER JOIN INVOICE_HEADERS z ON z.rowid = s.racun_id INNER JOIN ZAKLJUCCI zak ON zak.rowid=z.zakljucak_id "

                    + "WHERE zak.datum>=? AND zak.datum<=? AND z.klijent_u_sustavu_pdv=1 GROUP BY s.stopa_pdv  "

                    + "UNION ALL "

                    + "SELECT s.stopa_pp+100 as sort, 'PNP ' || s.stopa_pp || '%' as stopa_prikaz, sum(s.osn) as osn, sum(s.iznos_pp) as pdv, sum(s.iznos_pp) as porez_ukupno, sum(s.mpv) as mpv  , " +
                    "0 as osnovica_sum " +
                    "FROM INVOICE_ITEMS s INNER JOIN INVOICE_HEADERS z ON z.rowid = s.racun_id INNER JOIN ZAKLJUCCI zak ON zak.rowid=z.zakljucak_id " +
                    "WHERE s.stopa_pp<>0 AND zak.datum>=? AND zak.datum<=? GROUP BY s.stopa_pp "
                    + ")p ORDER BY sort ASC";

            String fiskaltableCursorQuery = "SELECT naziv_artikla, SUM(kolicina) as kol, SUM(kolicina*cijena) as iznos FROM INVOICE_ITEMS s INNER JOIN INVOICE_HEADERS z ON z.rowid = s.racun_id INNER JOIN ZAKLJUCCI zak ON zak.rowid=z.zakljucak_id WHERE zak.datum>=? AND zak.datum<=? GROUP BY naziv_artikla";

            String receiptString = "";

            Cursor cItem =  db.rawQuery(fiskaltableCursorQuery, new String[] { bpsqlDateFrom, bpsqlDateTo });
            // The four arguments fill the date pair of the PDV half and then the date pair of the
            // PNP half, in that order.
            Cursor cTax =  db.rawQuery(sql, new String[] { bpsqlDateFrom, bpsqlDateTo, bpsqlDateFrom, bpsqlDateTo, });
            // When no ZAKLJUCCI row is in range, the builder returns an empty string, and that
            // string is still passed to print.
            receiptString = getZakljucakPrintoutString(c, cNP, cTax, cItem, datum_od, datum_do, true);

            printer.print(receiptString);

            rv=true;
        }
        catch(Exception ex)
        {
            Intent intent = new Intent(_activity, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            _activity.startActivity(intent);
        }

        return rv;
    }


    /**
     * Prints one closing by rowid. The two new Date() values are only placeholders, because
     * getZakljucakPrintoutString reads the range dates only when rekapitulacija is true.
     */
    public Boolean printZakljucak(Long zakljID)
    {
        if (printer == null)
            initPrinter();
        if (printer == null)
            return false;

        Boolean rv=false;

        Cursor c;
        String sql;
        SQLiteDatabase db = Helpers.getDatabase(_activity);
        try {

            // The closing's own row supplies the company header, number, date and invoice range;
            // the other cursors select invoices by zakljucak_id.
            c = db.rawQuery("SELECT * FROM ZAKLJUCCI WHERE rowid=?", new String[] { zakljID.toString() });
            Cursor cNP = db.rawQuery("SELECT nacin_placanja, SUM(iznos) as iznos FROM INVOICE_HEADERS WHERE zakljucak_id=? GROUP BY nacin_placanja", new String[]{zakljID.toString()});

            // Same PDV/PNP split as the recap query, but filtered by zakljucak_id instead of a
            // datum range, so ZAKLJUCCI is not joined.
            sql = "SELECT * FROM ("

                    + "SELECT s.stopa_pdv as sort, 'PDV ' || s.stopa_pdv || '%' as stopa_prikaz, sum(s.osn) as osn, sum(s.iznos_pdv) as pdv, sum(s.iznos_pdv) as porez_ukupno, sum(s.mpv) as mpv  ," +
                    "sum(s.osn) as osnovica_sum "

                    + "FROM INVOICE_ITEMS s INNER JOIN INVOICE_HEADERS z ON z.rowid = s.racun_id "

                    + "WHERE z.zakljucak_id=? AND z.klijent_u_sustavu_pdv=1 GROUP BY s.stopa_pdv  "

                    + "UNION ALL "

                    + "SELECT s.stopa_pp+100 as sort, 'PNP '|| s.stopa_pp ||'%' as stopa_prikaz, sum(s.osn) as osn, sum(s.iznos_pp) as pdv, sum(s.iznos_pp) as porez_ukupno, sum(s.mpv) as mpv  , " +
                    "0 as osnovica_sum "

                    + "FROM INVOICE_ITEMS s INNER JOIN INVOICE_HEADERS z ON z.rowid = s.racun_id "
                    + "WHERE s.stopa_pp<>0 AND z.zakljucak_id=? GROUP BY s.stopa_pp"
                    + ")p ORDER BY sort ASC";

            // Both placeholders take the same id, one for each half of the UNION.
            Cursor cTax = db.rawQuery(sql, new String[] { zakljID.toString(), zakljID.toString(), });

            String articlesql = "SELECT naziv_artikla, SUM(kolicina) as kol, SUM(kolicina*cijena) as iznos FROM INVOICE_ITEMS s INNER JOIN INVOICE_HEADERS z ON z.rowid = s.racun_id WHERE z.zakljucak_id=? GROUP BY naziv_artikla";

            String receiptString = "";

            Cursor cItem = db.rawQuery(articlesql, new String[] { zakljID.toString() });
            receiptString = getZakljucakPrintoutString(c, cNP, cTax, cItem, new Date(), new Date(), false);

            printer.print(receiptString);

            rv=true;
        }
        catch(Exception ex)
        {
            Intent intent = new Intent(_activity, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            _activity.startActivity(intent);
        }

        return rv;
    }

    /**
     * Prints today's sales per article from every invoice dated today, whatever its closing, under
     * a company header read from Helpers.getKlijentPodaci.
     */
    public Boolean printPrometPoArtiklima()
    {
        if (printer == null)
            initPrinter();
        if (printer == null)
            return false;

        Boolean rv=false;

        Cursor c;

        SQLiteDatabase db = Helpers.getDatabase(_activity);
        try {

            Cursor ck;

            ck = Helpers.getKlijentPodaci(db);

            String firma = ck.getString(ck.getColumnIndex("naziv_firme")).toString();
            String firmaOIB = ck.getString(ck.getColumnIndex("oib_firme")).toString();
            String firmaIBAN = ck.getString(ck.getColumnIndex("iban_firme")).toString();
            String firmaAdresa = ck.getString(ck.getColumnIndex("adresa_firme")).toString();
            String firmaPosta = ck.getString(ck.getColumnIndex("posta_firme")).toString();
            String firmaMjesto = ck.getString(ck.getColumnIndex("mjesto_firme")).toString();
            String firmaPJNaziv = Helpers.getSetting(_activity, "PJ_NAZIV");

            String firmaPoslovnicaAdresa = ck.getString(ck.getColumnIndex("adresa_poslovnice")).toString();
            String firmaPoslovnicaPosta = ck.getString(ck.getColumnIndex("posta_poslovnice")).toString();
            String firmaPoslovnicaMjesto = ck.getString(ck.getColumnIndex("mjesto_poslovnice")).toString();
            String firmaPoslovnicaKbr = ck.getString(ck.getColumnIndex("kbr"));
            String valuta = Helpers.getSetting(_activity, "VALUTA");

            // An empty VALUTA setting falls back to Kn for every amount label below.
            if(valuta.isEmpty())
                valuta = "Kn";

            String receiptStart = "";
            String receiptBody = "";
            String receiptEnd = "";

            receiptStart += getCenterESC();
            receiptStart += firma + getLineFeedESC(1);
            receiptStart += firmaAdresa + getLineFeedESC(1);
            receiptStart += firmaPosta + " " + firmaMjesto + getLineFeedESC(1);
            receiptStart += "OIB: " + firmaOIB + getLineFeedESC(1);

            receiptStart += getDoubleSizeESC();
            receiptStart += firmaPJNaziv + getLineFeedESC(1);
            receiptStart += cancelDoubleSizeESC();

            // The branch lines are added only when the concatenated company address differs from
            // the branch concatenation, which also carries a space and kbr.
            if (!(firmaAdresa + firmaPosta + firmaMjesto).equals(firmaPoslovnicaAdresa + " " + firmaPoslovnicaKbr + firmaPoslovnicaPosta + firmaPoslovnicaMjesto) )
            {
                receiptStart += firmaPoslovnicaAdresa + " " + firmaPoslovnicaKbr + getLineFeedESC(1);
                receiptStart += firmaPoslovnicaPosta + " " + firmaPoslovnicaMjesto + getLineFeedESC(1);
            }


            DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"); //format
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateParserDatum = new SimpleDateFormat("yyyy-MM-dd");

            String datumIspisa = df.format(new Date());

            // Today's bounds come from formatting the current date as yyyy-MM-dd, appending a time
            // and parsing the result back; the upper bound is 23:59:00, so the range runs from
            // midnight up to that minute.
            Date pocetakDana = dateParser.parse(dateParserDatum.format(new Date()) + " 00:00:00");

            Date krajDana = dateParser.parse(dateParserDatum.format(new Date())+ " 23:59:00");

            String receiptString = "";

            // Grouping by code, name and price gives one line per distinct price, so an article
            // sold at two prices appears twice.
            c = db.rawQuery("SELECT sifra_artikla, naziv_artikla, cijena, SUM(kolicina) as kolicina, SUM(kolicina*cijena) as mpv " +
                    "FROM INVOICE_ITEMS s INNER JOIN INVOICE_HEADERS z ON z.rowid = s.racun_id WHERE z.datum>=? AND z.datum<=? " +
                    "GROUP BY sifra_artikla, naziv_artikla, cijena ORDER BY sifra_artikla, naziv_artikla" , new String[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pocetakDana), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(krajDana) });


            //Naslov
            receiptStart += getCenterESC();
            receiptStart += "PROMET PO ARTIKLIMA" + getLineFeedESC(2);
            receiptStart += getSeparatorLine('-') + getLineFeedESC(1);
            receiptStart += "NAZIV ARTIKLA  / IZNOS" + getLineFeedESC(1);

            receiptStart += getSeparatorLine('-') + getLineFeedESC(1);

            //Artikli
            receiptStart += getLeftESC();

            double total = 0;
            DecimalFormat df2 = new DecimalFormat("0.00");
            // Each article takes two lines, its name and then quantity x price = amount with the
            // currency, and total accumulates the grouped amounts.
            while (c.moveToNext())
            {
                double kol = c.getDouble(c.getColumnIndex("kolicina"));

                String kolU = df2.format(kol);
                String cijena = df2.format(c.getDouble(c.getColumnIndex("cijena")));
                String iznos = df2.format(c.getDouble(c.getColumnIndex("mpv")));

                receiptStart +=c.getString(c.getColumnIndex("naziv_artikla")) + getLineFeedESC(1);

                receiptStart += kolU + " x " + cijena + " " + valuta + " = " + iznos + " " + valuta +  getLineFeedESC(1);
                total +=c.getDouble(c.getColumnIndex("mpv"));

            }

            c.close();

            //Totali


            receiptEnd += getLeftESC();
            receiptEnd += getSeparatorLine('=') + getLineFeedESC(1);

            // The label is padded to paperWidth-10 and the amount is right-aligned in 10 columns,
            // which fills exactly one line: at width 32, "UKUPNO (Kn):" (12 characters) gets 10
            // trailing spaces to reach 22 columns, then the amount follows.
            receiptEnd += appendRight("UKUPNO (" + valuta +"):", paperWidth - 10);
            receiptEnd += appendLeft(df2.format(total), 10) + getLineFeedESC(1);

            receiptEnd += getSeparatorLine('-');

            receiptEnd += getLineFeedESC(1);

            //Ispis
            receiptEnd +=  datumIspisa + getLineFeedESC(1);


            //Copyright
            receiptEnd += getCenterESC();
            receiptEnd += Globals.getFenlenexCopyright() + getLineFeedESC(1);


            //red za odmicanje
            receiptEnd += getLineFeedESC(1);

            receiptString = receiptStart + receiptBody + receiptEnd;

            // The result of print is returned here, so a printer that reports failure yields false
            // without a ConfirmActivity message.
            rv = printer.print(receiptString);
        }
        catch(Exception ex)
        {
            Intent intent = new Intent(_activity, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            _activity.startActivity(intent);
        }

        return rv;
    }

    /**
     * Prints today's turnover per payment method from INVOICE_HEADERS, with the same day bounds
     * and header layout as printPrometPoArtiklima.
     */
    public Boolean printPromet()
    {
        if (printer == null)
            initPrinter();
        if (printer == null)
            return false;

        Boolean rv=false;

        Cursor c;
        SQLiteDatabase db = Helpers.getDatabase(_activity);
        try {

            Cursor ck;

            ck = Helpers.getKlijentPodaci(db);

            String firma = ck.getString(ck.getColumnIndex("naziv_firme")).toString();
            String firmaOIB = ck.getString(ck.getColumnIndex("oib_firme")).toString();
            String firmaIBAN = ck.getString(ck.getColumnIndex("iban_firme")).toString();
            String firmaAdresa = ck.getString(ck.getColumnIndex("adresa_firme")).toString();
            String firmaPosta = ck.getString(ck.getColumnIndex("posta_firme")).toString();
            String firmaMjesto = ck.getString(ck.getColumnIndex("mjesto_firme")).toString();
            String firmaPJNaziv = Helpers.getSetting(_activity, "PJ_NAZIV");

            String firmaPoslovnicaAdresa = ck.getString(ck.getColumnIndex("adresa_poslovnice")).toString();
            String firmaPoslovnicaPosta = ck.getString(ck.getColumnIndex("posta_poslovnice")).toString();
            String firmaPoslovnicaMjesto = ck.getString(ck.getColumnIndex("mjesto_poslovnice")).toString();
            String firmaPoslovnicaKbr = ck.getString(ck.getColumnIndex("kbr"));

            String receiptStart = "";
            String receiptBody = "";
            String receiptEnd= "";

            receiptStart += getCenterESC();
            receiptStart += firma + getLineFeedESC(1);
            receiptStart += firmaAdresa + getLineFeedESC(1);
            receiptStart += firmaPosta + " " + firmaMjesto + getLineFeedESC(1);
            receiptStart += "OIB: " + firmaOIB + getLineFeedESC(1);

            receiptStart += getDoubleSizeESC();
            receiptStart += firmaPJNaziv + getLineFeedESC(1);
            receiptStart += cancelDoubleSizeESC();

            if (!(firmaAdresa + firmaPosta + firmaMjesto).equals(firmaPoslovnicaAdresa + " " + firmaPoslovnicaKbr + firmaPoslovnicaPosta + firmaPoslovnicaMjesto) )
            {
                receiptStart += firmaPoslovnicaAdresa + " " + firmaPoslovnicaKbr + getLineFeedESC(1);
                receiptStart += firmaPoslovnicaPosta + " " + firmaPoslovnicaMjesto + getLineFeedESC(1);
            }

            DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"); //format
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateParserDatum = new SimpleDateFormat("yyyy-MM-dd");


            Date pocetakDana = dateParser.parse(dateParserDatum.format(new Date()) + " 00:00:00");

            Date krajDana = dateParser.parse(dateParserDatum.format(new Date())+ " 23:59:00");

            String receiptString = "";

            // One row per nacin_placanja with its summed iznos; a day with no invoices prints only
            // the headings and a zero total.
            c = db.rawQuery("SELECT nacin_placanja, SUM(iznos) as iznos FROM INVOICE_HEADERS WHERE datum >=? AND datum <=? GROUP BY nacin_placanja" , new String[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pocetakDana), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(krajDana) });

            receiptStart += getCenterESC();
            receiptStart += "PROMET PO NAČINIMA PLAĆANJA" + getLineFeedESC(2);
            receiptStart += getSeparatorLine('-') + getLineFeedESC(1);
            // The heading mirrors the data rows: a name column paperWidth-10 wide and an amount
            // column 10 wide.
            receiptStart += appendRight("NAČIN PLAĆANJA", paperWidth- 10);
            receiptStart += appendLeft("IZNOS", 10) + getLineFeedESC(1);

            receiptStart += getSeparatorLine('-') + getLineFeedESC(1);

            receiptStart += getLeftESC();
            double total = 0;
            DecimalFormat df2 = new DecimalFormat("0.00");

            while (c.moveToNext())
            {
                receiptStart += appendRight(c.getString(c.getColumnIndex("nacin_placanja")), paperWidth- 10);
                receiptStart += appendLeft(df2.format(c.getDouble(c.getColumnIndex("iznos"))), 10) +  getLineFeedESC(1);
                total +=c.getDouble(c.getColumnIndex("iznos"));
            }

            c.close();

            String datumIspisa = df.format(new Date());

            //Totali

            receiptEnd += getLeftESC();
            receiptEnd += getSeparatorLine('=') + getLineFeedESC(1);

            receiptEnd += appendRight("UKUPNO:", paperWidth - 10);
            receiptEnd += appendLeft(df2.format(total), 10) + getLineFeedESC(1);

            receiptEnd += getSeparatorLine('-');

            receiptEnd += getLineFeedESC(1);

            //Ispis
            receiptEnd +=  datumIspisa + getLineFeedESC(1);

            //Copyright
            receiptEnd += getCenterESC();
            receiptEnd += Globals.getFenlenexCopyright() + getLineFeedESC(1);

            //red za odmicanje
            receiptEnd += getLineFeedESC(1);

            receiptString = receiptStart + receiptBody + receiptEnd;

            rv = printer.print(receiptString);
        }
        catch(Exception ex)
        {
            Intent intent = new Intent(_activity, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            _activity.startActivity(intent);
        }

        return rv;
    }

    /**
     * Prints one invoice by rowid. If print reports success, it raises the invoice's br_kopije so
     * later prints carry a copy number.
     */
    public Boolean printRacun(Long zatPrintID)
    {
        if (printer == null)
            initPrinter();
        if (printer == null)

            return false;

        SQLiteDatabase db = Helpers.getDatabase(_activity);
        Boolean rv=false;
        Integer br_kopije=0;

        Cursor z;
        String sql;
        String receiptString = "";

        try {
            // The header row is read without checking that it exists; for a missing rowid, the
            // column reads below throw and the ConfirmActivity path runs.
            z = db.rawQuery("SELECT * FROM INVOICE_HEADERS WHERE rowid=?", new String[] { zatPrintID.toString() });
            z.moveToFirst();

            String firma = z.getString(z.getColumnIndex("naziv_firme")).toString();
            String firmaOIB = z.getString(z.getColumnIndex("oib_firme")).toString();
            String firmaIBAN = z.getString(z.getColumnIndex("iban_firme")).toString();
            String firmaAdresa = z.getString(z.getColumnIndex("adresa_firme")).toString();
            String firmaPosta = z.getString(z.getColumnIndex("posta_firme")).toString();
            String firmaMjesto = z.getString(z.getColumnIndex("mjesto_firme")).toString();
            String firmaPJ = z.getString(z.getColumnIndex("naziv_poslovnice")).toString();
            String firmaPJAdresa = z.getString(z.getColumnIndex("adresa_poslovnice")).toString();
            String firmaPJPosta = z.getString(z.getColumnIndex("posta_poslovnice")).toString();
            String firmaPJMjesto = z.getString(z.getColumnIndex("mjesto_poslovnice")).toString();
            String firmaPJOpis = z.getString(z.getColumnIndex("kbr"));

            // A non-empty kbr_dodatno is appended after a slash, so kbr 12 and kbr_dodatno A print
            // as 12/A.
            if(!z.getString(z.getColumnIndex("kbr_dodatno")).isEmpty())
                firmaPJOpis += "/" + z.getString(z.getColumnIndex("kbr_dodatno")).toString();

            String firmaPhone = Helpers.getSetting(_activity, "PJ_TEL");
            String firmaPhone2 = Helpers.getSetting(_activity, "PJ_FAX");
            String firmaEmail = Helpers.getSetting(_activity, "PJ_MAIL");

            Boolean firma_u_pdv_sustavu = z.getInt(z.getColumnIndex("klijent_u_sustavu_pdv")) == 1;
            String tipObracuna  = Helpers.getSetting(_activity,"TIP_OBRACUNA");

            String footer_tekst = Helpers.getSetting(_activity, "FOOTER_TEKST");
            String oslobodjenjePDV = Helpers.getSetting(_activity, "OSL_PDV_TEKST");

            String receiptStart = "";
            String receiptBody = "";
            String receiptEnd= "";

            receiptStart += getCenterESC();
            receiptStart += firma + getLineFeedESC(1);
            receiptStart += firmaAdresa + getLineFeedESC(1);
            receiptStart += firmaPosta + " " + firmaMjesto + getLineFeedESC(1);
            receiptStart += "OIB: " + firmaOIB + getLineFeedESC(1);

            receiptStart += getDoubleSizeESC();
            receiptStart += firmaPJ + getLineFeedESC(1);
            receiptStart += cancelDoubleSizeESC();

            if (!(firmaAdresa + firmaPosta + firmaMjesto).equals(firmaPJAdresa + " " + firmaPJOpis + firmaPJPosta + firmaPJMjesto) )
            {
                receiptStart += firmaPJAdresa + " " + firmaPJOpis + getLineFeedESC(1);
                receiptStart += firmaPJPosta + " " + firmaPJMjesto + getLineFeedESC(1);
            }
            if(!firmaPhone.isEmpty())
                receiptStart += "Tel: " + firmaPhone + getLineFeedESC(1);

            if(!firmaPhone2.isEmpty())
                receiptStart += "Fax: " + firmaPhone2 + getLineFeedESC(1);

            if(!firmaEmail.isEmpty())
                receiptStart += "Mail: " +firmaEmail + getLineFeedESC(1);

            Boolean fiskal = z.getInt(z.getColumnIndex("r1")) == 1;
            Boolean fiskalnaFormaIspis = z.getInt(z.getColumnIndex("print_r1_lines")) == 1;
            String fiskalKupcaNaziv = z.getString(z.getColumnIndex("naziv_kupca"));
            String fiskalKupcaAdresa = z.getString(z.getColumnIndex("aresa_kupca"));
            String fiskalKupcaPosta = z.getString(z.getColumnIndex("posta_kupca"));
            String fiskalKupcaMjesto = z.getString(z.getColumnIndex("mjesto_kupca"));
            String fiskalKupcaOIB = z.getString(z.getColumnIndex("oib_kupca"));

            // The invoice number joins broj_rn, pj and nu with slashes.
            String racunBroj = Integer.valueOf(z.getInt(z.getColumnIndex("broj_rn"))).toString() + "/" + z.getString(z.getColumnIndex("pj")) + "/" + z.getString(z.getColumnIndex("nu"));
            String placanje = z.getString(z.getColumnIndex("nacin_placanja"));
            String operater = z.getString(z.getColumnIndex("fiskalna_oznaka"));
            String zki = z.getString(z.getColumnIndex("zki"));
            String jir = z.getString(z.getColumnIndex("jir"));
            double ukupnoR = z.getDouble(z.getColumnIndex("iznos"));

            // String.matches needs the whole value to be T, so the IBAN line appears only when
            // fiskalna_oznaka is exactly T and the IBAN is not empty.
            if (operater.matches("T") && !firmaIBAN.isEmpty())
                receiptStart += "IBAN: " + firmaIBAN + getLineFeedESC(1);

            /*Datum i placanje*/
            receiptStart += getSeparatorLine('=') + getLineFeedESC(1);


            String brojIspis = "Broj:" + racunBroj;
            receiptStart += getLeftESC();
            // The number is padded to paperWidth-10 so the 10-character dd.MM.yyyy date ends the
            // line; the cashier name below is padded to paperWidth-8 for the 8-character HH:mm:ss
            // time.
            receiptStart += appendRight(brojIspis, paperWidth - 10);

            DateFormat df = new SimpleDateFormat("dd.MM.yyyy"); //format
            SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // datum must be stored as yyyy-MM-dd HH:mm:ss; otherwise parse throws and nothing is
            // printed.
            Date date1 = dateParser.parse(z.getString(z.getColumnIndex("datum")) );
            String datumIspisa = df.format(date1);
            receiptStart += datumIspisa + getLineFeedESC(1);

            receiptStart += appendRight(z.getString(z.getColumnIndex("naziv_blagajnika")), paperWidth - 8);

            DateFormat dfVrijeme = new SimpleDateFormat("HH:mm:ss"); //format
            String datumIspisaVrijeme = dfVrijeme.format(date1);
            receiptStart += datumIspisaVrijeme + getLineFeedESC(1);

            // br_kopije is declared outside the try so the update after printing can write
            // br_kopije+1. A first print (0) shows no KOPIJA line and stores 1; the next print
            // shows KOPIJA: 1.
            br_kopije = z.getInt(z.getColumnIndex("br_kopije"));

            if (br_kopije>0)
                receiptStart += "KOPIJA: " + Integer.valueOf(br_kopije).toString() + getLineFeedESC(1) ;

            receiptStart += getSeparatorLine('-') + getLineFeedESC(1);


            z.close();
            // iznos is computed per line as kolicina*cijena rather than read from a stored column.
            z = db.rawQuery("SELECT *, kolicina*cijena as iznos FROM INVOICE_ITEMS WHERE racun_id=?", new String[] { zatPrintID.toString() });

            DecimalFormat df2 = new DecimalFormat("0.000");
            DecimalFormat df3 = new DecimalFormat("0.00");

            String valuta = Helpers.getSetting(_activity, "VALUTA");
            if(valuta.isEmpty())
                valuta = "Kn";

            while (z.moveToNext())
            {
                double kol = z.getDouble(z.getColumnIndex("kolicina"));
                double jc = z.getDouble(z.getColumnIndex("cijena"));

                String itemLine = "";
                double ukupno = z.getDouble(z.getColumnIndex("iznos"));

                // Quantity prints with three decimals, price and amount with two: 2 x 1.5 becomes
                // 2.000 x 1.50 = 3.00 Kn.
                itemLine = df2.format(kol) + " x " + df3.format(jc) + " = " + df3.format(ukupno) + " " + valuta;

                String recipeLine = z.getString(z.getColumnIndex("naziv_artikla"));
                receiptBody += recipeLine;
                String jmj = z.getString(z.getColumnIndex("jmj"));
                // padRight right-aligns the unit after the name: at width 32, a 20-character name
                // and the unit kom get 32-20-3 = 9 spaces. If the name leaves no room, the unit
                // follows it unpadded.
                receiptBody += padRight(jmj, recipeLine.length(), 1) + getLineFeedESC(1);

                receiptBody +=itemLine + getLineFeedESC(1);
            }

            z.close();

            receiptBody += getSeparatorLine('=') + getLineFeedESC(1);
            // With Kn at width 32, "UKUPNO Kn" is 9 characters, so an amount of 125.50 gets 32-9-6
            // = 17 leading spaces and the line is exactly full.
            String Ukupno = "UKUPNO " + valuta;
            String UkupnoIspis = padRight(df3.format(ukupnoR), Ukupno.length()*1, 1);


            // Only the height is doubled, so characters keep single width and padRight's column
            // count with multiplier 1 still holds.
            receiptBody += getDoubleHeightESC();
            receiptBody += Ukupno;
            receiptBody += UkupnoIspis + getLineFeedESC(1);
            receiptBody += cancelDoubleSizeESC();

            receiptBody += getSeparatorLine('=') + getLineFeedESC(1);
            receiptBody += placanje + getLineFeedESC(1);


            receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

            // The base is gross mpv minus the tax sums, with each line's tax rounded to 4 decimals
            // and the sum to 2 (mpv 100 with PDV 20 gives osn 80). PNP rows sort after PDV rows
            // and report osnovica_sum 0. The PNP half does not join INVOICE_HEADERS, so it lists
            // PNP even when klijent_u_sustavu_pdv filters out the PDV half.
            sql = ""
                    + "SELECT * FROM ("

                    + "SELECT stopa_pdv as sort, 'PDV ' || s.stopa_pdv || '%' as stopa_prikaz, sum(mpv) - ROUND(SUM(ROUND(iznos_pdv,4)),2) - ROUND(SUM(ROUND(iznos_pp,4)),2) as osn, ROUND(sum(s.iznos_pdv),2) as pdv, ROUND(sum(s.iznos_pdv),2) as porez_ukupno, sum(s.mpv) as mpv  ," +
                    "sum(mpv) - ROUND(SUM(ROUND(iznos_pdv,4)),2) - ROUND(SUM(ROUND(iznos_pp,4)),2) as osnovica_sum "

                    + "FROM INVOICE_ITEMS s INNER JOIN INVOICE_HEADERS z ON z.rowid = s.racun_id "

                    + "WHERE s.racun_id=? AND z.klijent_u_sustavu_pdv=1 GROUP BY stopa_pdv  "

                    + "UNION ALL "

                    + "SELECT stopa_pp+100 as sort, 'PNP '|| stopa_pp ||'%' as stopa_prikaz, sum(mpv) - ROUND(SUM(ROUND(iznos_pdv,4)),2) - ROUND(SUM(ROUND(iznos_pp,4)),2) as osn, ROUND(sum(iznos_pp),4) as pdv, ROUND(sum(iznos_pp),4) as porez_ukupno, sum(mpv) as mpv  , " +
                    "0 as osnovica_sum "

                    + "FROM INVOICE_ITEMS s WHERE s.stopa_pp<>0 AND s.racun_id=? GROUP BY stopa_pp"
                    + ")p ORDER BY sort ASC";

            // Both placeholders take the invoice rowid, one for each half of the UNION.
            Cursor ctax = db.rawQuery(sql, new String[] { zatPrintID.toString(), zatPrintID.toString() });

            int lc = ctax.getCount();

            // The tax heading and the separator after the rows appear only when at least one tax
            // row exists.
            if (lc != 0)
            {
                receiptBody += "Obračun poreza" + getLineFeedESC(1);

                String stopa = "STOPA";
                // Columns are the rate, paperWidth-20 wide, then base and tax right-aligned in 10
                // columns each, giving 12+10+10 on 32-column paper.
                receiptBody += appendRight(stopa, paperWidth - 20);

                String osnovicaItem = "OSNOVICA";
                receiptBody += appendLeft(osnovicaItem, 10);

                String itemPorez = "POREZ";
                receiptBody += appendLeft(itemPorez, 10) + getLineFeedESC(1);

                receiptBody += getSeparatorLine('-') + getLineFeedESC(1);
            }

            double osnR = 0;
            double porezR = 0;

            //ZA PDV
            while (ctax.moveToNext())
            {
                String p = ctax.getString(ctax.getColumnIndex("stopa_prikaz"));
                receiptBody += appendRight(p, paperWidth - 20);

                String osnovica = df3.format(ctax.getDouble(ctax.getColumnIndex("osn")));
                receiptBody += appendLeft(osnovica, 10);

                String porez = df3.format(ctax.getDouble(ctax.getColumnIndex("pdv")));
                receiptBody += appendLeft(porez, 10) + getLineFeedESC(1);

                osnR += ctax.getDouble(ctax.getColumnIndex("osnovica_sum")) ;
                porezR += ctax.getDouble(ctax.getColumnIndex("porez_ukupno")) ;
            }

            if (lc != 0)
                receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

            // A total row is printed only for two or more tax rows; with a single row, that row is
            // already the total.
            if (ctax.getCount() > 1)
            {

                receiptBody += appendRight("UKUPNO:", paperWidth - 20);

                String ukupno = df3.format(osnR);
                receiptBody += appendLeft(ukupno, 10);

                String ukuporez = df3.format(porezR);
                receiptBody += appendLeft(ukuporez, 10) + getLineFeedESC(2);
            }

            ctax.close();

            receiptBody += getCenterESC();
            receiptBody += tipObracuna + getLineFeedESC(1);

            receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

            receiptBody += getLeftESC();

            // Below 40 columns, the ZKI and JIR labels take a line of their own so each value
            // starts on a fresh line; on wider paper, label and value share one line.
            if (paperWidth < 40)
            {
                receiptBody += "ZKI:" + getLineFeedESC(1);
            }
            else
            {
                receiptBody += "ZKI:";
            }

            receiptBody += zki + getLineFeedESC(1);

            if (paperWidth < 40)
            {
                receiptBody += "JIR:" + getLineFeedESC(1);
            }
            else
            {
                receiptBody += "JIR:";
            }
            // A JIR that is null or the literal text null is left out, while its label is still
            // printed.
            if(jir!=null && !jir.equals("null"))
                receiptBody += jir + getLineFeedESC(1);

            receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

            // The customer block prints when r1 is 1. With print_r1_lines set, the heading gets an
            // extra feed and each empty field becomes a full-width underscore row followed by two
            // feeds; without it, empty fields are skipped. An empty posta_kupca also drops
            // mjesto_kupca.
            if (fiskal) //printati R1 Ispis
            {
                receiptBody += "Podaci za R1 / R2";
                if (!fiskalnaFormaIspis)
                    receiptBody += getLineFeedESC(1);
                else
                    receiptBody += getLineFeedESC(2);

                if (!fiskalKupcaNaziv.equals(""))
                    receiptBody += fiskalKupcaNaziv + getLineFeedESC(1);
                else
                    if (fiskalnaFormaIspis)
                        receiptBody += getSeparatorLine('_') + getLineFeedESC(2);

                if (!fiskalKupcaOIB.equals(""))
                    receiptBody += "OIB: " + fiskalKupcaOIB + getLineFeedESC(1);
                else
                    if (fiskalnaFormaIspis)
                        receiptBody += getSeparatorLine('_') + getLineFeedESC(2);

                if (!fiskalKupcaAdresa.equals(""))
                    receiptBody += fiskalKupcaAdresa + getLineFeedESC(1);
                else
                    if (fiskalnaFormaIspis)
                        receiptBody += getSeparatorLine('_') + getLineFeedESC(2);

                if (!fiskalKupcaPosta.equals(""))
                    receiptBody += fiskalKupcaPosta + " " + fiskalKupcaMjesto + getLineFeedESC(1);
                else
                    if (fiskalnaFormaIspis)
                        receiptBody += getSeparatorLine('_') + getLineFeedESC(2);

                receiptBody += getSeparatorLine('-') + getLineFeedESC(1);
            }
            receiptBody += getCenterESC();

            // The OSL_PDV_TEKST text is printed only for invoices whose klijent_u_sustavu_pdv is
            // not 1.
            if (!firma_u_pdv_sustavu)
                receiptBody += oslobodjenjePDV + getLineFeedESC(1);

            if (!footer_tekst.isEmpty())
                receiptBody += footer_tekst + getLineFeedESC(2);

            receiptBody += getCenterESC();
            receiptBody += Globals.getFenlenexCopyright() + getLineFeedESC(1);

            //red za odmicanje
            receiptEnd += getLineFeedESC(1);
            receiptEnd += getLineFeedESC(1);

            receiptString = receiptStart + receiptBody + receiptEnd;

            rv = printer.print(receiptString);
        }
        catch(Exception ex){
            Intent intent = new Intent(_activity, ConfirmActivity.class);
            intent.putExtra("MESSAGE", ex.getMessage());
            _activity.startActivity(intent);
        }
        // br_kopije is updated only after print reports success; a failed update shows its
        // message, but rv stays true.
        if(rv)
        {
            try
            {
                SQLiteStatement updateStatement;
                updateStatement = db.compileStatement("UPDATE INVOICE_HEADERS SET br_kopije = ? WHERE rowid = ?");
                updateStatement.bindLong(1, br_kopije+1);
                updateStatement.bindLong(2, zatPrintID);
                updateStatement.execute();
            }
            catch(Exception ex)
            {
                Intent intent = new Intent(_activity, ConfirmActivity.class);
                intent.putExtra("MESSAGE", ex.getMessage());
                _activity.startActivity(intent);
            }
        }

        return rv;

    }

    /**
     * Returns paperWidth copies of the character with no line feed, which callers append
     * themselves.
     */
    private String getSeparatorLine(char znak)
    {
        String line = "";
        for (int i = 1; i <= paperWidth; i++)
            line += znak;
        return line;
    }

    /**
     * Adds trailing spaces until s is n characters long; a longer s is returned unchanged.
     */
    private String padLeft(String s, int n)
    {
        for (int i = 1; i <= (n - s.length()); i++)
            s = s + " ";
        return s;

    }

    /**
     * Right-aligns s in n columns with leading spaces, so 125.50 in 10 columns gets 4 spaces. A
     * longer s comes back unchanged and pushes later columns right. For an empty s, n of 0 or less
     * returns it as is, so appendLeft("", paperWidth-30) gives 2 spaces at width 32 and none below
     * 30.
     */
    private String appendLeft(String s, int n)
    {
        String spaces = "";
        if (s.length() > n)
            return s;

        for (int i = 1; i <= (n - s.length()); i++)
            spaces += " ";
        return spaces + s;
    }
    /**
     * Left-aligns s in n columns with trailing spaces, so UKUPNO: (7 characters) in 22 columns
     * gets 15; a longer s is returned unchanged.
     */
    private String appendRight(String s, int n)
    {
        if (s.length() > n)
            return s;

        while (s.length() < n)
            s += " ";
        return s;
    }

    /**
     * Right-aligns s in the space left on the line after n used columns. Each character counts as
     * sizeMultiplier columns, and the free columns are divided by the same factor. At width 32
     * with n 10 and a 5-character s, multiplier 1 gives 17 spaces and multiplier 2 gives
     * (32-10-10)/2 = 6. An s that does not fit is returned without padding.
     */
    private String padRight(String s, int n, int sizeMultiplier)
    {
        String spaces = "";
        int inputLength = s.length() * sizeMultiplier;
        int positionsLeft = (paperWidth  - n  - inputLength);
        int positionsLeftFinal = positionsLeft / sizeMultiplier;

        if (s.length()*sizeMultiplier > (paperWidth  - n - 0))
            return s;

        for (int i = 1; i <= positionsLeftFinal; i++)
            spaces += " ";
        return spaces + s;
    }

    /**
     * Builds the closing or recap text; rekapitulacija true selects the recap title, the range dates and no
     * closing number. Returns "" when c has no rows. Any exception is logged and thrown on to the
     * caller, which shows its message and returns false instead of printing. cNP, cTax and
     * cArticles are read to the end and closed here.
     */
    private String getZakljucakPrintoutString(Cursor c, Cursor cNP, Cursor cTax, Cursor cArticles, Date datum_od, Date datum_do, Boolean rekapitulacija) throws Exception
{
    String receiptString = "";
    SQLiteDatabase db = Helpers.getDatabase(_activity);
    try
    {
        // The first row of c supplies the company data, the closing number and the date for the
        // whole printout.
        if (c.getCount() == 0)
            return receiptString;
        c.moveToFirst();
        String firma = c.getString(c.getColumnIndex("naziv_firme")).toString();
        String firmaOIB = c.getString(c.getColumnIndex("oib_firme")).toString();
        String firmaIBAN = c.getString(c.getColumnIndex("iban_firme")).toString();
        String firmaAdresa = c.getString(c.getColumnIndex("adresa_firme")).toString();
        String firmaPosta = c.getString(c.getColumnIndex("posta_firme")).toString();
        String firmaMjesto = c.getString(c.getColumnIndex("mjesto_firme")).toString();
        String firmaPJNaziv = Helpers.getSetting(_activity, "PJ_NAZIV");

        String firmaPoslovnicaAdresa = c.getString(c.getColumnIndex("adresa_poslovnice")).toString();
        String firmaPoslovnicaPosta = c.getString(c.getColumnIndex("posta_poslovnice")).toString();
        String firmaPoslovnicaMjesto = c.getString(c.getColumnIndex("mjesto_poslovnice")).toString();
        String firmaPoslovnicaKbr = c.getString(c.getColumnIndex("kbr"));


        String receiptStart = "";
        String receiptBody = "";
        String receiptEnd = "";

        receiptStart += getCenterESC();
        receiptStart += firma + getLineFeedESC(1);
        receiptStart += firmaAdresa + getLineFeedESC(1);
        receiptStart += firmaPosta + " " + firmaMjesto + getLineFeedESC(1);
        receiptStart += "OIB: " + firmaOIB + getLineFeedESC(1);

        receiptStart += getDoubleSizeESC();
        receiptStart += firmaPJNaziv + getLineFeedESC(1);
        receiptStart += cancelDoubleSizeESC();

        if (!(firmaAdresa + firmaPosta + firmaMjesto).equals(firmaPoslovnicaAdresa + " " + firmaPoslovnicaKbr + firmaPoslovnicaPosta + firmaPoslovnicaMjesto) )
        {
            receiptStart += firmaPoslovnicaAdresa + " " + firmaPoslovnicaKbr + getLineFeedESC(1);
            receiptStart += firmaPoslovnicaPosta + " " + firmaPoslovnicaMjesto + getLineFeedESC(1);
        }

        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"); //format
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateParserDatum = new SimpleDateFormat("dd.MM.yyyy");

        receiptBody += getCenterESC();

        if (!rekapitulacija)
            receiptBody += "ZAKLJUČAK BLAGAJNE" + getLineFeedESC(1);
        else
            receiptBody += "REKAPITULACIJA ZAKLJUČAKA" + getLineFeedESC(1);

        // Left alignment and a blank line come before the label/value rows, so the labels padded
        // to 10 columns line up.
        receiptBody += getLeftESC() + getLineFeedESC(1);
        if(!rekapitulacija)
        {
            receiptBody += appendRight("Broj: ", 10) + c.getString(c.getColumnIndex("broj")) + getLineFeedESC(1);
        }
        // br_rn_min comes from the first row and br_rn_max from the last, so a recap over several
        // closings shows the span from the first to the last invoice number in the caller's row
        // order.
        String rb_min = c.getString(c.getColumnIndex("br_rn_min"));
        String rb_max = c.getString(c.getColumnIndex("br_rn_max"));
        if(c.getCount() >1)
        {
            c.moveToLast();
            rb_max = c.getString(c.getColumnIndex("br_rn_max"));
        }

        receiptBody += appendRight("Računi: ", 10) + rb_min + " - " + rb_max + getLineFeedESC(1);

        // The yyyy-MM-dd parser reads only the leading date of datum; DateFormat.parse ignores
        // trailing text, so a stored time part does not make it fail.
        if(!rekapitulacija)
            receiptBody += appendRight("Datum: ", 10) + dateParserDatum.format(dateParser.parse(c.getString(c.getColumnIndex("datum")))) + getLineFeedESC(1);
        else
            receiptBody += appendRight("Datum: ", 10) + dateParserDatum.format(datum_od) + "-" + dateParserDatum.format(datum_do) + getLineFeedESC(1);

        String datumIspisa = df.format(new Date());

        receiptBody += appendRight("Ispisa: ", 10) + datumIspisa + getLineFeedESC(1);

        // The register label comes from the NU setting, read through the database overload of
        // getSetting.
        receiptBody += appendRight("Blagajna: ", 10) + Helpers.getSetting(db, "NU") + getLineFeedESC(2);

        receiptBody += "Promet po načinima plaćanja:" + getLineFeedESC(1);

        receiptBody += getSeparatorLine('-') + getLineFeedESC(1);


        receiptBody += appendRight("NAČIN PLAĆANJA", paperWidth - 10);
        receiptBody += appendLeft("IZNOS", 10) + getLineFeedESC(1);

        receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

        double total = 0;
        DecimalFormat df2 = new DecimalFormat("0.00");

        // Payment rows use the same layout as printPromet, a name column paperWidth-10 wide and a
        // 10-column amount, summed into total.
        while (cNP.moveToNext())
        {
            receiptBody += appendRight(cNP.getString(cNP.getColumnIndex("nacin_placanja")), paperWidth- 10);
            receiptBody += appendLeft(df2.format(cNP.getDouble(cNP.getColumnIndex("iznos"))), 10) +  getLineFeedESC(1);
            total +=cNP.getDouble(cNP.getColumnIndex("iznos"));
        }
        receiptBody += getSeparatorLine('=') + getLineFeedESC(1);

        receiptBody += appendRight("UKUPNO:", paperWidth - 10);
        receiptBody += appendLeft(df2.format(total), 10) + getLineFeedESC(2);

        cNP.close();

        // The tax heading appears only when there are tax rows, but the separator after the rows
        // is printed either way.
        int lc = cTax.getCount();
        if (lc > 0)
        {
            receiptBody += "Obračun poreza:" + getLineFeedESC(1);

            receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

            String stopa = "POREZ";
            receiptBody += appendRight(stopa, paperWidth - 20);

            String osnovicaItem = "OSNOVICA";
            receiptBody += appendLeft(osnovicaItem, 10);

            // The header fills the whole line, so no line feed is added here
            String porezItem = "IZNOS";
            receiptBody += appendLeft(porezItem, 10);

            receiptBody += getSeparatorLine('-') + getLineFeedESC(1);
        }

        double osnR = 0;
        double porezR = 0;

        //ZA PDV
        while (cTax.moveToNext())
        {
            String p = cTax.getString(cTax.getColumnIndex("stopa_prikaz"));
            receiptBody += appendRight(p, paperWidth - 20);

            String osnovica = df2.format(cTax.getDouble(cTax.getColumnIndex("osn")));
            receiptBody += appendLeft(osnovica, 10);

            String porez = df2.format(cTax.getDouble(cTax.getColumnIndex("pdv")));
            receiptBody += appendLeft(porez, 10) + getLineFeedESC(1);

            osnR += cTax.getDouble(cTax.getColumnIndex("osnovica_sum")) ;
            porezR += cTax.getDouble(cTax.getColumnIndex("porez_ukupno")) ;
        }


        receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

        // The UKUPNO PDV row appears only for more than one tax row. It sums osnovica_sum, which
        // is 0 for PNP rows, and porez_ukupno of every row.
        if (cTax.getCount() > 1)
        {

            receiptBody += appendRight("UKUPNO PDV:", paperWidth - 20);

            String ukupno = df2.format(osnR);
            receiptBody += appendLeft(ukupno, 10);

            String ukuporez = df2.format(porezR);
            receiptBody += appendLeft(ukuporez, 10) + getLineFeedESC(2);
        }

        cTax.close();

        receiptBody += "Promet po artiklima:" + getLineFeedESC(1);

        receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

        // The article heading uses two lines: the name alone, then quantity, price and amount
        // columns indented by paperWidth-30 spaces (2 at width 32, none below 30).
        String naziv = "NAZIV ARTIKLA";
        receiptBody += naziv + getLineFeedESC(1);

        receiptBody += appendLeft("", paperWidth - 30);

        String kol = "KOLIČINA";
        receiptBody += appendLeft(kol, 10);

        String cij = "CIJENA";
        receiptBody += appendLeft(cij, 10);

        String itemIznos = "IZNOS";
        receiptBody += appendLeft(itemIznos, 10);

        receiptBody += getSeparatorLine('-') + getLineFeedESC(1);
        // total is reset so the articles total holds article amounts only, separate from the
        // payment total above.
        total = 0;
        while (cArticles.moveToNext())
        {
            double kolicina = cArticles.getDouble(cArticles.getColumnIndex("kol"));
            double itemIznos2 = 0;
            itemIznos2 = cArticles.getDouble(cArticles.getColumnIndex("iznos"));

            String recipeLine = cArticles.getString(cArticles.getColumnIndex("naziv_artikla")) + getLineFeedESC(1);
            String kolicinaSj = appendLeft(df2.format(kolicina), 10);
            String iznos = appendLeft(df2.format(itemIznos2), 10);

            // Unit price is amount over quantity. A zero quantity is treated as 1 only for this
            // division, after the quantity string is formatted, so the line shows 0.00 and a price
            // equal to the amount; kol 4 with iznos 10.00 gives 2.50.
            if (kolicina==0)
                kolicina=1;

            String cijena2 = appendLeft(df2.format(itemIznos2/kolicina), 10);

            total += itemIznos2;

            receiptBody += recipeLine;
            receiptBody += appendLeft("", paperWidth - 30);
            receiptBody += kolicinaSj;
            receiptBody += cijena2;
            receiptBody += iznos + getLineFeedESC(1);
        }

        receiptBody += getSeparatorLine('-') + getLineFeedESC(1);

        // The articles total appears only when there is more than one article row.
        if (cArticles.getCount()> 1)
        {

            receiptBody += appendRight("UKUPNO:", paperWidth - 10);
            receiptBody += appendLeft(df2.format(total), 10) + getLineFeedESC(1);
        }
        cArticles.close();

        receiptBody += getCenterESC();
        receiptBody += Globals.getFenlenexCopyright() + getLineFeedESC(1) + getLineFeedESC(1);

        //red za odmicanje
        receiptEnd += getLineFeedESC(1);

        receiptString = receiptStart + receiptBody + receiptEnd;

        return receiptString;
    }
    catch (Exception ex)
    {
        // The stack trace is logged and the exception rethrown so the caller's catch shows its
        // message.
        ex.printStackTrace();
        throw ex;
    }

}

    /**
     * Builds the output one character at a time through the table for the given codepage. Only
     * codepages 0, 852, 1250 and 437 append anything; for any other value, the loop adds nothing
     * and the result is empty.
     */
    public static String replaceCharacters(String s, int codepage)
{
    String s2 = "";
    for (int i = 0; i < s.length(); i++)
    {
        char c = s.charAt(i);
        switch (codepage)
        {
            case 0:
                s2 = s2 + replaceChar0(c);
                break;
            case 852:
                s2 = s2 + replaceChar852(c);
                break;
            case 1250:
                s2 = s2 + replaceChar1250(c);
                break;
            case 437:
                s2 = s2 + replaceChar437(c);
                break;
        }
    }

    return s2;
}

    /**
     * Maps ten specific code points to single characters for codepage 1250; every other character
     * passes through unchanged.
     */
    private static char replaceChar1250(char c)
{
    switch (c)
    {
        case 268:                c = '\310';                break;
        case 269:                c = '\350';                break;
        case 262:                c = '\306';                break;
        case 263:                c = '\346';                break;
        case 272:                c = '\320';                break;
        case 273:                c = '\360';                break;
        case 352:                c = '\212';                break;
        case 353:                c = '\232';                break;
        case 381:                c = '\216';                break;
        case 382:                c = '\236';                break;
    }
    return c;
}

    /**
     * Maps the same ten code points to plain ASCII letters; every other character passes through
     * unchanged.
     */
    private static char replaceChar0(char c)
{
    switch (c)
    {
        case 268:                c = 'C';                break;
        case 269:                c = 'c';                break;
        case 262:                c = 'C';                break;
        case 263:                c = 'c';                break;
        case 272:                c = 'D';                break;
        case 273:                c = 'd';                break;
        case 352:                c = 'S';                break;
        case 353:                c = 's';                break;
        case 381:                c = 'Z';                break;
        case 382:                c = 'z';                break;
    }
    return c;
}

    /**
     * Maps the same ten code points to ASCII punctuation characters; every other character passes
     * through unchanged.
     */
    private static char replaceChar437(char c)
{
    switch (c)
    {
        case 268:                c = '^';                break;
        case 269:                c = '~';                break;
        case 262:                c = ']';                break;
        case 263:                c = '}';                break;
        case 272:                c = '\\';                break;
        case 273:                c = '|';                break;
        case 352:                c = '[';                break;
        case 353:                c = '{';                break;
        case 381:                c = '@';                break;
        case 382:                c = '`';                break;
    }
    return c;
}

    /**
     * Maps the same ten code points to single characters for codepage 852, the default in
     * setUSBPrinter and setBluettothPrinter; every other character passes through unchanged.
     */
    private static char replaceChar852(char c)
{
    switch (c)
    {
        case 268:                c = '\254';                break;
        case 269:                c = '\237';                break;
        case 262:                c = '\217';                break;
        case 263:                c = '\206';                break;
        case 272:                c = '\321';                break;
        case 273:                c = '\320';                break;
        case 352:                c = '\346';                break;
        case 353:                c = '\347';                break;
        case 381:                c = '\246';                break;
        case 382:                c = '\247';                break;
    }
    return c;
}
}
