/*
 * Runs the FTP settings, backup and restore screens against the FTP server that TestShop starts,
 * on a licensed, synced and logged-in sample shop. Backup and restore use the server folder for
 * the shop's serial, held in backup, so tests seed and inspect stored files straight on disk.
 * Screens a button starts are fetched with Screens.next, and long runs are awaited by polling a
 * screen's text or button. Tests that replace the database call reopen before querying it again.
 */
package hr.fenlenex.softlabmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** FTP settings (J18), backup (J19) and restore (J20), run from their screens against TestShop's FTP server. */
@RunWith(RobolectricTestRunner.class)
public class FtpBackupTest {

    /** The admin password: the sample shop's CONFIG setting ADMIN_PWD, which FTPSettingsActivity checks. */
    private static final String ADMIN = "1234567890";

    private Activity main;
    private SQLiteDatabase db;
    /**
     * The server-side backup folder for this shop, under TestShop.home and the serial.
     */
    private File backup;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        TestShop.startFtp();
        TestShop.licensed();
        main = Robolectric.buildActivity(MainOptionsActivity.class).setup().get();
        TestShop.syncedAndLoggedIn(main);
        db = Helpers.getDatabase(main);
        backup = new File(TestShop.home, TestShop.SERIAL + "/BACKUP");
    }

    @After
    public void tearDown() throws Exception {
        TestShop.stopFtp();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Only a ConfirmActivity counts as a message screen.
     */
    private static String message(Activity a) {
        Intent i = Screens.next(a);
        assertEquals(ConfirmActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("MESSAGE");
    }

    /** Clicks the button and answers the password dialog it shows. */
    private static void withPassword(Activity a, int button, String password) {
        // The button opens a password dialog, whose OK is clicked once the password is typed in.
        a.findViewById(button).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dlg.findViewById(R.id.txtPassword)).setText(password);
        dlg.findViewById(R.id.btnOK).performClick();
    }

    private String users() {
        // Logins joined with commas, which tell which data the open database holds.
        return DatabaseUtils.stringForQuery(db, "SELECT group_concat(login) FROM USERS", null);
    }

    @Test
    public void ftpSettingsLoadTestAndSave() {
        Activity ftp = Robolectric.buildActivity(FTPSettingsActivity.class).setup().get();
        // The screen loads from CONFIG: server localhost, TestShop's port, user shop and password
        // shop123.
        assertTrue(Screens.describe(ftp), Screens.describe(ftp).contains(
                "\n  localhost\n  Port\n  " + TestShop.port + "\n  Korisničko ime\n  shop\n  Lozinka\n  shop123\n"));
        ftp.findViewById(R.id.btnTest).performClick();
        assertEquals("Upisani podaci za spajanje na FTP server su ispravni!", message(ftp));
        // A wrong password fails the login test; an empty port is refused by both test and save.
        type(ftp, R.id.txtPassword, "krivo");
        ftp.findViewById(R.id.btnTest).performClick();
        assertTrue(message(ftp).startsWith("Prijava na FTP server nije uspjela."));
        type(ftp, R.id.numPort, "");
        ftp.findViewById(R.id.btnTest).performClick();
        assertEquals("Neispravan port FTP servera!", message(ftp));
        ftp.findViewById(R.id.btnSave).performClick();
        assertEquals("Neispravan port FTP servera!", message(ftp));

        // The trailing space is trimmed on save, and the wrong password typed earlier is saved
        // too, as the reloaded screen shows.
        type(ftp, R.id.txtFTPServer, "ftp.shop.example ");
        type(ftp, R.id.numPort, "2121");
        type(ftp, R.id.txtFTPUsername, "blagajna");
        ftp.findViewById(R.id.btnSave).performClick();
        assertEquals(MainOptionsActivity.class.getName(), Screens.next(ftp).getComponent().getClassName());
        Activity again = Robolectric.buildActivity(FTPSettingsActivity.class).setup().get();
        assertTrue(Screens.describe(again).contains("\n  ftp.shop.example\n  Port\n  2121\n  Korisničko ime\n  blagajna\n  Lozinka\n  krivo\n"));
    }

    @Test
    public void adminPasswordClearsInvoicesAndClosingsOrOpensRestore() {
        // Seeds one invoice with an item, one closing and two counters, at 8 and 2, so the
        // clearing can be seen.
        db.execSQL("INSERT INTO INVOICE_HEADERS (id, broj_rn) VALUES (?, ?)", new Object[] { 1, 7 });
        db.execSQL("INSERT INTO INVOICE_ITEMS (id, racun_id) VALUES (?, ?)", new Object[] { 1, 1 });
        db.execSQL("INSERT INTO ZAKLJUCCI (id, broj) VALUES (?, ?)", new Object[] { 1, "1-2026" });
        db.execSQL("INSERT INTO COUNTERS (broj, godina, tip) VALUES (?, ?, ?), (?, ?, ?)", new Object[] { 8, 2026, 1, 2, 2026, 2 });
        Activity ftp = Robolectric.buildActivity(FTPSettingsActivity.class).setup().get();
        // A wrong password on either button only shows the message, and the invoice stays.
        withPassword(ftp, R.id.btnClearDb, "krivo");
        assertEquals("Kriva lozinka!", message(ftp));
        withPassword(ftp, R.id.btnRestore, "krivo");
        assertEquals("Kriva lozinka!", message(ftp));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "INVOICE_HEADERS"));

        withPassword(ftp, R.id.btnClearDb, ADMIN);
        // Clearing asks once more; after the positive answer the main looper is idled so the work
        // and its result dialog run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Podaci su obrisani.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Invoices, items and closings are emptied, while both counter rows remain, reset to 1.
        assertEquals("0 0 0 1,1", DatabaseUtils.stringForQuery(db, "SELECT (SELECT count(*) FROM INVOICE_HEADERS) || ' ' || "
                + "(SELECT count(*) FROM INVOICE_ITEMS) || ' ' || (SELECT count(*) FROM ZAKLJUCCI) || ' ' || "
                + "(SELECT group_concat(broj) FROM COUNTERS)", null));

        withPassword(ftp, R.id.btnRestore, ADMIN);
        assertEquals(RestoreDataActivity.class.getName(), Screens.next(ftp).getComponent().getClassName());

        // Without the ADMIN_PWD setting no password opens either.
        db.execSQL("DELETE FROM CONFIG WHERE [key] = 'ADMIN_PWD'");
        // A fresh screen is built so it reads CONFIG without ADMIN_PWD.
        ftp = Robolectric.buildActivity(FTPSettingsActivity.class).setup().get();
        withPassword(ftp, R.id.btnClearDb, ADMIN);
        assertEquals("Kriva lozinka!", message(ftp));
        withPassword(ftp, R.id.btnRestore, ADMIN);
        assertEquals("Kriva lozinka!", message(ftp));
    }

    @Test
    public void backupUploadsDatabaseAfterRenamingTheOlderOne() throws Exception {
        // A file already stored under the database's name must be renamed, not overwritten, by the
        // upload.
        Files.write(new File(backup, Helpers.getDatabaseName()).toPath(), "older".getBytes());
        Activity b = Robolectric.buildActivity(BackupDatabaseActivity.class).setup().get();
        b.findViewById(R.id.btnBackup).performClick();
        assertTrue(TestShop.waitFor(b, "završila").contains("Podaci su uspješno spremljeni"));
        String[] files = backup.list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        // The older file gets a backup_ name with fourteen digits and an optional further number,
        // and keeps its content; the uploaded file matches the local database byte for byte.
        assertTrue(files[0], files[0].matches("backup_\\d{14}(\\.\\d+)?\\.db3"));
        assertEquals("older", new String(Files.readAllBytes(new File(backup, files[0]).toPath())));
        assertArrayEquals(Files.readAllBytes(b.getDatabasePath(Helpers.getDatabaseName()).toPath()),
                Files.readAllBytes(new File(backup, Helpers.getDatabaseName()).toPath()));
    }

    @Test
    public void backupReportsWrongPasswordMissingFolderAndUnknownHost() throws Exception {
        db.execSQL("UPDATE CONFIG SET value = ? WHERE [key] = 'FTP_PWD'", new Object[] { "krivo" });
        Activity b = Robolectric.buildActivity(BackupDatabaseActivity.class).setup().get();
        b.findViewById(R.id.btnBackup).performClick();
        assertTrue(TestShop.waitFor(b, "korisničko ime i/ili lozinku").contains("Ne mogu se spojiti na FTP server."));
        // After a failed login the login panel is shown.
        assertEquals(View.VISIBLE, b.findViewById(R.id.layoutLogin).getVisibility());
        // The account typed into the login panel is used for the next try.
        type(b, R.id.txtUsername, TestShop.FTP_USER);
        type(b, R.id.txtPassword, TestShop.FTP_PWD);
        // Removing the server folder makes the next try fail on the missing folder; that login
        // worked, so the panel is hidden again.
        backup.delete();
        b.findViewById(R.id.btnBackup).performClick();
        assertTrue(TestShop.waitFor(b, "Mapa za pohranu").contains(
                "Mapa za pohranu podataka ne postoji na Nimbus CLOUD serveru: " + TestShop.SERIAL + "/BACKUP/"));
        assertEquals(View.INVISIBLE, b.findViewById(R.id.layoutLogin).getVisibility());

        // A host in the reserved .invalid domain never resolves, and the failure must come back
        // within five seconds.
        db.execSQL("UPDATE CONFIG SET value = ? WHERE [key] = 'FTP_URL'", new Object[] { "nimbus.invalid" });
        long start = System.currentTimeMillis();
        b.findViewById(R.id.btnBackup).performClick();
        assertTrue(TestShop.waitFor(b, "nije pronađen").contains("FTP Server nimbus.invalid nije pronađen."));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    private String restore() throws Exception {
        return restore(Robolectric.buildActivity(RestoreDataActivity.class).setup().get());
    }

    /** Confirms the restore on its screen and waits for it to end; returns what the screen shows. */
    private String restore(Activity r) throws Exception {
        r.findViewById(R.id.btnRestore).performClick();
        Intent alert = Screens.next(r);
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // The confirmation is answered with RESULT_OK by hand.
        shadowOf(r).receiveResult(alert, Activity.RESULT_OK, new Intent());
        // The button comes back when the restore that follows the backup has ended.
        long end = System.currentTimeMillis() + 20000;
        // Polls for at most twenty seconds, idling the main looper so the screen's updates run.
        while (!r.findViewById(R.id.btnRestore).isEnabled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return Screens.describe(r);
    }

    /** Closes the app's database and opens it again. */
    private void reopen() {
        // The helper's instance is closed and Screens reset before the database is opened again,
        // so later queries use a new connection.
        DatabaseHelper.getInstance(main).close();
        Screens.reset();
        db = Helpers.getDatabase(main);
    }

    @Test
    public void restoreKeepsCurrentDatabaseThenDownloadsStoredOne() throws Exception {
        File local = main.getDatabasePath(Helpers.getDatabaseName());
        // The stored backup holds both users; deleting marko afterwards makes the local data
        // differ from it.
        Files.copy(local.toPath(), new File(backup, Helpers.getDatabaseName()).toPath());
        db.execSQL("DELETE FROM USERS WHERE login = ?", new Object[] { "marko" });
        assertTrue(restore().contains("Vraćanje podataka je završilo. Podaci su uspješno vraćeni."));
        String[] files = backup.list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        // The current database is first uploaded as a copy with a date-time suffix. Lacking marko,
        // it shows it was taken before the download.
        assertTrue(files[1], files[1].matches("fenlenex_mobile\\.db3_copy_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(backup, files[1]).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("ana", DatabaseUtils.stringForQuery(copy, "SELECT group_concat(login) FROM USERS", null));
        copy.close();
        // The app's open database reads the restored data.
        assertEquals("ana,marko", users());
    }

    @Test
    public void restoreUsesTypedAccountAndStopsWhenBackupOfCurrentDataFails() throws Exception {
        File local = main.getDatabasePath(Helpers.getDatabaseName());
        Files.copy(local.toPath(), new File(backup, Helpers.getDatabaseName()).toPath());
        db.execSQL("DELETE FROM USERS WHERE login = ?", new Object[] { "marko" });
        // The wrong stored password fails first, and the account typed on the same screen is used
        // for the retry.
        db.execSQL("UPDATE CONFIG SET value = ? WHERE [key] = 'FTP_PWD'", new Object[] { "krivo" });
        Activity r = Robolectric.buildActivity(RestoreDataActivity.class).setup().get();
        assertTrue(restore(r).contains("Pogrešno ste upisali korisničko ime i/ili lozinku."));
        type(r, R.id.txtUsername, TestShop.FTP_USER);
        type(r, R.id.txtPassword, TestShop.FTP_PWD);
        assertTrue(restore(r).contains("Podaci su uspješno vraćeni."));
        reopen();
        assertEquals("ana,marko", users());

        // The account may no longer write: the current data cannot be kept, so nothing is restored.
        UserManager accounts = ((DefaultFtpServer) TestShop.server).getUserManager();
        // Stripping every right from the FTP account stops uploads, so the copy of current data
        // fails and the restore ends before any download.
        BaseUser account = (BaseUser) accounts.getUserByName(TestShop.FTP_USER);
        account.setAuthorities(Collections.<Authority>emptyList());
        accounts.save(account);
        db.execSQL("DELETE FROM USERS WHERE login = ?", new Object[] { "marko" });
        assertTrue(restore(r).contains("Pohrana podataka nije uspjela. Podaci nisu spremljeni"));
        reopen();
        // The local delete stands, leaving only ana.
        assertEquals("ana", users());
    }

    @Test
    public void restoreWithoutStoredBackupOrItsDownloadSaysSoAndKeepsDatabase() throws Exception {
        // With no database stored on the server, the restore says so and the local data is
        // unchanged.
        assertTrue(restore().contains("Na Vendor CLOUD serveru ne postoji pohranjena baza podataka"));
        reopen();
        assertEquals("ana,marko", users());
        // A folder in the backup's place: the server refuses to send it.
        new File(backup, Helpers.getDatabaseName()).mkdir();
        // The server refuses to send a folder, so the download fails and the database stays as it
        // was.
        assertTrue(restore().contains("Vraćanje podataka nije uspjelo."));
        reopen();
        assertEquals("ana,marko", users());
    }
}
