/*
 * Rebuilds the local SQLite lookup tables from semicolon-separated CSV files in the app's files
 * directory, all inside one transaction. syncDatabase calls the private loaders in a fixed order
 * (users, article groups, articles, payment methods, config, strings) and calls no further loader
 * after the first one that returns false. The transaction is committed only when every loader
 * succeeds, so a failed or thrown run keeps the previous table contents. Each loader deletes its
 * table, skips the header line and inserts one row per data line; a line with the wrong field
 * count shows ConfirmActivity with an error and makes the loader report failure.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DBSynchronizer {
    private Activity _activity = null;
    /**
     * When true, loadConfig also inserts a BUSINESS_PREMISES row built from the CONFIG values it
     * has just loaded; it defaults to false, so callers must set it before syncDatabase to get
     * that row.
     */
    private Boolean _syncCompanyData = false;

    DBSynchronizer(Activity activity) {
        this._activity = activity;
    }

    public void setSyncCompanyData(Boolean syncCompanyData) {
        this._syncCompanyData = syncCompanyData;
    }

    public Boolean getSyncCompanyData() {
        return this._syncCompanyData;
    }

    /**
     * Returns an empty string when every loader succeeded and the transaction was committed;
     * otherwise returns a comma-separated list of section labels, or the exception message when a
     * loader threw. It runs on the caller's thread and starts activities on the stored Activity.
     */
    public String syncDatabase() {
        SQLiteDatabase db = Helpers.getDatabase(_activity);
        Boolean success = false;
        String missing = "";
        try {
            // Every DELETE and INSERT done by the loaders is rolled back by endTransaction in the
            // finally block unless setTransactionSuccessful is reached first.
            db.beginTransactionNonExclusive();
            success = this.loadUsers(db);
            // Once success is false no further loader runs, but each else branch below still
            // appends the label written in it, so missing collects one label per branch reached
            // after the failure; for example, if loadUsers fails, all six labels end up in the
            // list.
            if(!success) missing += "Korisnici";
            if(success) success = this.loadArticleGroups(db); else{
                if (missing.length()>0) missing += ", ";
                missing += "Grupe artikala";
            }
            if(success) success = this.loadArticles(db); else{
                if (missing.length()>0) missing += ", ";
                missing += "Artikli";
            }
            if(success) success = this.loadPaymentMethods(db); else{
                if (missing.length()>0) missing += ", ";
                missing += "Načini plaćanja";
            }
            if(success) success = this.loadConfig(db); else{
                if (missing.length()>0) missing += ", ";
                missing += "Podaci o poslovnom subjektu, poslovnoj jedinici, " +
                        "ispisu, ftp pristupu";
            }
            if(success) success = loadStrings(db); else{
                if (missing.length()>0) missing += ", ";
                missing += "Podaci za višejezičnost";
            }
            // The strings loader has no else branch after it, so when it alone fails nothing has
            // been appended yet; this line supplies its label so the caller still gets a non-empty
            // result instead of the empty success string.
            if(!success && missing.length() == 0) missing += "Podaci za višejezičnost";

            // Reached with success true only when all six loaders returned true; without this call
            // the finally block rolls everything back.
            if(success) db.setTransactionSuccessful();
            }
        catch (Exception e){
            // Any exception from a loader (file I/O, an unguarded number parse, a bind) lands
            // here: the message is shown in ConfirmActivity and returned, and because
            // setTransactionSuccessful was not called the transaction is rolled back in finally.
            Intent intent = new Intent(_activity, ConfirmActivity.class);
            intent.putExtra("MESSAGE", e.getMessage());
            _activity.startActivity(intent);
            // String.valueOf turns a null message into the text "null", so the caller still
            // receives a non-empty failure result.
            return String.valueOf(e.getMessage());

        }
        finally {
            if( db != null)
                db.endTransaction();
        }
        return missing;
    }

    /**
     * Replaces all STRINGS rows with key/value pairs from STRINGS.csv, read as cp1250. Returns
     * false without touching the table when the file is absent; a file holding only a header, or
     * nothing, clears the table and returns true because readLine keeps returning null at end of
     * input.
     */
    private Boolean loadStrings(SQLiteDatabase db) throws Exception {
        File file = new File(_activity.getFilesDir()+File.separator+"STRINGS.csv");
        Boolean success = false;
        if (file.exists()) {
            db.execSQL("DELETE FROM STRINGS");
            FileInputStream in = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "cp1250"));
            String line = r.readLine(); // read the headers
            SQLiteStatement rowStatement = db.compileStatement("INSERT OR REPLACE INTO STRINGS (key, value) VALUES (?, ?)");
            line = r.readLine(); // read the first data

            while (line != null) {
                // The -1 limit keeps trailing empty fields, so "TITLE;" splits into two fields (a
                // key and an empty value) and is accepted, while "A;B;C" gives three fields and is
                // rejected.
                String[] data = line.split(";", -1);
                if(data.length == 2){ // if there are 2 strings separated by semicolon
                    rowStatement.bindString(1, data[0].trim());
                    rowStatement.bindString(2, data[1].trim());
                    rowStatement.execute();
                    rowStatement.clearBindings();
                    line = r.readLine(); // read next line of data
                } else {
                    // ConfirmActivity is started as a new task that clears the existing one; the
                    // break leaves line non-null, which later makes the method return false.
                    Intent intent = new Intent(_activity, ConfirmActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("MESSAGE", "Neispravan format datoteke STRINGS.csv. Pokrenite ponovo sinhronizaciju podataka ili nazovite Vašeg distributera softvera!");
                    _activity.startActivityForResult(intent, 1000);
                    break;
                }
            }

            in.close();
            success = line == null; // false when a line of the wrong format stopped the loop
        }
        return success;
    }

    /**
     * Same load pattern as loadStrings, but for CONFIG with a plain INSERT, and optionally
     * followed by the derived BUSINESS_PREMISES row.
     */
    private Boolean loadConfig(SQLiteDatabase db) throws Exception {
        File file = new File(_activity.getFilesDir()+File.separator+"CONFIG.csv");
        Boolean success = false;
        if (file.exists()) {
            db.execSQL("DELETE FROM CONFIG");
            FileInputStream in = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "cp1250"));
            String line = r.readLine(); // read the headers
            SQLiteStatement rowStatement = db.compileStatement("INSERT INTO CONFIG (key, value) VALUES (?, ?)");
            line = r.readLine(); // read the first data

            while (line != null) {
                String[] data = line.split(";", -1);
                if(data.length == 2){ // if there are 2 strings separated by semicolon
                    String key = data[0].trim();
                    String value = data[1].trim();
                    rowStatement.bindString(1, key);
                    rowStatement.bindString(2, value);
                    rowStatement.execute();
                    rowStatement.clearBindings();
                    line = r.readLine(); // read next line of data
                } else {
                    Intent intent = new Intent(_activity, ConfirmActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("MESSAGE", "Neispravan format datoteke CONFIG.csv. Pokrenite ponovo sinhronizaciju podataka ili nazovite Vašeg distributera softvera!");
                    _activity.startActivityForResult(intent, 1000);
                    break;
                }
            }

            in.close();
            // Runs after the CONFIG rows are inserted so that Helpers.getSetting reads the values
            // just loaded from the file. It also runs when the loop stopped on a malformed line;
            // the method then still returns false and the transaction is rolled back.
            if(this._syncCompanyData) {
                String strSQL = "INSERT INTO BUSINESS_PREMISES (oib_firme, oznaka_pp, " +
                        "tip_poslovnice, adresa_poslovnice, posta_poslovnice, mjesto_poslovnice, " +
                        "opcina_poslovnice, kbr, kbr_dodatno, radno_vrijeme, " +
                        "oznaka_zatvaranja, podaci_vrijede_od, datum_slanja_cis, naziv_firme, " +
                        "adresa_firme, posta_firme, mjesto_firme, oznaka_slijednosti, u_sustavu_pdv, " +
                        "oznaka_nu, iban_firme, fiskalizira, naziv_poslovnice ) " +
                        " VALUES (?, ?, ? ,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " ;

                SQLiteStatement premisesStatement = db.compileStatement(strSQL);
                premisesStatement.bindString(1, Helpers.getSetting(db, "PS_OIB"));
                premisesStatement.bindString(2, Helpers.getSetting(db, "PJ"));
                premisesStatement.bindString(3, Helpers.getSetting(db, "PJ_OSTALO"));
                premisesStatement.bindString(4, Helpers.getSetting(db, "PJ_ADRESA"));
                premisesStatement.bindString(5, Helpers.getSetting(db, "PJ_POSTA"));
                premisesStatement.bindString(6, Helpers.getSetting(db, "PJ_MJESTO"));
                premisesStatement.bindString(7, Helpers.getSetting(db, "PJ_OPCINA"));
                premisesStatement.bindString(8, Helpers.getSetting(db, "PJ_KBR"));
                premisesStatement.bindString(9, Helpers.getSetting(db, "PJ_KBR_B"));
                premisesStatement.bindString(10, Helpers.getSetting(db, "PJ_RV"));
                // Column 11 gets a fixed empty string and column 13 SQL NULL instead of a setting
                // value.
                premisesStatement.bindString(11, "");
                premisesStatement.bindString(12, Helpers.getSetting(db, "DAT_AKT"));
                premisesStatement.bindNull(13);
                premisesStatement.bindString(14, Helpers.getSetting(db, "PS_NAZIV"));
                premisesStatement.bindString(15, Helpers.getSetting(db, "PS_ADRESA"));
                premisesStatement.bindString(16, Helpers.getSetting(db, "PS_POSTA"));
                premisesStatement.bindString(17, Helpers.getSetting(db, "PS_MJESTO"));
                premisesStatement.bindString(18, Helpers.getSetting(db, "OZN_SLIJED"));
                String iu_sustavu_pdv = Helpers.getSetting(db, "PS_U_SUSTAVU_PDV");
                String nu = Helpers.getSetting(db, "NU");
                // An empty NU setting defaults to 1; any other non-numeric value makes
                // Long.parseLong below throw, which aborts the whole sync through syncDatabase's
                // catch.
                if(nu.isEmpty()) nu = "1";
                // Only the exact string "1" maps to 1; any other value, including an empty one,
                // stores 0.
                premisesStatement.bindLong(19, Long.parseLong(iu_sustavu_pdv.equals("1") ? "1" : "0" ));
                premisesStatement.bindLong(20, Long.parseLong(nu));
                premisesStatement.bindString(21, Helpers.getSetting(db, "PS_IBAN"));
                // The fiskalizira column is written as the constant 1 for this row.
                premisesStatement.bindLong(22, 1);
                premisesStatement.bindString(23, Helpers.getSetting(db, "PJ_NAZIV"));

                premisesStatement.execute();
            }

            success = line == null; // false when a line of the wrong format stopped the loop
        }
        return success;
    }

    /**
     * Loads PAYMENT_METHODS from a four-field CSV; every field is trimmed and bound as text
     * without parsing, so malformed numbers cannot make this loader throw.
     */
    private Boolean loadPaymentMethods(SQLiteDatabase db) throws Exception {
        File file = new File(_activity.getFilesDir()+File.separator+"PAYMENT_METHODS.csv");
        Boolean success = false;
        if (file.exists()) {
            db.execSQL("DELETE FROM PAYMENT_METHODS");
            FileInputStream in = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "cp1250"));
            String line = r.readLine(); // read the headers
            // With INSERT OR REPLACE, a later line that collides with an earlier row on a unique
            // or primary key replaces that row instead of failing.
            SQLiteStatement rowStatement = db.compileStatement("INSERT OR REPLACE INTO PAYMENT_METHODS (id, fiskalna_oznaka, fiskalizira_se, nacin_placanja) VALUES (?, ?, ?, ?)");
            line = r.readLine(); // read the first data

            while (line != null) {
                String[] data = line.split(";", -1);
                if(data.length == 4){ // if there are 4 strings separated by semicolon
                    rowStatement.bindString(1, data[0].trim());
                    rowStatement.bindString(2, data[1].trim());
                    rowStatement.bindString(3, data[2].trim());
                    rowStatement.bindString(4, data[3].trim());
                    rowStatement.execute();
                    rowStatement.clearBindings();
                    line = r.readLine(); // read next line of data
                } else {
                    Intent intent = new Intent(_activity, ConfirmActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("MESSAGE", "Neispravan format datoteke PAYMENT_METHODS.csv. Pokrenite ponovo sinhronizaciju podataka ili nazovite Vašeg distributera softvera!");
                    _activity.startActivityForResult(intent, 1000);
                    break;
                }
            }

            in.close();
            success = line == null; // false when a line of the wrong format stopped the loop
        }
        return success;
    }

    /**
     * Loads ART_GROUPS from a four-field CSV of id, name, color and sort, parsing the id, color
     * and sort as numbers.
     */
    private Boolean loadArticleGroups(SQLiteDatabase db) throws Exception {
        File file = new File(_activity.getFilesDir()+File.separator+"ART_GROUPS.csv");
        Boolean success = false;
        if (file.exists()) {
            db.execSQL("DELETE FROM ART_GROUPS");
            FileInputStream in = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "cp1250"));
            String line = r.readLine(); // read the headers
            SQLiteStatement rowStatement = db.compileStatement("INSERT OR REPLACE INTO ART_GROUPS (id, naziv, boja, sort) VALUES (?, ?, ?, ?)");
            line = r.readLine(); // read the first data

            while (line != null) {
                String[] data = line.split(";", -1);
                if(data.length == 4){ // if there are 4 strings separated by semicolon
                    // An empty or unparsable color stays 0; for example "abc" or "" gives 0, while
                    // "255" gives 255.
                    Long color = Long.parseLong("0");
                    if(!data[2].trim().isEmpty()) {
                    	try {
                            color = Long.parseLong(data[2].trim());
                        }
                        catch(Exception e) {}                        
                    }

                    // The id parse is not wrapped in a try, so a non-numeric id throws
                    // NumberFormatException out of this method and makes syncDatabase roll back
                    // and report the message.
                    rowStatement.bindLong(1, Long.parseLong(data[0].trim()));
                    rowStatement.bindString(2, data[1].trim());
                    // A color of 0 or below is bound as SQL NULL and never stored as a number.
                    if(color > 0 ) rowStatement.bindLong(3, color);
                    else rowStatement.bindNull(3);
                    // An empty or bad sort value falls back to 0 instead of rejecting the line.
                    Long sort = Long.parseLong("0");
                	try {
                		sort = Long.parseLong(data[3].trim());
                    }
                    catch(Exception e) { }
                    rowStatement.bindLong(4, sort);
                    rowStatement.execute();
                    rowStatement.clearBindings();
                    line = r.readLine(); // read next line of data
                } else {
                    Intent intent = new Intent(_activity, ConfirmActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("MESSAGE", "Neispravan format datoteke ART_GROUPS.csv. Pokrenite ponovo sinhronizaciju podataka ili nazovite Vašeg distributera softvera!");
                    _activity.startActivityForResult(intent, 1000);
                    break;
                }
            }

            in.close();
            success = line == null; // false when a line of the wrong format stopped the loop
        }
        return success;
    }
    
    /**
     * Returns a string of the same length, built by passing each char of input through
     * replaceChar1250WithDefault; a null input throws NullPointerException at input.length().
     */
    public static String replaceCharacters(String input) {
    	StringBuilder sb = new StringBuilder(input.length());
    	for (int i = 0; i< input.length(); i++) {
            char c = replaceChar1250WithDefault(input.charAt(i));
            sb.append(c);
        }
        return sb.toString();
    }    
    
    /**
     * Characters not named in the switch are returned unchanged.
     */
    private static char replaceChar1250WithDefault(char symbol) {
        switch (symbol) {
            case 'ž': symbol = 'ž';
                     break;
            case 'Ž': symbol = 'Ž';
                     break;
            case 'Č': symbol = 'Č';
                     break;
            case 'č': symbol = 'č';
                     break;
            case 'Ć': symbol = 'Ć';
                     break;
            case 'ć': symbol = 'ć';
                     break;
            case 'Š': symbol = 'Š';
                     break;
            case 'š': symbol = 'š';
                     break;
            case 'Đ': symbol = 'Đ';
                     break;
            case 'đ': symbol = 'đ';
                     break;
        	}
        return symbol;
    }    
    

    /**
     * Loads ARTICLES from an eleven-field CSV; the first eight fields are bound as trimmed text,
     * while color, sort and pov_nak are parsed, each with its own fallback.
     */
    private Boolean loadArticles(SQLiteDatabase db) throws Exception {
        File file = new File(_activity.getFilesDir()+File.separator+"ARTICLES.csv");
        Boolean success = false;
        if (file.exists()) {
            db.execSQL("DELETE FROM ARTICLES");
            FileInputStream in = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "cp1250"));
            String line = r.readLine(); // read the headers
            SQLiteStatement rowStatement = db.compileStatement("INSERT OR REPLACE INTO ARTICLES (id, sifra, naziv, cijena, stopa_pdv, stopa_pp, jmj, id_grupe, boja , sort, pov_nak ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            line = r.readLine(); // read the first data

            while (line != null) {
                String[] data = line.split(";", -1);
                if(data.length == 11){ // if there are 11 strings separated by semicolon

                    rowStatement.bindString(1, data[0].trim());
                    rowStatement.bindString(2, data[1].trim());
                    rowStatement.bindString(3, data[2].trim());
                    rowStatement.bindString(4, data[3].trim());
                    rowStatement.bindString(5, data[4].trim());
                    rowStatement.bindString(6, data[5].trim());
                    rowStatement.bindString(7, data[6].trim());
                    rowStatement.bindString(8, data[7].trim());
                    // Same color rule as loadArticleGroups: empty, unparsable or non-positive
                    // values are bound as NULL, so " -5 " trims to -5 and ends up NULL.
                    Long color = Long.parseLong("0");
                    if(!data[8].trim().isEmpty()) {
                        try {
                            color = Long.parseLong(data[8].trim());
                        }
                        catch(Exception e) {}
                    }

                    if(color > 0 ) rowStatement.bindLong(9, color);
                    else rowStatement.bindNull(9);
                    Long sort = Long.parseLong("0");
                	try {
                		sort = Long.parseLong(data[9].trim());
                    }
                    catch(Exception e) { }
                  rowStatement.bindLong(10, sort);

                    // An empty or unparsable last field binds 0.0; for example "2,5" fails
                    // Double.parseDouble because of the comma and stores 0.0, while "2.5" stores
                    // 2.5.
                    Double povNak = 0.0;
                    try {
                    	povNak = Double.parseDouble(data[10].trim());
                    }
                    catch(Exception e) { }
                    
                	rowStatement.bindDouble(11, povNak);

                    rowStatement.execute();
                    rowStatement.clearBindings();
                    line = r.readLine(); // read next line of data
                } else {
                    Intent intent = new Intent(_activity, ConfirmActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("MESSAGE", "Neispravan format datoteke ARTICLES.csv. Pokrenite ponovo sinhronizaciju podataka ili nazovite Vašeg distributera softvera!");
                    _activity.startActivityForResult(intent, 1000);
                    break;
                }
            }

            in.close();
            success = line == null; // false when a line of the wrong format stopped the loop
        }
        return success;
    }

    /**
     * Loads USERS from a six-field CSV; all six fields, including the password column, are stored
     * as trimmed text exactly as they appear in the file. This is the first loader, so a missing
     * USERS.csv stops every later load.
     */
    private Boolean loadUsers(SQLiteDatabase db) throws Exception {
        File file = new File(_activity.getFilesDir()+File.separator+"USERS.csv");
        Boolean success = false;
        if (file.exists()) {
            db.execSQL("DELETE FROM USERS");
            FileInputStream in = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "cp1250"));
            String line = r.readLine(); // read the headers
            SQLiteStatement rowStatement = db.compileStatement("INSERT OR REPLACE INTO USERS ( login, password, sifra, prezime, ime, oib ) VALUES ( ?, ?, ?, ?, ?, ? )");
            line = r.readLine(); // read the first data

            while (line != null) {
                String[] data = line.split(";", -1);
                if(data.length == 6){ // if there are 6 strings separated by semicolon
                    rowStatement.bindString(1, data[0].trim());
                    rowStatement.bindString(2, data[1].trim());
                    rowStatement.bindString(3, data[2].trim());
                    rowStatement.bindString(4, data[3].trim());
                    rowStatement.bindString(5, data[4].trim());
                    rowStatement.bindString(6, data[5].trim());
                    rowStatement.execute();
                    rowStatement.clearBindings();
                    line = r.readLine(); // read next line of data
                } else {
                    Intent intent = new Intent(_activity, ConfirmActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("MESSAGE", "Neispravan format datoteke USERS.csv. Pokrenite ponovo sinhronizaciju podataka ili nazovite Vašeg distributera softvera!");
                    _activity.startActivityForResult(intent, 1000);
                    break;
                }
            }

            in.close();
            success = line == null; // false when a line of the wrong format stopped the loop
        }
        return success;
    }

}
