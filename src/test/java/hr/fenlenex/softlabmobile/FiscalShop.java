package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;

import cis.CisStandIn;
import hr.fenlenex.softlabmobile.Fiskalizacija.CertStore;

/** Test base: the synced sample shop, logged in, with a Bluetooth printer and FINA_URL at the CIS stand-in. */
public abstract class FiscalShop {

    protected CisStandIn cis;
    protected SQLiteDatabase db;
    protected Activity app;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        PrinterCapture.reset();
        TestShop.startFtp();
        TestShop.licensed();
        cis = new CisStandIn(0);
        PrinterCapture.bluetooth("00:11:22:33:44:55", "BlueTooth Printer", BluetoothClass.Device.Major.UNCATEGORIZED, true);
        app = Robolectric.buildActivity(Activity.class).setup().get();
        TestShop.syncedAndLoggedIn(app);
        db = Helpers.getDatabase(app);
        finaUrl(cis.url());
    }

    @After
    public void tearDown() throws Exception {
        cis.stop();
        TestShop.stopFtp();
    }

    /** Points the app at another CIS address and reloads its fiscalization core. */
    protected void finaUrl(String url) {
        db.execSQL("UPDATE CONFIG SET [value] = ? WHERE [key] = 'FINA_URL'", new Object[] { url });
        Globals.reloadFiskalizacijaCore(app);
    }

    protected String query(String sql) {
        return DatabaseUtils.stringForQuery(db, sql, null);
    }

    /** The ZKI worked out by hand: MD5 of the signature over OIB, the invoice's time, then number, premises, device and total. */
    protected String expectedZki(long rowid, String brojPjNuIznos) throws Exception {
        String datum = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                DatabaseUtils.stringForQuery(db, "SELECT datum FROM INVOICE_HEADERS WHERE rowid = ?", new String[] { String.valueOf(rowid) })));
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(CertStore.getInstance().getPrivateKey());
        rsa.update(("12345678901" + datum + brojPjNuIznos).getBytes("UTF-8"));
        StringBuilder zki = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(rsa.sign())) {
            zki.append(String.format("%02x", b));
        }
        return zki.toString();
    }
}
