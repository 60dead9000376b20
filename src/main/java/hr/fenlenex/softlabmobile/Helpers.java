/*
 * Static helpers shared by the app's activities. They cover connectivity and Bluetooth checks,
 * license validation, key/value settings in the SQLite database, lookups of the newest
 * business-premises row and stored invoice buyers, button-grid sizing and tax arithmetic. Every
 * database helper goes through getDatabase, so callers share one writable connection. Setting
 * readers return an empty string on a missing key or an error, and the button-grid methods rely on
 * that to fall back to defaults. License checks run only when isMobileDataEnabled reports a
 * connection.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

public class Helpers {
	public enum ScreenOrientation {
		Portrait, Landscape
	}

	/**
	 * Created lazily by getInvoiceHeader, then shared by every caller for the life of the process.
	 */
	private static InvoiceHeader ih = null;

	public static void EndApp(Activity a) {
		Intent i = new Intent(a.getApplicationContext(), LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		a.finish();
	}

	/**
	 * Returns true at once when WiFi is connected. Otherwise it calls the ConnectivityManager's
	 * hidden getMobileDataEnabled method through reflection, and any failure there yields false.
	 * Only the mobile-data setting is read, not whether a mobile link is actually up.
	 */
	public static Boolean isMobileDataEnabled(Activity a) {
		if (isWiFiEnabled(a)) {
			return true;
		}

		Context c = a.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(a.getApplicationContext().CONNECTIVITY_SERVICE);

		try {
			Class<?> conmanClass = Class.forName(cm.getClass().getName());

			Method getMobileDataEnabledMethod = conmanClass
					.getDeclaredMethod("getMobileDataEnabled");

			// Make the method callable
			getMobileDataEnabledMethod.setAccessible(true);

			// get the setting for "mobile data"
			return ((Boolean) getMobileDataEnabledMethod.invoke(cm));
			
		} catch (Exception e) {
			// Some problem accessing private API
			e.getMessage();

			return false;
		}

	}

	public static Boolean isWiFiEnabled(Activity a) {

		Boolean ret = false;

		Context c = a.getApplicationContext();
		WifiManager wManager = null;

		wManager = (WifiManager) c
				.getSystemService(a.getApplicationContext().WIFI_SERVICE);

		if (wManager == null) {
			ret = false;
		} else {
			// An enabled radio is not enough: the result also needs the active network, of
			// whatever type is currently active, to report connected.
			if (wManager.isWifiEnabled()) {
				// check if it's really available

				ConnectivityManager connManager = (ConnectivityManager) a
						.getSystemService(a.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager.getActiveNetworkInfo();

				if (mWifi == null) {
					ret = false;
				} else {
					ret = mWifi.isConnected();
				}
			} else {
				ret = false;
			}
		}

		return ret;
	}

	public static Boolean isBlueToothEnabled(Activity a) {

		BluetoothAdapter adapter = null;

		adapter = BluetoothAdapter.getDefaultAdapter();

		// False both when the device has no adapter and when the adapter is switched off.
		if (adapter == null) {
			return false;
		} else {
			if (!adapter.isEnabled()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the text between the first <err> and </err> markers, so Fault: <err>Bad OIB</err>
	 * yields Bad OIB. A null message, or one missing either marker, comes back unchanged.
	 */
	public static String getErrorMessageFromException(Exception ex) {
		String s = ex.getMessage();

		if (s == null || !s.contains("<err>") || !s.contains("</err>")) {
			return s;
		}

		s = s.substring(s.indexOf("<err>") + "<err>".length(),
				s.indexOf("</err>"));

		return s;
	}

	public static LicenseData getLicenseData(Activity a) {
		LicenseManager lm = new LicenseManager(a);
		return lm.getLicenseData();
	}

	/**
	 * Reads only the newest BUSINESS_PREMISES row (highest rowid) and tests whether its
	 * fiskalizira column is 1. An empty table or any query error gives false.
	 */
	public static Boolean isKlijentFiskalizacijaUkljucena(Activity a) {
		Boolean b = false;

		SQLiteDatabase db = getDatabase(a);

		try {

			Cursor c = db
					.rawQuery(
							"SELECT * FROM BUSINESS_PREMISES ORDER BY rowid desc LIMIT 1",
							null);

			if (c.getCount() == 0) {
				c.close();
				return b;
			}

			c.moveToFirst();

			b = c.getLong(c.getColumnIndex("fiskalizira")) == 1;
			c.close();

		} catch (Exception ex) {

		}

		return b;
	}

	/**
	 * True only when the newest BUSINESS_PREMISES row has a datum_slanja_cis value and its
	 * oznaka_zatvaranja is not exactly Z. matches needs the whole string, so z or ZZ do not count.
	 * An empty table gives false, and a null oznaka_zatvaranja throws inside the try, which also
	 * ends as false.
	 */
	public static Boolean isPoslovnicaRegistrirana(Activity a) {
		Boolean b = false;

		SQLiteDatabase db = getDatabase(a);

		try {

			Cursor c = db
					.rawQuery(
							"SELECT * FROM BUSINESS_PREMISES ORDER BY rowid desc LIMIT 1",
							null);

			if (c.getCount() == 0) {
				return b;
			}

			c.moveToFirst();

			if (c.isNull(c.getColumnIndex("datum_slanja_cis"))) {
				return b;
			}

			if (c.getString(c.getColumnIndex("oznaka_zatvaranja")).matches(
					"Z")) {
				return b;
			}

			b = true;

		} catch (Exception ex) {

		}

		return b;
	}

	/**
	 * Sync is needed as soon as any one of the six CSV files is missing from the app's private
	 * files directory. Only existence is checked, not content.
	 */
	public static Boolean isSyncNeeded(Activity a) {

		File f = new File(a.getFilesDir() + File.separator + "ART_GROUPS.csv");
		if (f.exists() == false)
			return true;

		f = new File(a.getFilesDir() + File.separator + "ARTICLES.csv");
		if (f.exists() == false)
			return true;

		f = new File(a.getFilesDir() + File.separator + "CONFIG.csv");
		if (f.exists() == false)
			return true;

		f = new File(a.getFilesDir() + File.separator + "PAYMENT_METHODS.csv");
		if (f.exists() == false)
			return true;

		f = new File(a.getFilesDir() + File.separator + "STRINGS.csv");
		if (f.exists() == false)
			return true;

		f = new File(a.getFilesDir() + File.separator + "USERS.csv");
		if (f.exists() == false)
			return true;

		return false;

	}

	/**
	 * All database helpers here route through this, so they share the DatabaseHelper singleton's
	 * writable database.
	 */
	public static SQLiteDatabase getDatabase(Activity a) {
		return DatabaseHelper.getInstance(a.getBaseContext())
				.getWritableDatabase();
	}

	/**
	 * Looks up a CONFIG value by key. A missing key or a failed query both give an empty string,
	 * so callers cannot tell them apart.
	 */
	public static String getSetting(Activity a, String key) {
		SQLiteDatabase db = getDatabase(a);
		String res = "";

		try {
			Cursor c = db.rawQuery(
					"SELECT [value] FROM CONFIG WHERE [key] = ?",
					new String[] { key });

			if (c.getCount() > 0) {
				c.moveToFirst();
				res = c.getString(c.getColumnIndex("value"));
			}

			c.close();

		} catch (Exception ex) {

		}

		return res;
	}

	/**
	 * Same CONFIG lookup as the Activity overload, for callers that already hold a database.
	 */
	public static String getSetting(SQLiteDatabase db, String key) {
		String res = "";

		try {
			Cursor c = db.rawQuery(
					"SELECT [value] FROM CONFIG WHERE [key] = ?",
					new String[] { key });

			if (c.getCount() > 0) {
				c.moveToFirst();
				res = c.getString(c.getColumnIndex("value"));
			}

			c.close();

		} catch (Exception ex) {
		}

		return res;
	}

	/**
	 * Reads the INTERNAL table, which is kept apart from CONFIG. Returns an empty string when the
	 * key is absent or the query fails.
	 */
	public static String getInternalSetting(SQLiteDatabase db, String key) {
		String res = "";

		try {

			String query = "SELECT [value] FROM INTERNAL WHERE [key] = ?";

			Cursor c = db.rawQuery(query, new String[] { key });

			if (c.getCount() > 0) {
				c.moveToFirst();
				res = c.getString(c.getColumnIndex("value"));
			}

			c.close();

		} catch (Exception ex) {
		}

		return res;
	}

	/**
	 * Upserts by key: it inserts when no INTERNAL row holds the key and updates otherwise. Errors
	 * are swallowed, and bindString throws on a null argument, so a null key or value is silently
	 * not saved.
	 */
	public static void saveInternalSetting(SQLiteDatabase db, String key,
			String value) {

		try {
			Cursor c = db.rawQuery(
					"SELECT [value] FROM INTERNAL WHERE [key] = ?",
					new String[] { key });
			int cnt = c.getCount();

			if (cnt == 0) {
				// insert

				SQLiteStatement isql = db
						.compileStatement("INSERT INTO INTERNAL([key],[value]) VALUES (?, ?)");

				isql.bindString(1, key);
				isql.bindString(2, value);

				isql.execute();
				isql.clearBindings();

			} else {
				// update

				SQLiteStatement usql = db
						.compileStatement("UPDATE INTERNAL SET [value] = ? WHERE [key] = ?");

				usql.bindString(1, value);
				usql.bindString(2, key);

				usql.execute();
				usql.clearBindings();
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Returns OK without any check when isMobileDataEnabled is false. Otherwise it returns the
	 * message from freshly fetched license data.
	 */
	public static String validateLicenseGetStatusString(Activity a) {
		if (Helpers.isMobileDataEnabled(a).equals(false))
			return "OK";

		return getLicenseData(a).getMessage();
	}

	/**
	 * With no connection the license counts as valid. Otherwise an invalid license opens
	 * ConfirmActivity with the license message as a new task that clears the current stack, and
	 * returns false.
	 */
	public static Boolean validateLicense(Activity a) {
		if (Helpers.isMobileDataEnabled(a).equals(false))
			return true;

		LicenseData ld = getLicenseData(a);

		if (!ld.LicenseValid()) {

			Intent i = new Intent(a, ConfirmActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.putExtra("MESSAGE", ld.getMessage());
			a.startActivity(i);
			return false;
		}

		return true;

	}

	/**
	 * Starts ConfirmActivity without task flags, so it stacks on top of the caller.
	 */
	public static void showAlert(Activity a, String message) {
		Intent i = new Intent(a, ConfirmActivity.class);
		i.putExtra("MESSAGE", message);
		a.startActivity(i);
	}

	/**
	 * Returns the earliest invoice header stored for a buyer OIB, already on its row when one
	 * exists. An empty oib never matches. The caller must close the cursor. The select aliases
	 * kbr_kupca as int, so that column is read under the name int.
	 */
	public static Cursor getPartnerPodaci(SQLiteDatabase db, String oib) {

		Cursor cursor = db
				.rawQuery(
						"SELECT naziv_kupca , aresa_kupca , kbr_kupca int , posta_kupca , oib_kupca , "
								+ " mjesto_kupca FROM INVOICE_HEADERS WHERE oib_kupca=? AND oib_kupca<>'' ORDER BY rowid LIMIT 1;",
						new String[] { oib });

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * Newest BUSINESS_PREMISES row together with its rowid, moved to the first row when present.
	 * The caller closes the cursor.
	 */
	public static Cursor getKlijentPodaci(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery(
				"SELECT rowid, * FROM BUSINESS_PREMISES ORDER BY rowid DESC LIMIT 1",
				null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * Strict dd.MM.yyyy check: with leniency off, 30.02.2021 fails instead of rolling into March.
	 * A null date throws and so gives false.
	 */
	public static Boolean IsDateValid(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		sdf.setLenient(false);
		try {
			sdf.parse(date);
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/**
	 * True for the large and xlarge size classes, since both compare at or above
	 * SCREENLAYOUT_SIZE_LARGE.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Portrait uses PORTRAIT_BTNS_H/V with defaults 3 and 6, landscape uses LANDSCAPE_BTNS_H/V
	 * with defaults 6 and 2, and BTN_FONT_SIZE defaults to 12. A missing, non-numeric or zero
	 * value falls back to the default: 4 gives 4, but abc leaves h at 0 and so 3. Negative values
	 * pass through.
	 */
	public static ButtonsOnPage getGroupButtonsOnPage(Activity a,
			ScreenOrientation orientation) {
		ButtonsOnPage rez = new ButtonsOnPage(3, 6, 12);

		int h = 0;
		int v = 0;
		int f = 0;

		if (orientation == ScreenOrientation.Portrait) {
			try {
				h = Integer.parseInt(Helpers.getSetting(a, "PORTRAIT_BTNS_H"));
			} catch (Exception ex) {
			}
			if (h == 0)
				h = 3;
			try {
				v = Integer.parseInt(Helpers.getSetting(a, "PORTRAIT_BTNS_V"));
			} catch (Exception ex) {
			}
			if (v == 0)
				v = 6;
			rez.Horizontal = h;
			rez.Vertical = v;
		} else {
			try {
				h = Integer.parseInt(Helpers
						.getSetting(a, "LANDSCAPE_BTNS_H"));
			} catch (Exception ex) {
			}
			if (h == 0)
				h = 6;
			try {
				v = Integer.parseInt(Helpers
						.getSetting(a, "LANDSCAPE_BTNS_V"));
			} catch (Exception ex) {
			}
			if (v == 0)
				v = 2;
			rez.Horizontal = h;
			rez.Vertical = v;
		}
		try {
			f = Integer.parseInt(Helpers.getSetting(a, "BTN_FONT_SIZE"));
		} catch (Exception ex) {
		}
		if (f == 0)
			f = 12;
		rez.FontSize = f;

		return rez;
	}

	/**
	 * Same scheme as getGroupButtonsOnPage but with ART_-prefixed keys, so article and group grids
	 * are configured separately.
	 */
	public static ButtonsOnPage getArticleButtonsOnPage(Activity a,
			ScreenOrientation orientation) {
		ButtonsOnPage rez = new ButtonsOnPage(3, 6, 12);

		int h = 0;
		int v = 0;
		int f = 0;

		if (orientation == ScreenOrientation.Portrait) {
			try {
				h = Integer.parseInt(Helpers.getSetting(a,
						"ART_PORTRAIT_BTNS_H"));
			} catch (Exception ex) {
			}
			if (h == 0)
				h = 3;
			try {
				v = Integer.parseInt(Helpers.getSetting(a,
						"ART_PORTRAIT_BTNS_V"));
			} catch (Exception ex) {
			}
			if (v == 0)
				v = 6;
			rez.Horizontal = h;
			rez.Vertical = v;
		} else {
			try {
				h = Integer.parseInt(Helpers.getSetting(a,
						"ART_LANDSCAPE_BTNS_H"));
			} catch (Exception ex) {
			}
			if (h == 0)
				h = 6;
			try {
				v = Integer.parseInt(Helpers.getSetting(a,
						"ART_LANDSCAPE_BTNS_V"));
			} catch (Exception ex) {
			}
			if (v == 0)
				v = 2;
			rez.Horizontal = h;
			rez.Vertical = v;
		}
		try {
			f = Integer.parseInt(Helpers
					.getSetting(a, "ART_BTN_FONT_SIZE"));
		} catch (Exception ex) {
		}
		if (f == 0)
			f = 12;
		rez.FontSize = f;

		return rez;
	}

	public static void Alert(String title, String message, int icon, Activity a) {

		new AlertDialog.Builder(a).setTitle(title).setMessage(message)
				.setIcon(icon).setPositiveButton("OK", null).show();

	}

	/**
	 * Later calls return the same object, so changes made by one screen are seen by others until
	 * Clear is called.
	 */
	public static InvoiceHeader getInvoiceHeader() {
		if (ih == null)
			ih = new InvoiceHeader();

		return ih;

	}

	public static String getActivatorUrl() {
		return "https://www.activator.example/serials/CaffeActivator.asmx";
	}

	public static String getDatabaseName() {
		return "fenlenex_mobile.db3";
	}

	// PDV

	public static double getIznosPDV(double vrijenost, double stopa, double stopaPP) {
		// Takes the share of a gross amount that belongs to rate stopa, when the gross already
		// includes both stopa and stopaPP. For value 128, stopa 25 and stopaPP 3: 128 * (2500 /
		// 128) / 100 = 25.
		return vrijenost * (stopa * 100 / (stopa + 100+ stopaPP)) / 100;
	}

	
	/**
	 * Same split for the stopaPP share: 128 with rates 25 and 3 gives 3, so the two shares plus
	 * the net 100 add back to 128.
	 */
	public static double getIznosPP(double vrijenost, double stopa, double stopaPP) {
		return vrijenost * (stopaPP * 100 / (stopa + 100 + stopaPP)) / 100;
	}
	
	/**
	 * Turns a rate added on top of a net amount into its percentage of the gross: 25 gives 2500 /
	 * 125 = 20.
	 */
	public static double getStopaBackwards(double stopa){

		return stopa * 100 / (100+ stopa);
	}
}
