/*
 * Drives order entry, invoicing, order options and R1 buyer data through the app's own screens
 * under Robolectric, with the printer socket and USB classes shadowed by PrinterCapture so printed
 * text can be read back. The base class FiscalShop supplies the database handle db, the query
 * helper, the recorded fiscal replies in cis and the fiscal helpers finaUrl and expectedZki.
 * Articles are put on the order by tapping them through Invoicing.tap, and invoice() taps Račun
 * and follows the invoice screen to the intent it ends with. Each test then checks
 * INVOICE_HEADERS, INVOICE_ITEMS and COUNTERS, the replies in cis, and the captured printer output
 * compared through printed().
 */
package hr.fenlenex.softlabmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static hr.fenlenex.softlabmobile.Invoicing.button;
import static hr.fenlenex.softlabmobile.Invoicing.invoice;
import static hr.fenlenex.softlabmobile.Invoicing.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;


/** Order entry (J7), invoicing (J8), order options (J9) and R1 data (J10), run from their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PrinterCapture.Socket.class, PrinterCapture.Usb.class })
public class OrderInvoiceTest extends FiscalShop {

    /** Text as the printer receives it in its code page (852). */
    private static String printed(String s) {
        // Expected text goes through the same code page 852 replacement as the printed text, so
        // strings with Croatian letters match the captured bytes.
        return PrinterManager.replaceCharacters(s, 852);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String message(Intent i) {
        assertEquals(ConfirmActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("MESSAGE");
    }

    // populateItems makes the ListView build its rows under Robolectric, and performItemClick
    // needs those rows before it can click one.
    private static ListView items(Activity order) {
        ListView list = order.findViewById(R.id.narudzba);
        shadowOf(list).populateItems();
        return list;
    }

    // Worked totals: Kava twice at 1.50 is 3.00 and Pivo raised to 2 at 2.50 is 5.00, so 8.00 in
    // all; Kava cut to 1 at 1.60 gives 6.60; deleting Pivo leaves 1.60.
    @Test
    public void orderEntryAddsRaisesEditsAndDeletesItems() {
        Activity arts = tap("Pića", "Kava", "Kava", "Pivo");
        // A repeated tap raises the count on the same button, shown as " (2)" before the name.
        assertEquals(" (2)\nKava", button(arts, "Kava").getText().toString());

        button(arts, "Pivo").performLongClick();
        Intent edit = Screens.next(arts);
        Activity item = Screens.open(edit);
        assertEquals("Pivo 1.000 2.50", text(item, R.id.textArt) + " " + text(item, R.id.txtKolicina) + " " + text(item, R.id.txtCijena));
        item.findViewById(R.id.btnPlus).performClick();
        item.findViewById(R.id.btnOK).performClick();
        // Robolectric does not hand the edit screen's result back by itself, so receiveResult
        // delivers RESULT_OK to the articles screen, which then shows two Pivo.
        shadowOf(arts).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals(" (2)\nPivo", button(arts, "Pivo").getText().toString());

        arts.findViewById(R.id.btnNarudzba).performClick();
        Activity order = Screens.follow(arts);
        assertEquals("8.00 Kn", text(order, R.id.txtTotal));
        // Row 0 is Kava, the first article ordered; row 1, deleted below, is Pivo.
        shadowOf(items(order)).performItemClick(0);
        item = Screens.follow(order);
        item.findViewById(R.id.btnMinus).performClick();
        ((TextView) item.findViewById(R.id.txtCijena)).setText("1.60");
        ((TextView) item.findViewById(R.id.txtOpis)).setText("Kava s mlijekom");
        item.findViewById(R.id.btnOK).performClick();
        order = Screens.follow(item);
        assertTrue(Screens.describe(order), Screens.describe(order).contains("Kava s mlijekom\n  1.000 x 1.60 = 1.60"));
        assertEquals("6.60 Kn", text(order, R.id.txtTotal));

        shadowOf(items(order)).performItemClick(1);
        item = Screens.follow(order);
        item.findViewById(R.id.btnBrisi).performClick();
        Intent confirm = Screens.next(item);
        assertEquals("Želite li obrisati stavku?", confirm.getStringExtra("MESSAGE"));
        // The deletion happens only after the confirmation screen returns RESULT_OK.
        shadowOf(item).receiveResult(confirm, Activity.RESULT_OK, null);
        order = Screens.follow(item);
        assertEquals("1.60 Kn", text(order, R.id.txtTotal));
        // The database keeps one item row with the edited name, quantity 1 and amount 1.6.
        assertEquals("1 Kava s mlijekom 1 1.6", query("SELECT count(*) || ' ' || group_concat(naziv_artikla || ' ' || kolicina || ' ' || mpv) FROM INVOICE_ITEMS"));
    }

    // Kava 2 × 1.50 + Pivo 2.50 + Sendvič šunka 3.00 give 8.50. Invoice 1 for POS1 and device 1 is
    // paid in cash (G), fiscalised with a 32-digit hex ZKI and the JIR from the single reply, and
    // printed.
    @Test
    public void invoiceIsNumberedFiscalizedAndPrinted() {
        tap("Pića", "Kava", "Kava", "Pivo");
        Activity arts = tap("Hrana", "Sendvič šunka");
        arts.findViewById(R.id.btnNarudzba).performClick();
        Intent end = invoice(Screens.follow(arts));
        assertEquals(OdabirGrupeActivity.class.getName(), end.getComponent().getClassName());

        assertEquals("1 POS1 1 Gotovina G 8.5 P 0 3", query("SELECT broj_rn || ' ' || pj || ' ' || nu || ' ' || nacin_placanja || ' ' "
                + "|| fiskalna_oznaka || ' ' || iznos || ' ' || ozn_slijed || ' ' || r1 || ' ' || (SELECT count(*) FROM INVOICE_ITEMS WHERE racun_id = h.rowid) FROM INVOICE_HEADERS h"));
        // After invoice 1, the counter for POS1, device 1 and type 1002 holds 2.
        assertEquals("2", query("SELECT broj FROM COUNTERS WHERE pj = 'POS1' AND nu = 1 AND tip = 1002"));
        String zki = query("SELECT zki FROM INVOICE_HEADERS");
        assertTrue(zki, zki.matches("[0-9a-f]{32}"));
        assertEquals(1, cis.answered.size());
        String jir = cis.answered.get(0).jir();
        assertEquals(jir, query("SELECT jir FROM INVOICE_HEADERS"));
        String request = query("SELECT fina_request FROM INVOICE_HEADERS");
        assertTrue(request, request.startsWith("<tns:RacunZahtjev") && request.contains("<tns:ZastKod>" + zki + "</tns:ZastKod>")
                && request.contains("<tns:IznosUkupno>8.50</tns:IznosUkupno>"));

        String receipt = PrinterCapture.BLUETOOTH.received();
        // Tax lines traced: Pivo 2.50 / 1.28 = 1.95 base for both 25% VAT and 3% PNP (0.06); Kava
        // 3.00 / 1.25 = 2.40; so the 25% base is 4.35 with 1.09 VAT; Sendvič 3.00 / 1.13 = 2.65
        // base with 0.35 VAT.
        for (String part : new String[] { "FIRMA d.o.o.\nIlica 1\n10000 Zagreb\nOIB: 12345678901\n", "Broj:1/POS1/1         ",
                "Kava                         kom\n2.000 x 1.50 = 3.00 EUR\nPivo                         kom\n1.000 x 2.50 = 2.50 EUR\n"
                        + "Sendvič šunka                kom\n1.000 x 3.00 = 3.00 EUR\n",
                "UKUPNO EUR                  8.50", "PDV 13%           2.65      0.35\nPDV 25%           4.35      1.09\nPNP 3%            1.95      0.06\n",
                "ZKI:\n" + zki + "\nJIR:\n" + jir + "\n" }) {
            assertTrue(receipt, receipt.contains(printed(part)));
        }
    }

    /** Opens the order options from the order screen. */
    private static Activity options() {
        Activity order = Robolectric.buildActivity(NarudzbaActivity.class).setup().get();
        order.findViewById(R.id.btnOstalo).performClick();
        return Screens.follow(order);
    }

    /** Idles the main looper, background work running meanwhile, until the condition holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    // Invoice 1 is Kava 1.50 in cash; invoice 2 is Pivo 2 × 2.50 paid through the second payment
    // method (Kartica, K), so the turnover is 1.50 + 5.00 = 6.50.
    @Test
    public void orderOptionsPayByCardReprintLastAndPrintTurnover() throws Exception {
        tap("Pića", "Kava");
        invoice();
        tap("Pića", "Pivo", "Pivo");
        Activity options = options();
        ListView methods = options.findViewById(R.id.placanja);
        shadowOf(methods).populateItems();
        shadowOf(methods).performItemClick(1);
        assertEquals(OdabirGrupeActivity.class.getName(), Screens.next(Screens.follow(options)).getComponent().getClassName());
        assertEquals("2 Kartica K 5", query("SELECT broj_rn || ' ' || nacin_placanja || ' ' || fiskalna_oznaka || ' ' || iznos FROM INVOICE_HEADERS WHERE rowid = 2"));
        // The second reply in cis belongs to invoice 2, so the replies are recorded in order.
        assertEquals(cis.answered.get(1).jir(), query("SELECT jir FROM INVOICE_HEADERS WHERE rowid = 2"));
        assertTrue(PrinterCapture.BLUETOOTH.received().contains(printed("Broj:2/POS1/1")));

        options.findViewById(R.id.btnIspisZadnjegRn).performClick();
        // Reprinting the last invoice prints it again marked "KOPIJA: 1" and finishes the screen
        // it opened.
        until(Screens.follow(options)::isFinishing);
        String copy = PrinterCapture.BLUETOOTH.received();
        assertTrue(copy, copy.contains(printed("Broj:2/POS1/1")) && copy.contains(printed("KOPIJA: 1\n")));

        // Old dialogs are cleared first, so getLatestAlertDialog is non-null only once the
        // turnover screen shows its question.
        ShadowAlertDialog.reset();
        options.findViewById(R.id.btnIspisStanja).performClick();
        Activity print = Screens.follow(options);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ispiši promet po artiklima?", shadowOf(question).getMessage().toString());
        // The turnover by payment method is printed before the question is answered.
        String turnover = PrinterCapture.BLUETOOTH.received();
        assertTrue(turnover, turnover.contains(printed("Gotovina                    1.50\nKartica                     5.00\n"))
                && turnover.contains(printed("UKUPNO:                     6.50\n")));
        // Answering yes prints the turnover per article and then finishes the print screen.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(print::isFinishing);
        String perArticle = PrinterCapture.BLUETOOTH.received();
        assertTrue(perArticle, perArticle.contains(printed("PROMET PO ARTIKLIMA")) && perArticle.contains(printed(
                "Kava\n1.00 x 1.50 EUR = 1.50 EUR\nPivo\n2.00 x 2.50 EUR = 5.00 EUR\n")));
    }

    // The buyer typed on the R1 screen is used only by the next invoice; after that invoice the
    // held header has no data.
    @Test
    public void r1BuyerIsCarriedOntoTheNextInvoiceAndKnownPartnerFilledIn() {
        Activity options = options();
        options.findViewById(R.id.btnR1Data).performClick();
        Activity r1 = Screens.follow(options);
        int[] fields = { R.id.txtNaziv, R.id.txtOIB, R.id.txtAdresa, R.id.txtPosta, R.id.txtMjesto };
        String[] buyer = { "Kupac d.o.o.", "99999999999", "Savska 5", "10000", "Zagreb" };
        for (int i = 0; i < fields.length; i++) {
            ((TextView) r1.findViewById(fields[i])).setText(buyer[i]);
        }
        r1.findViewById(R.id.btnOK).performClick();
        assertTrue(r1.isFinishing());

        tap("Pića", "Kava");
        invoice();
        // The next invoice gets r1 = 1 and the buyer's name, OIB and address.
        assertEquals("1 Kupac d.o.o. 99999999999 Savska 5", query("SELECT r1 || ' ' || naziv_kupca || ' ' || oib_kupca || ' ' || aresa_kupca FROM INVOICE_HEADERS"));
        String receipt = PrinterCapture.BLUETOOTH.received();
        assertTrue(receipt, receipt.contains(printed("Podaci za R1 / R2\nKupac d.o.o.\nOIB: 99999999999\nSavska 5\n10000 Zagreb\n")));
        assertFalse(Helpers.getInvoiceHeader().hasData());

        r1 = Robolectric.buildActivity(R1DataActivity.class).setup().get();
        TextView oib = r1.findViewById(R.id.txtOIB);
        oib.setText("99999999999");
        // Moving focus from the OIB field to the name field fills in the other fields of the buyer
        // stored by the earlier invoice.
        oib.requestFocus();
        r1.findViewById(R.id.txtNaziv).requestFocus();
        assertEquals("Kupac d.o.o. Savska 5 10000 Zagreb", text(r1, R.id.txtNaziv) + " " + text(r1, R.id.txtAdresa) + " "
                + text(r1, R.id.txtPosta) + " " + text(r1, R.id.txtMjesto));
    }

    // After the screen is destroyed, its txtPrijavljen label must not show a user set afterwards,
    // even after 1.5 s of real time between two looper idles; so no update of a destroyed screen
    // keeps running.
    @Test
    public void closedInvoiceScreenStopsItsClock() throws Exception {
        tap("Pića", "Kava");
        Activity order = Robolectric.buildActivity(NarudzbaActivity.class).setup().get();
        order.findViewById(R.id.btnPrint).performClick();
        ActivityController<PrintRacunActivity> screen = Robolectric.buildActivity(PrintRacunActivity.class, Screens.next(order)).setup();
        assertEquals(OdabirGrupeActivity.class.getName(), Screens.next(screen.get()).getComponent().getClassName());
        screen.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Globals.setLoggedUser("Nitko");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text(screen.get(), R.id.txtPrijavljen).contains("Nitko"));
    }

    @Test
    public void invoiceRefusedWithoutCashMethodOrItemsAndUnfiscalizedWhenClientDoesNotFiscalize() {
        // Relabelling the cash method G as T leaves no cash method, and invoicing is refused; with
        // G restored, an order without items is refused too.
        db.execSQL("UPDATE PAYMENT_METHODS SET fiskalna_oznaka = 'T' WHERE fiskalna_oznaka = 'G'");
        assertTrue(message(invoice()).startsWith("Izdavanje računa nije moguće. Gotovinski način plaćanja ne postoji."));
        db.execSQL("UPDATE PAYMENT_METHODS SET fiskalna_oznaka = 'G' WHERE fiskalna_oznaka = 'T'");
        assertEquals("Izdavanje računa nije moguće. Račun nema upisane stavke!", message(invoice()));

        tap("Pića", "Kava");
        // With fiskalizira = 0 the invoice is still numbered and printed, but it keeps an empty
        // ZKI and a null JIR (ifnull shows 1), and no request reaches cis.
        db.execSQL("UPDATE BUSINESS_PREMISES SET fiskalizira = 0");
        Activity order = Robolectric.buildActivity(NarudzbaActivity.class).setup().get();
        order.findViewById(R.id.btnPrint).performClick();
        Intent print = Screens.next(order);
        assertEquals(OdabirGrupeActivity.class.getName(), Screens.next(Screens.open(print)).getComponent().getClassName());
        assertEquals("1 Gotovina  1", query("SELECT broj_rn || ' ' || nacin_placanja || ' ' || zki || ' ' || ifnull(jir, 1) FROM INVOICE_HEADERS"));
        assertTrue(cis.answered.isEmpty());
        assertTrue(PrinterCapture.BLUETOOTH.received().contains(printed("Broj:1/POS1/1")));
        // Opening the same print intent again creates no second invoice, because the order was
        // already processed.
        assertTrue(message(Screens.next(Screens.open(print))).startsWith("Račun nije kreiran jer je već obrađen ili nema upisane stavke."));

        // With an empty company OIB, invoicing is refused and INVOICE_HEADERS still holds only the
        // one invoice.
        db.execSQL("UPDATE BUSINESS_PREMISES SET oib_firme = ''");
        tap("Pića", "Kava");
        assertEquals("Poslovni subjekt nema upisan OIB. Kreiranje računa nije moguće!", message(invoice()));
        assertEquals("1", query("SELECT count(*) FROM INVOICE_HEADERS"));
    }

    // Amounts traced: Pivo 2 × 2.50 = 5, and 5 / 1.28 = 3.90625 base, 25% = 0.9765625, 3% =
    // 0.1171875. A third Pivo at the new price of 3 gets its own row. Kava, added after leaving
    // the VAT system, has rate 0 and its whole 1.5 as base.
    @Test
    public void itemAmountsSplitOutTaxesPerPriceAndVatStatus() {
        Activity arts = tap("Pića", "Pivo", "Pivo");
        db.execSQL("UPDATE ARTICLES SET cijena = 3.00 WHERE naziv = 'Pivo'");
        button(arts, "Pivo").performClick();
        // The button counts all three Pivo, although their prices put them in two rows.
        assertEquals(" (3)\nPivo", button(arts, "Pivo").getText().toString());
        db.execSQL("UPDATE BUSINESS_PREMISES SET u_sustavu_pdv = 0");
        button(arts, "Kava").performClick();
        assertEquals("Pivo 2 2.5 5 25 3.90625 0.9765625 0.1171875|Pivo 1 3 3 25 2.34375 0.5859375 0.0703125|Kava 1 1.5 1.5 0 1.5 0 0",
                query("SELECT group_concat(naziv_artikla || ' ' || kolicina || ' ' || cijena || ' ' || mpv || ' ' || stopa_pdv || ' ' "
                        + "|| osn || ' ' || iznos_pdv || ' ' || iznos_pp, '|') FROM INVOICE_ITEMS"));
    }

    // Invoice numbers come from the row for this year, POS1 and device 1 only: last year's row
    // (41) and device 2's row (7) stay as they were, and new invoices start at 1, leaving the
    // counter at 3 after two invoices.
    @Test
    public void invoiceNumbersCountPerYearPremisesAndDevice() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        db.execSQL("INSERT INTO COUNTERS (broj, godina, pj, nu, tip) VALUES (41, ?, 'POS1', 1, 1002), (7, ?, 'POS1', 2, 1002)",
                new Object[] { year - 1, year });
        for (int i = 0; i < 2; i++) {
            tap("Pića", "Kava");
            invoice();
        }
        assertEquals("1,2", query("SELECT group_concat(broj_rn) FROM INVOICE_HEADERS"));
        assertEquals("41 7 3", query("SELECT group_concat(broj, ' ') FROM COUNTERS"));
    }

    // Run under the hr-rHR locale, whose decimal separator is a comma, the signed total still has
    // a dot. Invoice 1, POS1, device 1 and Kava 1.50 + Pivo 2.50 give the tail "1POS114.00".
    @Test
    @Config(qualifiers = "hr-rHR")
    public void zkiSignsOibTimeNumberPremisesDeviceAndTotalInThatOrder() throws Exception {
        tap("Pića", "Kava", "Pivo");
        invoice();
        assertEquals(expectedZki(1, "1POS114.00"), query("SELECT zki FROM INVOICE_HEADERS"));
    }

    @Test
    public void fiscalizationErrorsReachTheCashier() {
        // An OIB that differs from the certificate's OIB brings error s005 back to the cashier.
        // The invoice is still printed, with "---" in place of the JIR.
        db.execSQL("UPDATE BUSINESS_PREMISES SET oib_firme = '98765432106'");
        tap("Pića", "Kava");
        assertEquals("Fiskalizacija računa nije uspjela. Greška: s005 OIB iz poruke zahtjeva nije jednak OIB-u iz certifikata..\n"
                + "Molim pošaljite račun na fiskalizaciju pomoću opcije 'Arhiv računa'.", message(invoice()));
        assertEquals("s005", cis.answered.get(0).sifraGreske());
        assertTrue(PrinterCapture.BLUETOOTH.received().contains(printed("JIR:\n---")));

        // Nothing listens at port 1 on localhost, so the connection is refused; that error reaches
        // the cashier as well, and both invoices keep a null JIR.
        finaUrl("http://localhost:1/");
        tap("Pića", "Kava");
        String m = message(invoice());
        assertTrue(m, m.startsWith("Fiskalizacija računa nije uspjela. Greška: Connection refused"));
        assertEquals("null null", query("SELECT group_concat(ifnull(jir, 'null'), ' ') FROM INVOICE_HEADERS"));
    }
}
