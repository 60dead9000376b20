/*
 * Keeps process-wide state in static fields: the logged-in user and OIB, plus shared LicenseInfo,
 * PrinterManager and fiskalizacija Core instances. Each shared instance is built from the given
 * activity on first request and reused after that. The reload methods drop a cached instance and
 * rebuild it at once. FiskalizacijaCore() returns the cached Core without creating one, so it
 * yields null before the first getFiskalizacijaCore call.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import hr.fenlenex.softlabmobile.Fiskalizacija.Core;

public class Globals {

    /**
     * An instance field, unlike the rest; none of the static methods here read it.
     */
    public int WebServiceTimeout = 1000;
    private static String _loggedUser = "";
    private static String _loggedUserOIB = "";
    private static String _novcaniceNacinPlacanja = "";
    private static LicenseInfo _linfo;
    private static PrinterManager _printManager;
    private static Core _fiskalizacijaCore;
    public static int ArticleGroupID;

    public static void setLoggedUser(String user) {
        _loggedUser = user;
    }

    public static void setLoggedUserOIB(String oib) {
        _loggedUserOIB = oib;
    }

    public static String getLoggedUser() {
        return _loggedUser;
    }

    public static String getLoggedUserOIB() {
        return _loggedUserOIB;
    }

    public static int getForeColor() {
        return Color.parseColor("#ffffff");
    }

    public static int getButtonBackColor() {
        return Color.parseColor("#267F00");
    }

    public static LicenseInfo getLicenseInfo(Activity activity) {
        // A LicenseManager is created on every call, even when the cached _linfo is returned.
        LicenseManager lm = new LicenseManager(activity);
        if (_linfo == null) {
            _linfo = lm.getLicenseInfo();
        }
        return _linfo;
    }

    public static PrinterManager getPrintManager(Activity activity) {
        if (_printManager == null) {
            _printManager = new PrinterManager(activity);
        }
        return _printManager;
    }

    public static Core getFiskalizacijaCore(Activity activity) {
        if (_fiskalizacijaCore == null) {
            _fiskalizacijaCore = new Core(activity);
        }
        return _fiskalizacijaCore;
    }

    public static void reloadFiskalizacijaCore(Activity activity) {
        _fiskalizacijaCore = null;
        getFiskalizacijaCore(activity);
    }

    public static void reloadPrinters(Activity activity) {
        _printManager = null;
        getPrintManager(activity);
    }

    public static Core FiskalizacijaCore() {
        return _fiskalizacijaCore;
    }

    public static String getNovcaniceNacinPlacanja(Activity activity) {
        // An empty string means not loaded yet. When no row has fiskalna_oznaka 'G', "" is
        // returned without caching, so the next call queries again.
        if (_novcaniceNacinPlacanja.isEmpty()) {
            SQLiteDatabase db = Helpers.getDatabase(activity);
            // With several 'G' rows, LIMIT 1 without ORDER BY picks one of them in no defined
            // order.
            Cursor cursor = db.rawQuery("SELECT rowid, nacin_placanja FROM PAYMENT_METHODS WHERE fiskalna_oznaka ='G' LIMIT 1", null);
            if (cursor.getCount() == 0) {
                cursor.close();
                return "";
            }
            cursor.moveToFirst();
            _novcaniceNacinPlacanja = cursor.getString(cursor.getColumnIndex("nacin_placanja"));
            cursor.close();
        }
        return _novcaniceNacinPlacanja;
    }

    public static String getFenlenexCopyright() {
        return "www.vendor.example";
    }
}
