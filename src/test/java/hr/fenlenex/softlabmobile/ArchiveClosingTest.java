package hr.fenlenex.softlabmobile;

import static hr.fenlenex.softlabmobile.Invoicing.invoice;
import static hr.fenlenex.softlabmobile.Invoicing.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cis.CisStandIn;

/** Invoice archive (J11), storno (J12), later fiscalization (J13) and register closings (J14), from their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PrinterCapture.Socket.class, PrinterCapture.Usb.class })
public class ArchiveClosingTest extends FiscalShop {

    // Screens show dates as dd.MM.yyyy while the tables store them as yyyy-MM-dd, so both forms of
    // today are kept; both are taken once, when the class loads.
    private static final String TODAY = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    private static final String TODAY_ISO = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /** Text as the printer receives it in its code page (852). */
    private static String printed(String s) {
        // Expected text goes through the same code-page mapping as the printed bytes, so letters
        // such as č compare equal.
        return PrinterManager.replaceCharacters(s, 852);
    }

    private static String message(Intent i) {
        // Only a ConfirmActivity counts as a message; any other started screen fails here.
        assertEquals(ConfirmActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("MESSAGE");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Idles the main looper, background work running meanwhile, until the condition holds. */
    private static void until(BooleanSupplier done) {
        // Polls at most 500 times with 20 ms sleeps, about ten seconds, idling the main looper
        // each round so posted callbacks run; if the condition still fails, the final assertTrue
        // reports it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen the caller started for a result, works it and hands its result back. */
    private static Activity returning(Activity caller, Intent started, Consumer<Activity> work) {
        Activity screen = Screens.open(started);
        work.accept(screen);
        // The screen's result code and intent are passed back by hand because Robolectric does not
        // route results between activities.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /** Answers the Da/Ne question the caller asked with the button; returns the question. */
    private static String answer(Activity caller, int button) {
        Intent question = Screens.next(caller);
        // Questions are asked through AlertActivity; the clicked button decides the result sent
        // back.
        assertEquals(AlertActivity.class.getName(), question.getComponent().getClassName());
        returning(caller, question, a -> click(a, button));
        return question.getStringExtra("MESSAGE");
    }

    private static ListView list(Activity a, int id) {
        ListView list = a.findViewById(id);
        // populateItems lays out the adapter's rows so that getChildCount and getChildAt see them;
        // without it the list has no child views.
        shadowOf(list).populateItems();
        return list;
    }

    /** The archive's rows: number, date, cashier, amount, closing, payment and the JIR icon (da/ne). */
    private static String rows(Activity archive) {
        ListView list = list(archive, R.id.racuni);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // The JIR column is an image, so its state is read from the resource the drawable was
            // created from: ico_da gives "da", ico_ne gives "ne", and anything else gives "?".
            int icon = shadowOf(((ImageView) r.findViewById(R.id.imageJir)).getDrawable()).getCreatedFromResId();
            // The date cell is cut to its first ten characters, dropping the time.
            sb.append(text(r, R.id.txtBrojRn)).append(' ').append(text(r, R.id.txtDatumRn).substring(0, 10)).append(' ')
                    .append(text(r, R.id.txtBlagajnik)).append(' ').append(text(r, R.id.txtIznosRn)).append(' ')
                    .append(text(r, R.id.txtBrZak)).append(' ').append(text(r, R.id.txtPlacanje)).append(' ')
                    .append(icon == R.mipmap.ico_ne ? "ne" : icon == R.mipmap.ico_da ? "da" : "?").append('\n');
        }
        return sb.toString();
    }

    private static Activity archive() {
        return Robolectric.buildActivity(ArhivRacunaActivity.class).setup().get();
    }

    /** Reprints what the archive's Ispis started; returns the bytes printed. */
    private static String reprint(Activity archive) {
        click(archive, R.id.btnPrint);
        // Ispis opens a screen that starts another; following both runs the print, after which the
        // Bluetooth capture holds the bytes.
        Screens.next(Screens.follow(archive));
        return PrinterCapture.BLUETOOTH.received();
    }

    @Test
    public void archiveListsInvoicesWithJirStateReprintsAndSetsR1() {
        tap("Pića", "Kava");
        invoice();
        finaUrl("http://localhost:1/");
        tap("Pića", "Pivo");
        invoice();
        // From here card payments skip fiscalization. The third invoice, paid by card through the
        // Ostalo options list, shows da although the address still refuses connections, while the
        // second, made at that address, shows ne.
        db.execSQL("UPDATE PAYMENT_METHODS SET fiskalizira_se = 0 WHERE fiskalna_oznaka = 'K'");
        tap("Pića", "Kava", "Kava");
        Activity order = Robolectric.buildActivity(NarudzbaActivity.class).setup().get();
        click(order, R.id.btnOstalo);
        Activity options = Screens.follow(order);
        shadowOf(list(options, R.id.placanja)).performItemClick(1);
        Screens.next(Screens.follow(options));
        PrinterCapture.BLUETOOTH.received();

        Activity archive = archive();
        // Rows come newest first: 3.00 is two coffees at 1.50, 2.50 is one beer and 1.50 is one
        // coffee; none is closed yet.
        assertEquals("3/POS1/1 " + TODAY + " Ana Horvat 3.00 Kn Z - null Kartica da\n"
                + "2/POS1/1 " + TODAY + " Ana Horvat 2.50 Kn Z - null Gotovina ne\n"
                + "1/POS1/1 " + TODAY + " Ana Horvat 1.50 Kn Z - null Gotovina da\n", rows(archive));

        // Row 1 is invoice 2; reprinting it adds KOPIJA: 1 to the receipt.
        shadowOf(list(archive, R.id.racuni)).performItemClick(1);
        String copy = reprint(archive);
        assertTrue(copy, copy.contains(printed("Broj:2/POS1/1")) && copy.contains(printed("KOPIJA: 1\n")));

        // Row 2 is invoice 1; only its header gets r1 = 1 with the buyer's name and OIB, and no
        // other invoice gains a buyer.
        shadowOf(list(archive, R.id.racuni)).performItemClick(2);
        click(archive, R.id.btnR1Data);
        returning(archive, Screens.next(archive), r1 -> {
            ((TextView) r1.findViewById(R.id.txtNaziv)).setText("Kupac d.o.o.");
            ((TextView) r1.findViewById(R.id.txtOIB)).setText("99999999999");
            click(r1, R.id.btnOK);
        });
        assertEquals("1 Kupac d.o.o. 99999999999", query("SELECT r1 || ' ' || naziv_kupca || ' ' || oib_kupca FROM INVOICE_HEADERS WHERE broj_rn = 1"));
        assertEquals("0", query("SELECT count(*) FROM INVOICE_HEADERS WHERE broj_rn <> 1 AND naziv_kupca <> ''"));

        ((TextView) archive.findViewById(R.id.dateFrom)).setText("32.x.2026");
        // An impossible start date is refused on refresh with a message.
        click(archive, R.id.btnRefresh);
        assertEquals("Neispravno upisan početni datum !", message(Screens.next(archive)));

        // With Bluetooth off and the capture reset, printing stops at the no-printer message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PrinterCapture.reset();
        click(archive, R.id.btnPrint);
        assertEquals("Niti jedan pisač nije dostupan. Ispis računa nije moguć!", message(Screens.next(archive)));
    }

    /** Long-presses the archive's row: the storno screen it opens. */
    private static Intent longPress(Activity archive, int position) {
        ListView list = list(archive, R.id.racuni);
        // The long-click listener is called directly with the row's view, position and id, as a
        // long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return Screens.next(archive);
    }

    @Test
    public void stornoIssuesANegativeFiscalizedPrintedCopy() throws Exception {
        tap("Pića", "Kava", "Pivo");
        invoice();
        PrinterCapture.BLUETOOTH.received();
        Activity archive = archive();
        returning(archive, longPress(archive, 0), s -> {
            // The storno screen shows the long-pressed invoice: its number, its date and the 4.00
            // total for coffee plus beer.
            assertEquals("1/POS1/1 " + TODAY + " 4.00EUR", text(s, R.id.txtBrojRn) + " " + text(s, R.id.txtDatumRn) + " " + text(s, R.id.txtIznosRn));
            click(s, R.id.btnStorno);
            // Answering Ne leaves only the original invoice in the table.
            assertEquals("Želite li stornirati račun broj 1/POS1/1 od " + TODAY + "?", answer(s, R.id.btnNe));
        });
        assertEquals("1", query("SELECT count(*) FROM INVOICE_HEADERS"));

        returning(archive, longPress(archive, 0), s -> {
            click(s, R.id.btnStorno);
            answer(s, R.id.btnDa);
        });
        // The storno is fiscalized in the background, so the test waits for its JIR; answered
        // index 0 is the original invoice and index 1 is the storno.
        until(() -> !query("SELECT ifnull(jir, '') FROM INVOICE_HEADERS WHERE rowid = 2").isEmpty());
        assertEquals(cis.answered.get(1).jir(), query("SELECT jir FROM INVOICE_HEADERS WHERE rowid = 2"));
        // Every amount is negated. The total -4 is -(1.50 + 2.50). The base -3.153125 is -(1.2 +
        // 1.953125): the coffee is 1.50 / 1.25, and the beer carries 25% VAT plus 3% PNP, so it is
        // 2.50 / 1.28. VAT -0.78828125 is 25% of the base, and PNP -0.05859375 is 3% of 1.953125.
        assertEquals("2 -4 -3.153125 -0.78828125 -0.05859375 Gotovina 0",
                query("SELECT broj_rn || ' ' || iznos || ' ' || osn || ' ' || pdv || ' ' || pp || ' ' || nacin_placanja || ' ' || br_kopije FROM INVOICE_HEADERS WHERE rowid = 2"));
        // Items keep positive prices but carry quantity -1 and a negative value.
        assertEquals("Kava -1 1.5 -1.5|Pivo -1 2.5 -2.5", query("SELECT group_concat(naziv_artikla || ' ' || kolicina || ' ' || cijena || ' ' || mpv, '|') FROM INVOICE_ITEMS WHERE racun_id = 2"));
        assertTrue(cis.answered.get(1).request().contains("<tns:IznosUkupno>-4.00</tns:IznosUkupno>"));
        String zki = query("SELECT zki FROM INVOICE_HEADERS WHERE rowid = 2");

        // The archive then starts the print screen for row 2, whose receipt carries the new ZKI
        // and JIR.
        Intent print = Screens.next(archive);
        assertEquals(2L, print.getLongExtra("RNID", 0));
        Screens.next(Screens.open(print));
        String copy = PrinterCapture.BLUETOOTH.received();
        assertTrue(copy, copy.contains(printed("Broj:2/POS1/1")) && copy.contains(printed("ZKI:\n" + zki + "\nJIR:\n" + cis.answered.get(1).jir())));
        assertTrue(rows(archive).startsWith("2/POS1/1 " + TODAY + " Ana Horvat -4.00 Kn"));
    }

    @Test
    public void stornoNumbersOnThisYearsInvoiceCounterAndSignsItsNegatedTotal() throws Exception {
        tap("Pića", "Kava");
        invoice();
        // Moving the invoice and its counter back a year puts it outside the default date range,
        // so the archive is empty until the range covers last year.
        db.execSQL("UPDATE INVOICE_HEADERS SET datum = datetime(datum, '-1 year')");
        db.execSQL("UPDATE COUNTERS SET godina = godina - 1");
        Activity archive = archive();
        assertEquals("", rows(archive));
        ((TextView) archive.findViewById(R.id.dateFrom)).setText("01.01." + (YEAR - 1));
        ((TextView) archive.findViewById(R.id.dateTo)).setText("31.12." + (YEAR - 1));
        click(archive, R.id.btnRefresh);
        returning(archive, longPress(archive, 0), s -> {
            click(s, R.id.btnStorno);
            answer(s, R.id.btnDa);
        });
        until(() -> !query("SELECT ifnull(jir, '') FROM INVOICE_HEADERS WHERE rowid = 2").isEmpty());
        assertEquals(2L, Screens.next(archive).getLongExtra("RNID", 0));
        // Both the original and the storno received a JIR, in that order.
        assertEquals(cis.answered.get(0).jir() + " " + cis.answered.get(1).jir(), query("SELECT group_concat(jir, ' ') FROM INVOICE_HEADERS ORDER BY rowid"));
        tap("Pića", "Pivo");
        invoice();
        // The storno took number 1 on this year's counter and the next invoice took 2. Counters
        // hold the number to use next: 2 for last year and 3 for this year.
        assertEquals("1 -1.5|2 2.5", query("SELECT group_concat(broj_rn || ' ' || iznos, '|') FROM INVOICE_HEADERS WHERE rowid > 1"));
        assertEquals("2 " + (YEAR - 1) + "|3 " + YEAR, query("SELECT group_concat(broj || ' ' || godina, '|') FROM COUNTERS WHERE tip = 1002 ORDER BY godina"));

        // The signed ZKI input ends with number 1, premises POS1, device 1 and the negated total
        // -1.50.
        assertEquals(expectedZki(2, "1POS11-1.50"), query("SELECT zki FROM INVOICE_HEADERS WHERE rowid = 2"));
    }

    @Test
    public void stornoAfterTheArchiveIsRecreatedCopiesTheLongPressedInvoice() {
        tap("Pića", "Kava");
        invoice();
        tap("Pića", "Pivo");
        invoice();
        ActivityController<ArhivRacunaActivity> archive = Robolectric.buildActivity(ArhivRacunaActivity.class).setup();
        // The storno intent is taken before recreate and its result goes to the recreated
        // activity. The new row 3, numbered 3, still copies invoice 1, the coffee.
        Intent storno = longPress(archive.get(), 1);
        returning(archive.recreate().get(), storno, s -> {
            click(s, R.id.btnStorno);
            answer(s, R.id.btnDa);
        });
        // Three answers: the two invoices and the storno.
        until(() -> cis.answered.size() == 3);
        assertEquals("3 -1.5 Kava -1", query("SELECT broj_rn || ' ' || iznos || ' ' || (SELECT group_concat(naziv_artikla || ' ' || kolicina) "
                + "FROM INVOICE_ITEMS WHERE racun_id = 3) FROM INVOICE_HEADERS WHERE rowid = 3"));
    }

    /** Opens later fiscalization from the archive, checks the count it shows, taps its button and waits for the end. */
    private static Activity fiscalizeLater(Activity archive, int count) {
        click(archive, R.id.btnFiskaliziraj);
        return returning(archive, Screens.next(archive), f -> {
            // The unverified count leads txtInfo, and an enabled btnBack marks the end of sending.
            assertTrue(text(f, R.id.txtInfo).startsWith("Ukupno neovjerenih računa " + count + "."));
            click(f, R.id.btnSend);
            until(() -> f.findViewById(R.id.btnBack).isEnabled());
        });
    }

    @Test
    public void laterFiscalizationSendsInvoicesWithoutJirMarkedLate() throws Exception {
        // Port 1 on localhost refuses connections, so both invoices are saved without a JIR and
        // invoice returns the failure message.
        finaUrl("http://localhost:1/");
        for (String article : new String[] { "Kava", "Pivo" }) {
            tap("Pića", article);
            assertTrue(message(invoice()).startsWith("Fiskalizacija računa nije uspjela. Greška: Connection refused"));
        }
        finaUrl(cis.url());
        Activity archive = archive();
        assertTrue(rows(archive).matches("(?s)2/POS1/1 .* ne\n1/POS1/1 .* ne\n"));

        Activity later = fiscalizeLater(archive, 2);
        assertTrue(later.isFinishing());
        assertEquals(2, cis.answered.size());
        for (CisStandIn.Answer a : cis.answered) {
            // Every resent request sets NakDost to true.
            assertTrue(a.request(), a.request().contains("<tns:NakDost>true</tns:NakDost>"));
        }
        assertEquals(cis.answered.get(0).jir() + " " + cis.answered.get(1).jir(), query("SELECT group_concat(jir, ' ') FROM INVOICE_HEADERS ORDER BY rowid"));
        assertTrue(rows(archive).matches("(?s)2/POS1/1 .* da\n1/POS1/1 .* da\n"));

        // With nothing left unverified, the button opens a screen that only says so.
        click(archive, R.id.btnFiskaliziraj);
        Activity none = Screens.follow(archive);
        assertEquals("U ovom trenutku nema računa koji nisu ovjereni od strane porezne uprave.", text(none, R.id.txtInfo));
    }

    @Test
    public void laterFiscalizationErrorStaysOnTheScreen() {
        db.execSQL("UPDATE BUSINESS_PREMISES SET oib_firme = '98765432106'");
        finaUrl("http://localhost:1/");
        tap("Pića", "Kava");
        invoice();
        finaUrl(cis.url());
        Activity later = fiscalizeLater(archive(), 1);
        // On that error the screen stays open with the message and the invoice keeps no JIR.
        assertFalse(later.isFinishing());
        assertEquals("s005 OIB iz poruke zahtjeva nije jednak OIB-u iz certifikata.", text(later, R.id.txtInfo));
        assertEquals("", query("SELECT ifnull(jir, '') FROM INVOICE_HEADERS"));

        // After the invoice's own OIB is corrected, a second send on the same screen succeeds and
        // closes it; answered index 0 is the refused try and index 1 the accepted one.
        db.execSQL("UPDATE INVOICE_HEADERS SET oib_firme = '12345678901'");
        click(later, R.id.btnSend);
        until(later::isFinishing);
        assertEquals(cis.answered.get(1).jir(), query("SELECT jir FROM INVOICE_HEADERS"));
    }

    @Test
    public void closingsPerDayArePrintedAndRecapped() {
        tap("Pića", "Kava");
        invoice();
        tap("Pića", "Pivo");
        invoice();
        // Moving invoice 1 to 31.12.2025 spreads unclosed turnover over two dates, and one closing
        // is made per date.
        db.execSQL("UPDATE INVOICE_HEADERS SET datum = '2025-12-31 10:00:00' WHERE rowid = 1");
        PrinterCapture.BLUETOOTH.received();
        Activity closings = Robolectric.buildActivity(ArhivZakActivity.class).setup().get();
        click(closings, R.id.btnZakljuci);
        assertEquals("Želite li zaključiti blagajnu za datume: 31.12.2025," + TODAY + "?", answer(closings, R.id.btnDa));
        assertEquals("Zaključak blagajne je završen!", message(Screens.next(closings)));
        ((TextView) closings.findViewById(R.id.dateFrom)).setText("31.12.2025");
        click(closings, R.id.btnRefresh);
        ListView list = list(closings, R.id.listZak);
        assertEquals(2, list.getChildCount());
        // Each year numbers its closings from 1, and the list shows the newer one first.
        assertEquals("1-" + YEAR + " " + TODAY + " 2/POS1/1 - 2/POS1/1 2.50", row(list.getChildAt(0)));
        assertEquals("1-2025 31.12.2025 1/POS1/1 - 1/POS1/1 1.50", row(list.getChildAt(1)));
        // Invoice 1 belongs to closing 1, the 2025 one, and invoice 2 to closing 2.
        assertEquals("1 2", query("SELECT group_concat(zakljucak_id, ' ') FROM INVOICE_HEADERS ORDER BY rowid"));

        // Row 1 is the 2025 closing: 1.50 cash, VAT base 1.20 and VAT 0.30, since 1.50 / 1.25 =
        // 1.20.
        shadowOf(list).performItemClick(1);
        click(closings, R.id.btnPrintZak);
        String closing = PrinterCapture.BLUETOOTH.received();
        for (String part : new String[] { "ZAKLJUČAK BLAGAJNE", "Broj:     1-2025\nRačuni:   1/POS1/1 - 1/POS1/1\nDatum:    31.12.2025\n",
                "Gotovina                    1.50\n", "PDV 25%           1.20      0.30\n", "Kava\n        1.00      1.50      1.50\n" }) {
            assertTrue(closing, closing.contains(printed(part)));
        }
        // The recap sums both closings: 4.00 cash, VAT 3.15 and 0.79, PNP 1.95 and 0.06, which are
        // the invoice figures rounded to two places.
        click(closings, R.id.btnIspisRekap);
        String recap = PrinterCapture.BLUETOOTH.received();
        for (String part : new String[] { "REKAPITULACIJA ZAKLJUČAKA", "Računi:   1/POS1/1 - 2/POS1/1\nDatum:    31.12.2025-" + TODAY + "\n",
                "Gotovina                    4.00\n", "PDV 25%           3.15      0.79\nPNP 3%            1.95      0.06\n",
                "Kava\n        1.00      1.50      1.50\nPivo\n        1.00      2.50      2.50\n" }) {
            assertTrue(recap, recap.contains(printed(part)));
        }
        // With the closing's IBAN cleared, printing stops with a message about the null value and
        // nothing reaches the printer.
        db.execSQL("UPDATE ZAKLJUCCI SET iban_firme = NULL");
        click(closings, R.id.btnPrintZak);
        assertTrue(message(Screens.next(closings)).contains("is null"));
        assertEquals("", PrinterCapture.BLUETOOTH.received());

        // Everything is closed, so a new closing is refused.
        click(closings, R.id.btnZakljuci);
        assertEquals("Zaključak blagajne nije potreban. U ovom trenutku nema nezaključenog prometa!", message(Screens.next(closings)));
    }

    @Test
    public void closingsCountPerYearAndTakeOnlyUnclosedInvoicesWithTheirItemTotals() {
        // A 2025 closing counter at 5 makes the closings of the two June invoices 5-2025 and
        // 6-2025.
        db.execSQL("INSERT INTO COUNTERS (broj, godina, pj, nu, tip) VALUES (5, 2025, 'POS1', NULL, 3018)");
        tap("Pića", "Kava");
        invoice();
        tap("Pića", "Kava");
        invoice();
        tap("Pića", "Kava", "Pivo");
        invoice();
        // '2025-06-0' || rowid gives invoice 1 the date 2025-06-01 and invoice 2 the date
        // 2025-06-02.
        db.execSQL("UPDATE INVOICE_HEADERS SET datum = '2025-06-0' || rowid || ' 10:00:00' WHERE rowid < 3");
        Activity closings = Robolectric.buildActivity(ArhivZakActivity.class).setup().get();
        click(closings, R.id.btnZakljuci);
        answer(closings, R.id.btnDa);
        Screens.next(closings);
        tap("Pića", "Pivo");
        invoice();
        click(closings, R.id.btnZakljuci);
        // Only invoice 4 is unclosed, so the second closing asks for today alone and takes only
        // that invoice as number 2 with 2.50; invoice 3 stays in closing 1 with 4.00.
        assertEquals("Želite li zaključiti blagajnu za datume: " + TODAY + "?", answer(closings, R.id.btnDa));

        assertEquals("5-2025 2025-06-01 1.5 1.2 0.3 0 1/POS1/1 1/POS1/1|6-2025 2025-06-02 1.5 1.2 0.3 0 2/POS1/1 2/POS1/1|"
                + "1-" + YEAR + " " + TODAY_ISO + " 4 3.153125 0.78828125 0.05859375 3/POS1/1 3/POS1/1|2-" + YEAR + " " + TODAY_ISO + " 2.5 1.953125 0.48828125 0.05859375 4/POS1/1 4/POS1/1",
                query("SELECT group_concat(broj || ' ' || substr(datum, 1, 10) || ' ' || iznos || ' ' || osn || ' ' || pdv || ' ' || pp || ' ' "
                        + "|| br_rn_min || ' ' || br_rn_max, '|') FROM ZAKLJUCCI ORDER BY rowid"));
        assertEquals("1 2 3 4", query("SELECT group_concat(zakljucak_id, ' ') FROM INVOICE_HEADERS ORDER BY rowid"));
        // Counters hold the next number: 7 after 5 and 6 in 2025, and 3 after 1 and 2 this year.
        assertEquals("7 2025|3 " + YEAR, query("SELECT group_concat(broj || ' ' || godina, '|') FROM COUNTERS WHERE tip = 3018 ORDER BY godina"));
    }

    private static String row(View r) {
        // A closing row: number, date, invoice range and total.
        return text(r, R.id.txtBrojRn) + " " + text(r, R.id.txtDatumZak) + " " + text(r, R.id.txtRacuni) + " " + text(r, R.id.txtIznosZak);
    }
}
