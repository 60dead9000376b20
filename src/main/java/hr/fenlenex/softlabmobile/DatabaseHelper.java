/*
 * Keeps one process-wide SQLite helper and builds the app's schema on demand rather than through
 * the open-helper callbacks. onCreate and onUpgrade do nothing, so tables exist only after
 * initDatabase runs. initDatabase opens the writable database and can drop six of the tables
 * first. It then issues CREATE TABLE IF NOT EXISTS for every table and adds columns that existing
 * copies of two tables may lack, using isFieldExist to check each one first. Foreign key
 * enforcement is switched on for every connection in onConfigure.
 */
package hr.fenlenex.softlabmobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two
     * helpers. The application context is passed on instead of ctx, so the helper, which lives as
     * long as the process, does not keep an activity reachable.
     */
    public static synchronized DatabaseHelper getInstance(Context ctx) {

        if (sInstance == null) {
            sInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context ctx) {
        // The database name comes from Helpers. Version 100 is what SQLiteOpenHelper compares
        // against the stored version to decide whether onUpgrade runs.
        super(ctx, Helpers.getDatabaseName(), null, 100);
    }

    /**
     * Left empty because the schema is created by initDatabase, which must be called before any
     * table is used.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delegates to the empty onCreate, so a version change alters nothing; schema changes
        // happen only in initDatabase.
        onCreate(db);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {

        super.onConfigure(db);
        // SQLite keeps foreign key enforcement off per connection unless it is enabled.
        // onConfigure runs for each connection before onCreate or onUpgrade, so every handle this
        // helper opens enforces REFERENCES clauses.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * dropFirst is unboxed, so passing null throws a NullPointerException. The statements run one
     * by one on the shared writable handle with no enclosing transaction, so a failure partway
     * leaves the earlier tables created.
     */
    public void initDatabase(Boolean dropFirst) {

        SQLiteDatabase db = getWritableDatabase();

        // Only USERS, ART_GROUPS, ARTICLES, CONFIG, STRINGS and PAYMENT_METHODS are dropped.
        // Invoice headers and items, counters, closings, premises and INTERNAL keep their rows
        // across a reset.
        if (dropFirst) {

            db.execSQL("DROP TABLE IF EXISTS USERS");
            db.execSQL("DROP TABLE IF EXISTS ART_GROUPS");
            db.execSQL("DROP TABLE IF EXISTS ARTICLES");
            db.execSQL("DROP TABLE IF EXISTS CONFIG");
            db.execSQL("DROP TABLE IF EXISTS STRINGS");
            db.execSQL("DROP TABLE IF EXISTS PAYMENT_METHODS");
        }

        // IF NOT EXISTS makes each CREATE a no-op on a table that already exists, whatever its
        // columns. Calling initDatabase repeatedly is therefore harmless, but edits to these
        // column lists do not reach tables that already exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS USERS(login VARCHAR(50) PRIMARY KEY," +
                "password VARCHAR(50) NULL, sifra VARCHAR(20), oib VARCHAR(11), prezime VARCHAR(30) NULL, ime VARCHAR(50) NULL);");

        db.execSQL("CREATE TABLE IF NOT EXISTS ART_GROUPS(id int primary key, naziv VARCHAR(100), boja int NULL, sort int);");

        db.execSQL("CREATE TABLE IF NOT EXISTS ARTICLES(id int primary key, sifra VARCHAR(25)," +
                " naziv VARCHAR(100), cijena DECIMAL(18,2), stopa_pdv NUDECIMALMERIC(18,2), stopa_pp DECIMAL(18,2)," +
                " jmj VARCHAR(5), id_grupe int, boja int, sort int, pov_nak DECIMAL(18,2));");

        // The key column name is bracket-quoted so that the keyword can serve as a column name; it
        // is the primary key, so each key appears once.
        db.execSQL("CREATE TABLE IF NOT EXISTS CONFIG([key] VARCHAR(50) PRIMARY KEY,value VARCHAR(255) NULL)");

        // STRINGS has no primary key, so duplicate keys are accepted here, unlike in CONFIG and
        // INTERNAL.
        db.execSQL("CREATE TABLE IF NOT EXISTS STRINGS([key] VARCHAR(50),value VARCHAR(255) NULL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS PAYMENT_METHODS(" +
                "id int primary key, fiskalna_oznaka VARCHAR(1), fiskalizira_se BOOLEAN DEFAULT 1, nacin_placanja VARCHAR(30));");

        db.execSQL("CREATE TABLE IF NOT EXISTS INVOICE_HEADERS(" +
                "id int primary key," +
                " datum DATETIME," +
                " naziv_blagajnika VARCHAR(50)," +
                " oib_blagajnika VARCHAR(11)," +
                " broj_rn int," +
                " pj VARCHAR(15)," +
                " nu int," +
                " naziv_kupca VARCHAR(100) NULL," +
                " aresa_kupca VARCHAR(100) NULL," +
                " kbr_kupca int NULL," +
                " posta_kupca VARCHAR(10) NULL," +
                " oib_kupca VARCHAR(13) NULL, " +
                " mjesto_kupca VARCHAR(50) NULL," +
                " nacin_placanja VARCHAR(30) NULL," +
                " fiskalna_oznaka VARCHAR(1) ," +
                " br_kopije int DEFAULT 0," +
                " zki varchar(50) NULL," +
                " jir varchar(50) NULL," +
                " iznos DECIMAL(18,2)," +
                " osn DECIMAL(18,6)," +
                " pdv DECIMAL(18,6)," +
                " pp DECIMAL(18,6) ," +
                " knjizeno boolean," +
                " klijent_u_sustavu_pdv boolean DEFAULT 1," +
                " zakljucak_id INT," +
                " oib_poslovnice varchar(11)," +
                " ozn_slijed VARCHAR(1) DEFAULT 'N'," +
                " r1 boolean default 0," +
                " naziv_firme varchar(100)," +
                " adresa_firme varchar(100)," +
                " oib_firme varchar(11)," +
                " posta_firme varchar(10)," +
                " mjesto_firme varchar(35)," +
                " iban_firme varchar(30)," +
                " adresa_poslovnice varchar(100)," +
                " posta_poslovnice varchar(12)," +
                " mjesto_poslovnice varchar(35)," +
                " kbr varchar(4)," +
                " kbr_dodatno varchar(4)," +
                " naziv_poslovnice varchar(100)," +
                " fina_request TEXT," +
                " fiskalizira_se bit," +
                " print_r1_lines bit);");

        db.execSQL("CREATE TABLE IF NOT EXISTS INVOICE_ITEMS(" +
                "id int primary key," +
                " racun_id int," +
                " artikl_id int," +
                " sifra_artikla VARCHAR(25)," +
                " naziv_artikla VARCHAR(100)," +
                " kolicina DECIMAL(18,3)," +
                " cijena DECIMAL(18,3)," +
                " stopa_pdv DECIMAL(18,2)," +
                " stopa_pp NUMERIC(18,2)," +
                " osn DECIMAL(18,6)," +
                " iznos_pdv DECIMAL(18,6)," +
                " iznos_pp DECIMAL(18,6)," +
                " iznos_pov_nak DECIMAL(18,6)," +
                " mpv DECIMAL(18,6)," +
                " jmj VARCHAR(5)," +
                " datum_sync DATETIME," +
                " guid VARCHAR(40));");

        // COUNTERS has no key or unique constraint, so nothing in the schema prevents two rows
        // with the same godina, pj, nu and tip.
        db.execSQL("CREATE TABLE IF NOT EXISTS COUNTERS(broj int, godina int, pj varchar(15), nu int, tip int);");

        db.execSQL("CREATE TABLE IF NOT EXISTS INTERNAL([key] VARCHAR(50) PRIMARY KEY,value VARCHAR(255) NULL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS ZAKLJUCCI(" +
                "id int primary key," +
                " datum date," +
                " broj varchar(15)," +
                " iznos decimal(18,2)," +
                " pdv decimal(18,6)," +
                " osn decimal(18,6)," +
                " pp decimal(18,6)," +
                " br_rn_min varchar(25)," +
                " br_rn_max varchar(25)," +
                " naziv_firme varchar(100)," +
                " adresa_firme varchar(100)," +
                " oib_firme varchar(11)," +
                " posta_firme varchar(10)," +
                " mjesto_firme varchar(35)," +
                " iban_firme varchar(30)," +
                " adresa_poslovnice varchar(100)," +
                " posta_poslovnice varchar(12)," +
                " mjesto_poslovnice varchar(35)," +
                " kbr varchar(4)," +
                " kbr_dodatno varchar(4))");

        db.execSQL("CREATE TABLE IF NOT EXISTS BUSINESS_PREMISES(naziv_poslovnice varchar(100)," +
                " naziv_firme varchar(100)," +
                " adresa_firme varchar(100)," +
                " oib_firme varchar(11)," +
                " posta_firme varchar(10)," +
                " mjesto_firme varchar(35)," +
                " iban_firme varchar(30)," +
                " oznaka_slijednosti varchar(1) DEFAULT 'N'," +
                " u_sustavu_pdv boolean DEFAULT 1," +
                " oznaka_pp varchar(20) DEFAULT '01'," +
                " oznaka_nu int DEFAULT 1," +
                " tip_poslovnice varchar(100)," +
                " adresa_poslovnice varchar(100)," +
                " posta_poslovnice varchar(12)," +
                " mjesto_poslovnice varchar(35)," +
                " opcina_poslovnice varchar(35)," +
                " kbr varchar(4)," +
                " kbr_dodatno varchar(4)," +
                " radno_vrijeme varchar(1000)," +
                " oznaka_zatvaranja varchar(1)," +
                " podaci_vrijede_od date," +
                " datum_slanja_cis date," +
                " fina_request TEXT," +
                " fiskalizira int)");

        // dodajemo polje oib_kupca u tablicu INVOICE_HEADERS
        if (!isFieldExist(db, "INVOICE_HEADERS", "oib_kupca")) {
            // Runs only when an existing INVOICE_HEADERS lacks the column. A freshly created table
            // already has oib_kupca from the CREATE above, so the check skips this statement.
            db.execSQL("ALTER TABLE INVOICE_HEADERS ADD COLUMN oib_kupca varchar(11) NULL;");
        }


        // dodajemo polje print_r1_lines u tablicu INVOICE_HEADERS
        if (!isFieldExist(db, "INVOICE_HEADERS", "print_r1_lines")) {
            db.execSQL("ALTER TABLE INVOICE_HEADERS ADD COLUMN print_r1_lines bit;");
        }

        // dodajemo polje naziv_poslovnice u tablicu INVOICE_HEADERS
        if (!isFieldExist(db, "INVOICE_HEADERS", "naziv_poslovnice")) {
            db.execSQL("ALTER TABLE INVOICE_HEADERS ADD COLUMN naziv_poslovnice varchar(100);");
        }

        // dodajemo polje naziv_poslovnice u tablicu BUSINESS_PREMISES
        if (!isFieldExist(db, "BUSINESS_PREMISES", "naziv_poslovnice")) {
            // SQLite needs a constant default when a column is added, and every existing row
            // receives the empty string here.
            db.execSQL("ALTER TABLE BUSINESS_PREMISES ADD COLUMN naziv_poslovnice varchar(100) DEFAULT '';");
        }
    }

    private boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        while (res.moveToNext()) {
            String currentColumn = res.getString(res.getColumnIndex("name"));
            if (currentColumn.equals(fieldName)) {
                // The cursor is closed on both exits so it is released before returning.
                res.close();
                return true;
            }
        }
        res.close();
        return false;
    }

    /**
     * Set once by getInstance and never cleared. After close(), the same helper reopens its
     * database on the next get*Database call.
     */
    private static DatabaseHelper sInstance;

}
