package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test fixture: a shop as the admin side sets it up. An FTP server on localhost whose home holds
 * SERIAL/DOWNLOAD (the sample files of src/test/resources/shop) and SERIAL/BACKUP, a licence, and
 * the app brought to "synced and logged in". Sample data: users ana/1234 (Ana Horvat, OIB 11111111119)
 * and marko/5678; groups 1 Pića, 2 Hrana; articles 1 Kava (VAT 25), 2 Pivo (VAT 25, consumption tax 3),
 * 3 Sendvič šunka (VAT 13); payment methods 1 G Gotovina, 2 K Kartica; company OIB 12345678901, PJ POS1, NU 1.
 */
public final class TestShop {

    public static final String SERIAL = "SN-4711";
    public static final String FTP_USER = "shop";
    public static final String FTP_PWD = "shop123";
    /** The sample files of the DOWNLOAD folder; fina.p12 carries OIB 12345678901, password in CONFIG. */
    public static final String[] FILES = { "USERS.csv", "ART_GROUPS.csv", "ARTICLES.csv",
            "PAYMENT_METHODS.csv", "CONFIG.csv", "STRINGS.csv", "fina.p12" };

    /** The running server, null when stopped. */
    public static FtpServer server;
    /** The server's port on localhost. */
    public static int port;
    /** The account's FTP home; SERIAL/DOWNLOAD and SERIAL/BACKUP lie below it. */
    public static File home;

    private TestShop() {
    }

    /** Starts the FTP server on a free localhost port (passive mode on localhost too), with the sample
     *  files in SERIAL/DOWNLOAD. */
    public static void startFtp() throws Exception {
        home = Files.createTempDirectory("ftp").toFile();
        new File(home, SERIAL + "/BACKUP").mkdirs();
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PWD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        FtpServerFactory sf = new FtpServerFactory();
        sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        sf.getUserManager().save(user);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassivePorts("0");
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        lf.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        sf.addListener("default", lf.createListener());
        server = sf.createServer();
        server.start();
        port = sf.getListener("default").getPort();
        download().mkdirs();
        for (String f : FILES) {
            try (InputStream in = TestShop.class.getResourceAsStream("/shop/" + f)) {
                Files.copy(in, new File(download(), f).toPath());
            }
        }
        // The admin's CONFIG names the server it is served from.
        File config = new File(download(), "CONFIG.csv");
        String text = new String(Files.readAllBytes(config.toPath()), "ISO-8859-1");
        Files.write(config.toPath(), text.replace("FTP_PORT;2121", "FTP_PORT;" + port).getBytes("ISO-8859-1"));
    }

    /** Stops the FTP server and removes its home. */
    public static void stopFtp() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        try (Stream<Path> files = Files.walk(home.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** The files of the DOWNLOAD folder on the server. */
    public static File download() {
        return new File(home, SERIAL + "/DOWNLOAD");
    }

    /** Writes license.xml, creates the tables and keeps the FTP server's address, as activation and
     *  the start screen would have. Needs startFtp(). */
    public static void licensed() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = c.openFileOutput("license.xml", Context.MODE_PRIVATE)) {
            out.write(("<license><serialNumber>" + SERIAL + "</serialNumber><company>FIRMA d.o.o.</company>"
                    + "<productKey>PK-0815</productKey><dateInstalled>01.01.2026 08:00:00</dateInstalled></license>")
                    .getBytes("UTF-8"));
        }
        DatabaseHelper.getInstance(c).initDatabase(false);
        DatabaseHelper.getInstance(c).getWritableDatabase().execSQL(
                "INSERT INTO CONFIG ([key], [value]) VALUES ('FTP_URL', ?), ('FTP_PORT', ?)", new Object[] { "localhost", port });
    }

    /** Idles the main looper until the screen shows the text; returns what the screen shows. */
    public static String waitFor(Activity a, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String shown = "";
        while (System.currentTimeMillis() < end && !shown.contains(text)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            shown = Screens.describe(a);
            Thread.sleep(20);
        }
        return shown;
    }

    /** Synced and logged in as ana: the DOWNLOAD files in the files dir, the app's DBSynchronizer run
     *  (first sync; CONFIG names the local server), core and printers loaded. Needs licensed(). */
    public static void syncedAndLoggedIn(Activity a) throws Exception {
        for (String f : FILES) {
            Files.copy(new File(download(), f).toPath(), new File(a.getFilesDir(), f).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        DBSynchronizer sync = new DBSynchronizer(a);
        sync.setSyncCompanyData(true);
        sync.syncDatabase();
        Globals.reloadFiskalizacijaCore(a);
        Globals.reloadPrinters(a);
        Globals.setLoggedUser("Ana Horvat");
        Globals.setLoggedUserOIB("11111111119");
    }
}
