/*
 * Loads and stores FTP connection settings in the CONFIG key/value table. The constructor reads
 * the keys FTP_URL, FTP_PORT, FTP_USER and FTP_PWD into the public fields at once. Any key without
 * a row leaves that field at its default. saveFTPSettings writes the four values back, doing an
 * insert-if-missing followed by an update for each key. A database failure in either path opens
 * ConfirmActivity in a new task with the exception message rather than throwing to the caller.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class FTPSettings {
    /**
     * The two folder fields are neither read from nor written to CONFIG here, so they always keep
     * these defaults.
     */
    public String DownloadFolder = "DOWNLOAD/";
    public String UploadFolder = "UPLOAD/";
    public String FTPServer = "ftp.vendor.example";
    public String Username = "";
    public String Password = "";
    /**
     * Default used when CONFIG has no FTP_PORT row.
     */
    public int Port = 21;
    /**
     * Serves as the database context and as the context that starts the error screen.
     */
    private Activity _activity = null;

    FTPSettings(Activity activity) {
        _activity = activity;
        // Loading in the constructor means the fields reflect the stored values as soon as the
        // object exists. saveFTPSettings does not refresh them later.
        loadFTPSettings();
    }

    private void loadFTPSettings() {
        SQLiteDatabase db = Helpers.getDatabase(_activity);
        try {
            Cursor cursor;

            cursor = db.rawQuery("SELECT * FROM CONFIG WHERE [key] = 'FTP_URL'", null);

            // With an empty CONFIG table every lookup falls through, so the object keeps the
            // default server, port 21, and an empty user and password.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                FTPServer = cursor.getString(cursor.getColumnIndex("value"));
                cursor.close();
            }

            cursor = db.rawQuery("SELECT * FROM CONFIG WHERE [key] = 'FTP_PORT'", null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                // getInt lets SQLite convert the stored value to an integer.
                Port = cursor.getInt(cursor.getColumnIndex("value"));
                cursor.close();
            }

            cursor = db.rawQuery("SELECT * FROM CONFIG WHERE [key] = 'FTP_USER'", null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                Username = cursor.getString(cursor.getColumnIndex("value"));
                cursor.close();
            }

            cursor = db.rawQuery("SELECT * FROM CONFIG WHERE [key] = 'FTP_PWD'", null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                Password = cursor.getString(cursor.getColumnIndex("value"));
                cursor.close();
            }
        } catch (Exception ex) {
            // NEW_TASK together with CLEAR_TASK replaces the whole back stack with the error
            // screen.
            Intent i = new Intent(_activity, ConfirmActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("MESSAGE", ex.getMessage());
            _activity.startActivity(i);
        }
    }

    /**
     * The parameters shadow the fields, so the values are written to the database but the object's
     * own fields stay unchanged. Only the server is trimmed; the user and password are stored
     * exactly as given. A null argument throws inside the try block and is reported through
     * ConfirmActivity.
     */
    public void saveFTPSettings(String FTPServer, Integer Port, String Username, String Password) {
        SQLiteDatabase db = Helpers.getDatabase(_activity);
        try {
            SQLiteStatement stmt;
            // Each key follows the same pattern. The INSERT adds a row only when the key is
            // missing, and the UPDATE then sets the value, so the key ends up holding the new
            // value whether or not a row existed. No transaction wraps the eight statements, so a
            // failure partway leaves the earlier keys already saved.
            stmt = db.compileStatement("INSERT INTO CONFIG ([key], [value]) SELECT 'FTP_URL', ? WHERE NOT EXISTS(SELECT * FROM CONFIG WHERE [key]='FTP_URL')");
            stmt.bindString(1, FTPServer.trim());
            stmt.execute();
            stmt.clearBindings();

            stmt = db.compileStatement("UPDATE CONFIG SET [value] = ? WHERE [key] = 'FTP_URL'");
            stmt.bindString(1, FTPServer.trim());
            stmt.execute();
            stmt.clearBindings();

            stmt = db.compileStatement("INSERT INTO CONFIG ([key], [value]) SELECT 'FTP_PORT', ? WHERE NOT EXISTS(SELECT * FROM CONFIG WHERE [key]='FTP_PORT')");
            stmt.bindLong(1, Port);
            stmt.execute();
            stmt.clearBindings();

            stmt = db.compileStatement("UPDATE CONFIG SET [value] = ? WHERE [key] = 'FTP_PORT'");
            stmt.bindLong(1, Port);
            stmt.execute();
            stmt.clearBindings();

            stmt = db.compileStatement("INSERT INTO CONFIG ([key], [value]) SELECT 'FTP_USER', ? WHERE NOT EXISTS(SELECT * FROM CONFIG WHERE [key]='FTP_USER')");
            stmt.bindString(1, Username);
            stmt.execute();
            stmt.clearBindings();

            stmt = db.compileStatement("UPDATE CONFIG SET [value] = ? WHERE [key] = 'FTP_USER'");
            stmt.bindString(1, Username);
            stmt.execute();
            stmt.clearBindings();

            stmt = db.compileStatement("INSERT INTO CONFIG ([key], [value]) SELECT 'FTP_PWD', ? WHERE NOT EXISTS(SELECT * FROM CONFIG WHERE [key]='FTP_PWD')");
            stmt.bindString(1, Password);
            stmt.execute();
            stmt.clearBindings();

            stmt = db.compileStatement("UPDATE CONFIG SET [value] = ? WHERE [key] = 'FTP_PWD'");
            stmt.bindString(1, Password);
            stmt.execute();
            stmt.clearBindings();

        } catch (Exception ex) {
            String error = ex.getMessage();
            Intent i = new Intent(_activity, ConfirmActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("MESSAGE", error);
            _activity.startActivity(i);
        }
    }

}
