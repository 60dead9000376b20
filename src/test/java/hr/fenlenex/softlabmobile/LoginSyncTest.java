/*
 * Drives the login, data-sync and main-options screens under Robolectric against the test FTP
 * server, and checks the intents each screen starts, the messages it shows and the rows it leaves
 * in the app database. Before each test the screen state is reset, the FTP server started and a
 * licence set up through TestShop, and the server is stopped afterwards. A test moves from one
 * screen to the next by taking the intent the current screen started (Screens.next), then opening
 * or following it, so its steps must match the app's own screen order. Results that appear later
 * are read through TestShop.waitFor, and its returned screen text is what the asserts search.
 */
package hr.fenlenex.softlabmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import hr.fenlenex.softlabmobile.Fiskalizacija.Razno;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Login (J4), data sync (J5) and main options (J6), run from their screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginSyncTest {

    /**
     * Runs before every test, so each one starts from the same shop: screen state cleared, FTP
     * server up and a licence in place.
     */
    @Before
    public void setUp() throws Exception {
        Screens.reset();
        TestShop.startFtp();
        TestShop.licensed();
    }

    /**
     * JUnit runs this even when the test failed, so the server is always stopped and the next test
     * can start its own.
     */
    @After
    public void tearDown() throws Exception {
        TestShop.stopFtp();
    }

    /**
     * Returns the same activity so a click can be chained onto it, as in type(login,
     * ...).findViewById(R.id.btnLogin).performClick().
     */
    private static Activity type(Activity a, String user, String password) {
        ((TextView) a.findViewById(R.id.txtUserName)).setText(user);
        ((TextView) a.findViewById(R.id.txtPassword)).setText(password);
        return a;
    }

    /**
     * The assert fails the test if the next screen is anything but ConfirmActivity, so callers
     * only ever compare real confirmation messages.
     */
    private static String message(Activity a) {
        Intent i = Screens.next(a);
        assertEquals(ConfirmActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("MESSAGE");
    }

    /**
     * With nothing synced yet, logging in with the FTP account goes to the sync screen with
     * SYNC_COMPANY_DATA set, not to the main options; the sync then returns to the login screen.
     */
    @Test
    public void firstLoginSyncsDataThenLogsIn() {
        Activity login = type(Robolectric.buildActivity(LoginActivity.class).setup().get(), TestShop.FTP_USER, TestShop.FTP_PWD);
        login.findViewById(R.id.btnLogin).performClick();
        Intent toSync = Screens.next(login);
        assertEquals(SyncDataActivity.class.getName(), toSync.getComponent().getClassName());
        assertTrue(toSync.getBooleanExtra("SYNC_COMPANY_DATA", false));

        Activity login2 = Screens.follow(Screens.open(toSync));
        // After the sync, the FTP user appears on its own indented line of the login screen's
        // text.
        assertTrue(Screens.describe(login2).contains("\n  " + TestShop.FTP_USER + "\n"));
        SQLiteDatabase db = Helpers.getDatabase(login2);
        // One query joins six table counts into a single string, so one assert checks them all: 2
        // users, 2 groups, 3 articles, 2 payment methods, 1 string row, 1 premises.
        assertEquals("2 2 3 2 1 1", DatabaseUtils.stringForQuery(db, "SELECT (SELECT count(*) FROM USERS) || ' ' || "
                + "(SELECT count(*) FROM ART_GROUPS) || ' ' || (SELECT count(*) FROM ARTICLES) || ' ' || "
                + "(SELECT count(*) FROM PAYMENT_METHODS) || ' ' || (SELECT count(*) FROM STRINGS) || ' ' || "
                + "(SELECT count(*) FROM BUSINESS_PREMISES)", null));
        assertEquals("Sendvič šunka 13", DatabaseUtils.stringForQuery(db, "SELECT naziv || ' ' || stopa_pdv FROM ARTICLES WHERE id = 3", null));
        assertEquals("12345678901 POS1 Caffe Šušnjar", DatabaseUtils.stringForQuery(db,
                "SELECT oib_firme || ' ' || oznaka_pp || ' ' || naziv_poslovnice FROM BUSINESS_PREMISES", null));
        // The port the test server got is stored as the FTP_PORT setting, and the certificate, its
        // key and its OIB are loaded from the synced fina.p12.
        assertEquals(String.valueOf(TestShop.port), Helpers.getSetting(db, "FTP_PORT"));
        assertNotNull(Globals.FiskalizacijaCore().getPrivateKey());
        assertEquals("12345678901", Razno.getOIBFromCertificate());
        assertTrue(new File(login2.getFilesDir(), "fina.p12").exists());

        // A user from the synced USERS table, not the FTP account, now gets into the main options,
        // and Globals holds that user's name and OIB.
        type(login2, "marko", "5678").findViewById(R.id.btnLogin).performClick();
        assertEquals(MainOptionsActivity.class.getName(), Screens.next(login2).getComponent().getClassName());
        assertEquals("Marko Kovačić 22222222226", Globals.getLoggedUser() + " " + Globals.getLoggedUserOIB());
    }

    @Test
    public void loginRefusesEmptyNameAndWrongPassword() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestShop.syncedAndLoggedIn(login);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Unesite korisničko ime!", message(login));
        // An empty name and a name with a password that does not match the stored users are
        // refused with two different messages.
        type(login, "ana", "5678").findViewById(R.id.btnLogin).performClick();
        assertEquals("Neispravno korisničko ime ili lozinka!", message(login));
    }

    @Test
    public void syncShowsLoginPanelOnWrongPasswordAndNoDataOnEmptyFolder() throws Exception {
        Activity login = type(Robolectric.buildActivity(LoginActivity.class).setup().get(), TestShop.FTP_USER, "krivo");
        login.findViewById(R.id.btnLogin).performClick();
        // The controller is kept so that the screen can be paused and resumed below.
        ActivityController<SyncDataActivity> screen = Robolectric.buildActivity(SyncDataActivity.class, Screens.next(login)).setup();
        Activity sync = screen.get();
        assertTrue(TestShop.waitFor(sync, "Pogrešno ste upisali").contains("FTP lozinka"));
        // Leaving the screen and coming back starts no second download.
        screen.pause().resume();
        String again = Screens.describe(sync);
        assertTrue(again, again.contains("Pogrešno ste upisali") && again.contains("FTP lozinka"));

        // Emptying the server's download folder leaves nothing to fetch: the sync reports no data,
        // hides the FTP password hint and still counts as needed.
        for (File f : TestShop.download().listFiles()) {
            f.delete();
        }
        type(sync, TestShop.FTP_USER, TestShop.FTP_PWD).findViewById(R.id.btnSync).performClick();
        String shown = TestShop.waitFor(sync, "Nema podataka");
        assertTrue(shown, shown.contains("Nema podataka potrebnih za sinkronizaciju"));
        assertFalse(shown.contains("FTP lozinka"));
        assertTrue(Helpers.isSyncNeeded(sync));
    }

    @Test
    public void syncStopsOnStringsItCannotFetchOrLoad() throws Exception {
        File strings = new File(TestShop.download(), "STRINGS.csv");
        strings.delete();
        Activity login = type(Robolectric.buildActivity(LoginActivity.class).setup().get(), TestShop.FTP_USER, TestShop.FTP_PWD);
        login.findViewById(R.id.btnLogin).performClick();
        Activity sync = Screens.follow(login);
        assertTrue(TestShop.waitFor(sync, "nije uspjelo").contains("administraciju: Podaci za višejezičnost"));

        // A header and a row with one field more than the header, encoded as cp1250: the file is
        // fetched, but its format is rejected on a confirmation screen and the sync ends as
        // failed.
        Files.write(strings.toPath(), "key;value\nJEZIK;hr;x\n".getBytes("cp1250"));
        sync.findViewById(R.id.btnSync).performClick();
        assertTrue(message(sync).startsWith("Neispravan format datoteke STRINGS.csv."));
        assertTrue(TestShop.waitFor(sync, "nije uspjelo").contains("administraciju: Podaci za višejezičnost"));

        // A folder in the file's place: the server refuses to send it, and the copy kept here stays.
        strings.delete();
        strings.mkdir();
        sync.findViewById(R.id.btnSync).performClick();
        assertTrue(TestShop.waitFor(sync, "nije preuzeta").contains("Datoteka STRINGS.csv nije preuzeta sa FTP servera."));
        // The copy fetched in the step before is still non-empty, and USERS stays empty, so a sync
        // that fails on STRINGS.csv loads no users.
        assertTrue(new File(sync.getFilesDir(), "STRINGS.csv").length() > 0);
        assertEquals(0, DatabaseUtils.queryNumEntries(Helpers.getDatabase(sync), "USERS"));
    }

    @Test
    public void mainOptionsOpenScreensShowLicenceDaysAndLogOut() throws Exception {
        Activity main = Robolectric.buildActivity(MainOptionsActivity.class).setup().get();
        TestShop.syncedAndLoggedIn(main);
        // The licence set up in setUp shows as 100 days left.
        assertTrue(TestShop.waitFor(main, "Licenca ističe za").contains("Licenca ističe za 100 dana"));

        int[] buttons = { R.id.btnNarudzba, R.id.btnArhivRacuna, R.id.btnZakljucci, R.id.btnKlijent, R.id.btnPoslovnica,
                R.id.btnPrinter, R.id.btnFTP, R.id.btnBackup, R.id.btnSync, R.id.btnAbout, R.id.btnOdjava };
        Class<?>[] screens = { OdabirGrupeActivity.class, ArhivRacunaActivity.class, ArhivZakActivity.class,
                KlijentActivity.class, PoslovnicaActivity.class, PrinterSettingsActivity.class, FTPSettingsActivity.class,
                BackupDatabaseActivity.class, SyncDataActivity.class, AboutActivity.class, LoginActivity.class };
        // The sync intent is kept and run after the loop, once the last button (btnOdjava) has
        // cleared the logged-in user.
        Intent sync = null;
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each click is checked against the screen at the same index in screens, so the two
            // arrays must stay in the same order.
            Intent next = Screens.next(main);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (buttons[i] == R.id.btnSync) {
                sync = next;
            }
        }
        assertEquals("", Globals.getLoggedUser());
        // A later sync from here runs with the stored account and adds no second BUSINESS_PREMISES row.
        assertEquals(LoginActivity.class.getName(), Screens.next(Screens.open(sync)).getComponent().getClassName());
        assertEquals(1, DatabaseUtils.queryNumEntries(Helpers.getDatabase(main), "BUSINESS_PREMISES"));
    }
}
