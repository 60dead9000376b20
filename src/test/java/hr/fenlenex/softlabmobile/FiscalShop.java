package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import cis.CisStandIn;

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
}
