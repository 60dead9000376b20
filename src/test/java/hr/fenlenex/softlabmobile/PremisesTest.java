/*
 * Drives the company-data screen (KlijentActivity) and the business-premises screen
 * (PoslovnicaActivity) under Robolectric against a synced, logged-in database, and checks what
 * each save writes into BUSINESS_PREMISES. Each test opens a fresh activity, fills fields through
 * type and presses a button. It then reads the next started intent from Screens, which is either a
 * ConfirmActivity message or MainOptionsActivity after a successful company save. The row helper
 * reads the newest BUSINESS_PREMISES row, so assertions follow the order of inserts. The last test
 * sends a premises request through PoslovnicaSenderAsync to a CisStandIn server and checks signing
 * and the error text returned for an OIB that does not match.
 */
package hr.fenlenex.softlabmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import hr.fenlenex.softlabmobile.Fiskalizacija.PoslovniProstorType;
import hr.fenlenex.softlabmobile.Fiskalizacija.PoslovnicaSenderAsync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;

import cis.CisStandIn;

/** Company data (J15, KlijentActivity) and business premises (J16, PoslovnicaActivity, PoslovnicaSenderAsync)
 *  on synced data with the certificate of OIB 12345678901 loaded. */
@RunWith(RobolectricTestRunner.class)
public class PremisesTest {

    /**
     * Database handle taken after the sync in setUp and shared by every test, both for direct
     * reads and for edits that set up a case, such as a blank admin password.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        // tearDown stops this FTP server after each test; licensing and syncedAndLoggedIn run
        // after it starts, on a plain Activity that only serves as a Context.
        TestShop.startFtp();
        TestShop.licensed();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TestShop.syncedAndLoggedIn(a);
        // Before any test runs, BUSINESS_PREMISES holds the synced row; the company save keeps one
        // row, while a premises save adds a second.
        db = Helpers.getDatabase(a);
    }

    @After
    public void tearDown() throws Exception {
        TestShop.stopFtp();
    }

    /**
     * Robolectric's setup runs create, start and resume; each call builds a new instance, so tests
     * reopen a screen to see what it loads from the database.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Returns the same activity so calls can nest, with the innermost call typing first.
     */
    private static Activity type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        return a;
    }

    /** Clicks the button and returns the message of the ConfirmActivity it opens. */
    private static String click(Activity a, int button) {
        a.findViewById(button).performClick();
        Intent i = Screens.next(a);
        // Both validation errors and the premises success message arrive as a ConfirmActivity with
        // the text in MESSAGE; any other next screen fails the test here.
        assertEquals(ConfirmActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("MESSAGE");
    }

    /** Answers the question that the screen asks with Da. */
    private static void yes(Activity a) {
        Intent ask = Screens.next(a);
        Activity alert = Screens.open(ask);
        alert.findViewById(R.id.btnDa).performClick();
        // The alert's result is handed back to the asking screen by hand, and the screen only goes
        // on with its save once it receives this result.
        shadowOf(a).receiveResult(ask, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
    }

    private String row(String columns) {
        // Ordering by rowid descending returns the most recently inserted row; columns is an SQL
        // expression, often a || concatenation, so one call checks several fields as one string.
        return DatabaseUtils.stringForQuery(db, "SELECT " + columns + " FROM BUSINESS_PREMISES ORDER BY rowid DESC LIMIT 1", null);
    }

    @Test
    public void companyDataLoadedAndSaved() {
        Activity k = open(KlijentActivity.class);
        String shown = Screens.describe(k);
        // describe puts each label on one line and its value on the next, indented by two spaces;
        // the certificate OIB and the synced company fields are shown.
        assertTrue(shown, shown.contains("OIB iz certifikata\n  12345678901\n  OIB\n  12345678901\n  Naziv\n  FIRMA d.o.o.\n  Adresa\n  Ilica 1"));
        // Vukovarska 5 goes into txtMjesto, and the row check below finds it in adresa_firme.
        type(type(k, R.id.txtNaziv, "NOVA FIRMA d.o.o."), R.id.txtMjesto, "Vukovarska 5").findViewById(R.id.btnSave).performClick();
        assertEquals(MainOptionsActivity.class.getName(), Screens.next(k).getComponent().getClassName());
        // Still one row, so company data is written into the existing row instead of being added
        // as a new one.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "BUSINESS_PREMISES"));
        // The untouched fields keep their synced values: mark P, 1 for u_sustavu_pdv and 1 for
        // fiskalizira.
        assertEquals("NOVA FIRMA d.o.o.|Vukovarska 5|Zagreb|P|1|1", row("naziv_firme || '|' || adresa_firme || '|' || mjesto_firme || '|' || "
                + "oznaka_slijednosti || '|' || u_sustavu_pdv || '|' || fiskalizira"));
    }

    @Test
    public void companyDataRefusesWrongOibOrMarkAndAsksAdminPassword() {
        Activity k = open(KlijentActivity.class);
        type(k, R.id.txtOIB, "");
        assertEquals("Ne mogu spremiti promjene. OIB obveznika nije upisan. Upišite OIB!", click(k, R.id.btnSave));
        type(type(k, R.id.txtOIB, "12345678901"), R.id.txtSlijednost, "X");
        // Only N or P are accepted as the sequencing mark, so X is refused.
        assertTrue(click(k, R.id.btnSave).contains("Oznaka slijednosti može biti samo N (naplatni uređaj) ili P"));
        type(type(k, R.id.txtSlijednost, "N"), R.id.txtOIB, "11111111119");
        // 11111111119 differs from the certificate's 12345678901, so the save is refused even
        // though the mark is now valid.
        assertTrue(click(k, R.id.btnSave).contains("OIB digitalnog certifikata za fiskalizaciju ne odgovara upisanom OIB-u"));

        type(k, R.id.txtOIB, "12345678901");
        ((CheckBox) k.findViewById(R.id.chkFiskalizira)).setChecked(false);
        assertEquals("Kriva lozinka!", password(k, "0000").getStringExtra("MESSAGE"));
        // After a wrong password the row is unchanged: mark P and fiskalizira 1.
        assertEquals("P 1", row("oznaka_slijednosti || ' ' || fiskalizira"));
        db.execSQL("UPDATE CONFIG SET value = ? WHERE [key] = ?", new Object[] { "", "ADMIN_PWD" });
        // With ADMIN_PWD emptied, 1234567890 is refused too; once ADMIN_PWD is set to that value,
        // the same entry is accepted.
        assertEquals("Kriva lozinka!", password(k, "1234567890").getStringExtra("MESSAGE"));
        db.execSQL("UPDATE CONFIG SET value = ? WHERE [key] = ?", new Object[] { "1234567890", "ADMIN_PWD" });
        assertEquals(MainOptionsActivity.class.getName(), password(k, "1234567890").getComponent().getClassName());
        // The accepted password stores both edits together: mark N and fiskalizira 0.
        assertEquals("N 0", row("oznaka_slijednosti || ' ' || fiskalizira"));
    }

    /** Clicks Spremi, types the admin password into the dialog it asks with and returns the next screen. */
    private static Intent password(Activity k, String password) {
        k.findViewById(R.id.btnSave).performClick();
        // getLatestAlertDialog gives the most recent dialog shown, so this relies on Spremi
        // opening the password dialog during the click.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dlg.findViewById(R.id.txtPassword)).setText(password);
        dlg.findViewById(R.id.btnOK).performClick();
        return Screens.next(k);
    }

    @Test
    public void companyDataWithoutCertificateOrRow() {
        Activity k = open(KlijentActivity.class);
        new File(k.getFilesDir(), "fina.p12").delete();
        // The core is reloaded and the screen reopened, so the deleted fina.p12 takes effect on
        // the screen.
        Globals.reloadFiskalizacijaCore(k);
        k = open(KlijentActivity.class);
        assertTrue(Screens.describe(k).contains("OIB iz certifikata\n  Certifikat nije učitan!"));
        // Without a certificate there is nothing to compare with, so 11111111119 is saved.
        type(k, R.id.txtOIB, "11111111119").findViewById(R.id.btnSave).performClick();
        assertEquals(MainOptionsActivity.class.getName(), Screens.next(k).getComponent().getClassName());
        assertEquals("11111111119", row("oib_firme"));

        db.execSQL("DELETE FROM BUSINESS_PREMISES");
        Activity empty = open(KlijentActivity.class);
        // With the table empty, the save still succeeds and writes a row holding the typed OIB,
        // mark N and oznaka_nu 2.
        type(type(type(empty, R.id.txtOIB, "12345678901"), R.id.txtSlijednost, "N"), R.id.numNU, "2").findViewById(R.id.btnSave).performClick();
        assertEquals(MainOptionsActivity.class.getName(), Screens.next(empty).getComponent().getClassName());
        assertEquals("12345678901 N 2", row("oib_firme || ' ' || oznaka_slijednosti || ' ' || oznaka_nu"));
    }

    @Test
    public void premisesSavedAsNewRowWithRequest() {
        Activity p = open(PoslovnicaActivity.class);
        assertTrue(Screens.describe(p).contains("Oznaka poslovne jedinice\n  POS1"));
        // The send-to-CIS button is hidden on a freshly opened screen.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.btnSendToCIS).getVisibility());
        type(type(p, R.id.txtRadnoVrijeme, "Pon-Sub 6-23"), R.id.dtmDatum, "01.02.2026");
        assertEquals("Podaci o poslovnoj jedinici su spremljeni.", click(p, R.id.btnSpremi));
        // Two rows: unlike the company save, a premises save inserts a new row next to the synced
        // one.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "BUSINESS_PREMISES"));
        // oznaka_zatvaranja is empty because the closing box stayed unchecked; the untyped fields
        // come from the synced row.
        assertEquals("POS1|Đakovačka|12|Zagreb|Pon-Sub 6-23|01.02.2026||Caffe Šušnjar", row("oznaka_pp || '|' || adresa_poslovnice || '|' || "
                + "kbr || '|' || mjesto_poslovnice || '|' || radno_vrijeme || '|' || podaci_vrijede_od || '|' || oznaka_zatvaranja || '|' || naziv_poslovnice"));
        String request = row("fina_request");
        // The stored request is XML in which non-ASCII street letters become numeric references,
        // &#272; for Đ and &#269; for č.
        assertTrue(request, request.startsWith("<tns:PoslovniProstorZahtjev Id=\"signXmlId\""));
        assertTrue(request, request.contains("<tns:Oib>12345678901</tns:Oib><tns:OznPoslProstora>POS1</tns:OznPoslProstora>"
                + "<tns:AdresniPodatak><tns:Adresa><tns:Ulica>&#272;akova&#269;ka</tns:Ulica><tns:KucniBroj>12</tns:KucniBroj>"));
        // The typed date keeps its dd.MM.yyyy form, and SpecNamj holds eleven zeros.
        assertTrue(request, request.contains("<tns:RadnoVrijeme>Pon-Sub 6-23</tns:RadnoVrijeme><tns:DatumPocetkaPrimjene>01.02.2026</tns:DatumPocetkaPrimjene>"
                + "<tns:SpecNamj>00000000000</tns:SpecNamj>"));
    }

    @Test
    public void premisesValidatedAndDefaultedWithoutRow() {
        // fields and messages are parallel: blanking fields[i] must produce messages[i].
        int[] fields = { R.id.txtOib, R.id.txtOznaka, R.id.txtRadnoVrijeme, R.id.txtUlica, R.id.dtmDatum };
        String[] messages = { "OIB obveznika nije upisan", "Oznaka poslovne jedinice nije upisana", "Radno vrijeme nije upisano",
                "Adresa ili tip poslovne jedinice mora biti upisan", "Neispravno upisan datum valjanosti podataka" };
        for (int i = 0; i < fields.length; i++) {
            // A new screen for each field, so only that one field is blank while the others keep
            // their loaded values.
            Activity p = type(open(PoslovnicaActivity.class), fields[i], "");
            String message = click(p, R.id.btnSpremi);
            assertTrue(message, message.startsWith("Ne mogu spremiti promjene. " + messages[i]));
        }
        // Day 32 does not exist, so a date of the right shape is still refused.
        String message = click(type(open(PoslovnicaActivity.class), R.id.dtmDatum, "32.01.2026"), R.id.btnSpremi);
        assertTrue(message, message.startsWith("Ne mogu spremiti promjene. Neispravno upisan datum valjanosti podataka"));
        // None of the refused saves added a row.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "BUSINESS_PREMISES"));

        db.execSQL("DELETE FROM BUSINESS_PREMISES");
        String shown = Screens.describe(open(PoslovnicaActivity.class));
        // With no row, the screen defaults the OIB to the certificate's 12345678901 and the
        // premises mark to 01.
        assertTrue(shown, shown.contains("OIB\n  12345678901\n  Oznaka poslovne jedinice\n  01\n"));
    }

    @Test
    public void closingStoresZAndReopeningWipesInvoicesAndCounters() {
        Activity p = open(PoslovnicaActivity.class);
        ((CheckBox) p.findViewById(R.id.chkZatvoreno)).setChecked(true);
        // Checking Zatvoreno makes Spremi ask a question first; the save only goes through after
        // yes answers Da.
        p.findViewById(R.id.btnSpremi).performClick();
        yes(p);
        assertEquals("Podaci o poslovnoj jedinici su spremljeni.", Screens.next(p).getStringExtra("MESSAGE"));
        assertEquals("Z", row("oznaka_zatvaranja"));
        // The closing mark Z is stored both in the column and in the request XML.
        assertTrue(row("fina_request").contains("<tns:OznakaZatvaranja>Z</tns:OznakaZatvaranja>"));

        // Invoices, items, a closing and a counter at 7 are added after closing, so the test can
        // see what reopening removes.
        db.execSQL("INSERT INTO INVOICE_HEADERS (id) VALUES (?)", new Object[] { 1 });
        db.execSQL("INSERT INTO INVOICE_ITEMS (id, racun_id) VALUES (?, ?)", new Object[] { 1, 1 });
        db.execSQL("INSERT INTO ZAKLJUCCI (id) VALUES (?)", new Object[] { 1 });
        db.execSQL("INSERT INTO COUNTERS (broj, godina, pj, nu, tip) VALUES (?, ?, ?, ?, ?)", new Object[] { 7, 2026, "POS1", 1, 1002 });
        Activity closed = open(PoslovnicaActivity.class);
        CheckBox box = closed.findViewById(R.id.chkZatvoreno);
        // The reopened screen shows the stored Z as a checked box.
        assertTrue(box.isChecked());
        box.setChecked(false);
        closed.findViewById(R.id.btnSpremi).performClick();
        yes(closed);
        assertEquals("Podaci o poslovnoj jedinici su spremljeni.", Screens.next(closed).getStringExtra("MESSAGE"));
        assertEquals("", row("oznaka_zatvaranja"));
        // 0 0 0 1: invoice headers, items and closings are gone, and COUNTERS now yields broj 1
        // instead of the inserted 7.
        assertEquals("0 0 0 1", DatabaseUtils.stringForQuery(db, "SELECT (SELECT count(*) FROM INVOICE_HEADERS) || ' ' || "
                + "(SELECT count(*) FROM INVOICE_ITEMS) || ' ' || (SELECT count(*) FROM ZAKLJUCCI) || ' ' || (SELECT broj FROM COUNTERS)", null));
    }

    @Test
    public void premisesSentToCisSignedAndErrorsReturned() throws Exception {
        CisStandIn cis = new CisStandIn(0);
        try {
            // FINA_URL is pointed at the CisStandIn server before the core is reloaded, so the
            // reloaded core sends there.
            db.execSQL("UPDATE CONFIG SET value = ? WHERE [key] = ?", new Object[] { cis.url(), "FINA_URL" });
            Activity p = open(PoslovnicaActivity.class);
            Globals.reloadFiskalizacijaCore(p);
            // The first OIB matches the certificate and the second does not.
            for (String oib : new String[] { "12345678901", "11111111119" }) {
                PoslovniProstorType pp = new PoslovniProstorType().setOib(oib).setOznakaPoslovnogProstora("POS1").setAdresa("Kiosk")
                        .setRadnoVrijeme("0-24").setDatumPocetkaPrimjene(new Date()).setSpecNamjena("00000000000");
                PoslovnicaSenderAsync sender = new PoslovnicaSenderAsync(p, pp);
                // get blocks until the background send finishes, so the exception and the server's
                // answer are both in place before the checks.
                sender.execute().get();
                // answered gains one entry per request, so the last entry belongs to this send.
                CisStandIn.Answer answer = cis.answered.get(cis.answered.size() - 1);
                if (oib.equals("12345678901")) {
                    assertNull(sender.getException());
                    assertNull(answer.sifraGreske());
                    // (?s) lets . cross newlines; the request must carry a Signature element just
                    // before its closing tag.
                    assertTrue(answer.request().matches("(?s)<tns:PoslovniProstorZahtjev .*<Signature .*</Signature></tns:PoslovniProstorZahtjev>"));
                } else {
                    // The server's error code and text come back as the message of the sender's
                    // exception.
                    assertEquals("s005 OIB iz poruke zahtjeva nije jednak OIB-u iz certifikata.", sender.getException().getMessage());
                }
            }
            // Both sends reached the server, the refused one included.
            assertEquals(2, cis.answered.size());
        } finally {
            // Stopped in finally, so a failing assertion still shuts the server down.
            cis.stop();
        }
    }
}
