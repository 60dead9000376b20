/*
 * Shows the invoices saved for a chosen date range and lets the user select one, print it, attach
 * buyer (R1) data, send unsent invoices to fiscalization, or cancel an invoice with a storno. The
 * selected invoice is kept in racunID. A tap, a long press, each reload and each storno set it,
 * and printing, R1 editing and the R1 update read it. Child screens report back through
 * onActivityResult. R1 data is written to the selected row. A confirmed storno writes a negated
 * copy of the invoice and its items in one transaction, then starts background fiscalization,
 * reloads the list and prints the copy.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hr.fenlenex.softlabmobile.Fiskalizacija.CentralniInformacijskiSustav;
import hr.fenlenex.softlabmobile.Fiskalizacija.Razno;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.SneakyThrows;

public class ArhivRacunaActivity extends Activity {
	
	private ListView arhivList;
	/**
	 * Request code for R1DataActivity; onActivityResult writes the returned buyer data only when
	 * the result carries this code.
	 */
	private int SET_R1_DATA = 1002;
	/**
	 * Request code for StornoActivity, which a long press on a list row starts.
	 */
	private int STORNO_ACTIVITY_ACTION = 1003;
	public Activity mActivity = null;
	public BaseActivity myBase = null;
				
	/**
	 * Rowid of the selected invoice. 0 means nothing is selected, and printRacun and setR1Data
	 * refuse to go on in that case. A tap or long press sets it, each reload sets it to the first
	 * listed row when the range has rows, and a storno sets it to the new row.
	 */
	private long racunID = 0;
    private long rowID=0;
    
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arhiv_racuna);
		mActivity = this;
		
		// hide date
		TextView d = findViewById(R.id.txtDate);
		if (d!=null) d.setVisibility(View.INVISIBLE);
		d = findViewById(R.id.txtTime);
		if (d!=null) d.setVisibility(View.INVISIBLE);
		
		// Both range fields start at today's date in dd.MM.yyyy, the same format loadArhivRacuna
		// parses back, so the first load lists only today's invoices.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		EditText dateFrom = findViewById(R.id.dateFrom);
		EditText dateTo = findViewById(R.id.dateTo);
			
		Date date = new Date();
		String strDate = dateFormat.format(date);
		dateFrom.setText(strDate);
		dateTo.setText(strDate);
		
		arhivList = findViewById(R.id.racuni);
		arhivList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter marks the tapped row, and the cursor row at that position supplies
				// the rowid that print, R1 and storno then use.
				ArhivRacunaAdapter adapter = (ArhivRacunaAdapter)parent.getAdapter();
				adapter.setSelectedIndex(position);
				SQLiteCursor cursor=(SQLiteCursor) arhivList.getItemAtPosition(position);
			    racunID = cursor.getLong(cursor.getColumnIndex("rowid"));
		 	}
		});
		
		Button btnR1Data = findViewById(R.id.btnR1Data);
		btnR1Data.setBackgroundColor(Color.parseColor("#024eb0"));
		btnR1Data.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				setR1Data(v);
			}
		});

		Button btnNazad = findViewById(R.id.btnNazad);
		btnNazad.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				back(v);
			}
		});	
				
		Button btnPrint = findViewById(R.id.btnPrint);
		btnPrint.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				printRacun();
			}
		});
		
		Button btnFiskaliziraj = findViewById(R.id.btnFiskaliziraj);
		btnFiskaliziraj.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				fiskalizirajRacun(v);
			}
		});
		
		// When the client has fiscalization turned off, the button is only made invisible and
		// keeps its listener.
		boolean fiskalizacijaUkljucena = Helpers.isKlijentFiskalizacijaUkljucena(this);
		
		if (!fiskalizacijaUkljucena){
			btnFiskaliziraj.setVisibility(View.INVISIBLE);
		}
		
		Button btnRefresh = findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				loadArhivRacuna();
			}
		});
		
		// The list loads before the mobile data check, so it is filled even when the warning
		// screen opens on top of it.
		loadArhivRacuna();
		
		
		//ako opcija podatkovna veza nije ukljucena
		
		if (!Helpers.isMobileDataEnabled(this)) {
			// Nothing on this screen enables the button again, which is why the message asks the
			// user to leave and re-enter the archive.
			btnFiskaliziraj.setEnabled(false);
			Intent i = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
			i.putExtra("MESSAGE", "Podatkovna veza na Vašem uređaju je isključena ili je veza slaba. Molim uključite podatkovnu vezu, iziđite i ponovno uđite u arthiv računa!");
			startActivity(i);
			
		} 
		
	}
		
	/**
	 * An empty FINA_URL setting stops here with an alert. Otherwise NaknadnaFiskalizacijaActivity
	 * is started with request code 1001, and its RESULT_OK makes onActivityResult reload the list.
	 */
	final void fiskalizirajRacun(View v) {
	
		String finaURL = Helpers.getSetting(this, "FINA_URL");
		if (finaURL.equals("")) {
			Helpers.showAlert(this, "URL fiskalnog servera nije zadan. Molim napravite sinhronizaciju podataka ili se obratite Vašem distributeru !");
		} else {
		 	Intent i = new Intent(ArhivRacunaActivity.this, NaknadnaFiskalizacijaActivity.class);
		 	i.putExtra("MESSAGE", "Fiskalizacija računa je u tijeku. Fiskaliziram 0/0 ...");
		 	startActivityForResult(i, 1001);
		}

	}

	
	/**
	 * Three checks run in order and each ends with a message screen: a printer must be available,
	 * a Bluetooth printer also needs the adapter on, and an invoice must be selected. Only then
	 * does PrintRacunActivity receive the rowid in RNID.
	 */
	final void printRacun() {
		if (!Globals.getPrintManager(this).IsPrinterAvailable()) {
			Intent i = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
			i.putExtra("MESSAGE", "Niti jedan pisač nije dostupan. Ispis računa nije moguć!");
			startActivity(i);
			return;
		}
		
		if (Globals.getPrintManager(this).getPrinterType() == PrinterManager.PrinterType.Bluetooth && 
				!Helpers.isBlueToothEnabled(this)){
			Intent i = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
			i.putExtra("MESSAGE", "Ispis nije moguć, bluetooth adapter nije uključen!");
			startActivity(i);
			return;
		}

		if (racunID == 0) {
			Intent i = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
			i.putExtra("MESSAGE", "Odaberite (tapnite na) račun koji želite ispisati!");
			startActivity(i);
			return;			
		}
		
		Intent i = new Intent(ArhivRacunaActivity.this, PrintRacunActivity.class);
		i.putExtra("MESSAGE", "Ispis računa je u tijeku. Pričekajte trenutak ...");
		i.putExtra("RNID", racunID);
		i.putExtra("ID", "PRINT_RN");
		i.putExtra("BACK_TO", "ARHIV_RN");
		startActivity(i);		
			
	}

	/**
	 * The main options screen is started without finishing this one, so the archive stays on the
	 * back stack.
	 */
	final void back(View v) {
		Intent i = new Intent(ArhivRacunaActivity.this, MainOptionsActivity.class);
		startActivity(i);
	}
		
	/**
	 * Both fields are validated before parsing. A bad date shows an alert and returns early,
	 * leaving the current adapter, its cursor and racunID unchanged.
	 */
	private void loadArhivRacuna() {
		
		SQLiteDatabase db = Helpers.getDatabase(this);
		Cursor c = null;
		
		try {
			ListView racuni = findViewById(R.id.racuni);
			EditText dateFrom = findViewById(R.id.dateFrom);
			EditText dateTo = findViewById(R.id.dateTo);
			
			if (!Helpers.IsDateValid(dateFrom.getText().toString())){
				Helpers.showAlert(this, "Neispravno upisan početni datum !");
    			return;
			}
			
			if (!Helpers.IsDateValid(dateTo.getText().toString())){
				Helpers.showAlert(this, "Neispravno upisan završni datum !");
    			return;
			}
			
			
			SimpleDateFormat dateFormatHrs = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			// The start day is extended to 00:00:00 and the end day to 23:59:59. A single day D
			// therefore covers D 00:00:00 through D 23:59:59, so both end days are included.
			Date startDate = dateFormatHrs.parse(dateFrom.getText().toString()+" 00:00:00");
			Date endDate = dateFormatHrs.parse(dateTo.getText().toString()+" 23:59:59");
			
			// Rewriting as yyyy-MM-dd HH:mm:ss makes the bounds sort as text in time order, which
			// the >= and <= comparison on h.datum depends on.
			String start_Date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDate);
			String end_Date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endDate);
			
			// rowid is selected twice: once under its own name for this code, and once as _id, the
			// column Android cursor adapters read row ids from. The LEFT JOIN keeps invoices with
			// no matching ZAKLJUCCI row, and their broj_zak is null.
			String sql = "SELECT h.rowid, h.rowid as _id, h.datum, h.broj_rn, h.pj,h.nu, h.jir, h.naziv_blagajnika, h.iznos, z.broj as broj_zak, h.nacin_placanja, h.fiskalizira_se FROM INVOICE_HEADERS h LEFT JOIN ZAKLJUCCI z ON z.rowid=h.zakljucak_id ";			
			sql += " WHERE h.datum>=? AND h.datum<=? ORDER BY broj_rn DESC ";
									
			c = db.rawQuery(sql, new String[] {start_Date, end_Date });
			
			// automatski selectiraj prvi uneseni
			if (c.getCount()>0) {
				// With broj_rn in descending order, the first row holds the highest number, so
				// printing works without a tap.
				c.moveToPosition(0);
				racunID = c.getLong(c.getColumnIndex("rowid"));
			}
			
			ArhivRacunaAdapter adapter = new ArhivRacunaAdapter(this, R.layout.arhiv_rn_item, c, 0);
						
			// Only the previous adapter's cursor is closed. The new cursor c stays open because
			// the adapter now reads from it.
			if (racuni.getAdapter() != null) ((ArhivRacunaAdapter) racuni.getAdapter()).getCursor().close();
			racuni.setAdapter(adapter);
			
			racuni.setLongClickable(true);
			// The listener is set again on every reload, and each call replaces the previous one.
			// The long-pressed row is selected the same way as a tap.
			racuni.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					ArhivRacunaAdapter adapter = (ArhivRacunaAdapter)parent.getAdapter();
					adapter.setSelectedIndex(position);
					SQLiteCursor cursor=(SQLiteCursor) arhivList.getItemAtPosition(position);
				    racunID = cursor.getLong(cursor.getColumnIndex("rowid"));
				    
				    				    
					if (racunID==0) {
						Intent i = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
						i.putExtra("MESSAGE", "Dugo pritisnite račun u popisu koji želite ispisati!");
						startActivity(i);
						return false;
					}
					
					// StornoActivity receives the selected rowid in RACUN_ID. On RESULT_OK it must
					// return the id to cancel under the same key, and onActivityResult passes that
					// id to stornoFiskalAndPrintRacun.
					Intent i = new Intent(ArhivRacunaActivity.this, StornoActivity.class);
					i.putExtra("RACUN_ID", racunID);
					startActivityForResult(i, STORNO_ACTIVITY_ACTION);
					
					return false;
				}
			});
			
		} catch (Exception e) {
			// Any failure here, such as a ParseException from the dates or a database error, is
			// shown as its message in ConfirmActivity and does not end the activity.
			Intent i = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
			i.putExtra("MESSAGE", e.getMessage());
			startActivity(i);
		}
	}
	

    /**
     * Request code 1000 prints, 1001 reloads after later fiscalization, SET_R1_DATA saves buyer
     * data and STORNO_ACTIVITY_ACTION creates the storno. The 1000 check stands alone, and the
     * else-if chain continues from the 1001 check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		if (requestCode==1000 && resultCode==RESULT_OK) {
			// ispis racuna
			printRacun();
		}
		if (requestCode==1001 && resultCode==RESULT_OK) {
			// poslije naknadne fiskalizacije refreshaj stranicu
			loadArhivRacuna();
		}
		
		else if (requestCode == SET_R1_DATA) {
			// pricaj record u bazi
			InvoiceHeader ir1 = null;
			// The R1 branch runs for any result code. The row is written only on RESULT_OK, but
			// Clear runs whenever a header came back.
			if (data!=null && data.getSerializableExtra("DATA") != null) {
				ir1 = (InvoiceHeader)data.getSerializableExtra("DATA");
	            if (resultCode == RESULT_OK && ir1!=null) {
	            	SQLiteDatabase db = Helpers.getDatabase(this);
		        	// Sets r1=1 and overwrites the buyer fields on the row that racunID names when
		        	// the result arrives. print_r1_lines is stored as 1 or 0.
		        	SQLiteStatement insertStmt = db.compileStatement("UPDATE INVOICE_HEADERS SET r1=1, naziv_kupca=?, aresa_kupca=?, posta_kupca=?, " +
		        			"mjesto_kupca=?, oib_kupca=?, print_r1_lines=? WHERE rowid=? ");
		        	// bindString rejects null, so every buyer field of the returned header must be
		        	// non-null here.
		        	insertStmt.bindString(1, ir1.getNaziv());
		        	insertStmt.bindString(2, ir1.getAdresa());
		        	insertStmt.bindString(3, ir1.getPosta());
		        	insertStmt.bindString(4, ir1.getMjesto());
		        	insertStmt.bindString(5, ir1.getOIB());
		        	insertStmt.bindLong(6, ir1.getPrintLines()==true?1:0);
		        	insertStmt.bindLong(7, racunID);
		        	insertStmt.execute();
		        	insertStmt.clearBindings();
	            }
			}
			if (ir1!=null) ir1.Clear();
				
		} else if ((requestCode == STORNO_ACTIVITY_ACTION) && (resultCode == RESULT_OK) ) {
			
			// data is read without a null check, so StornoActivity must return an Intent whenever
			// it reports RESULT_OK. A missing RACUN_ID key reads as 0.
			Bundle bundle = data.getExtras();
			Long stornoRacunId = bundle.getLong("RACUN_ID");
			
			stornoFiskalAndPrintRacun(stornoRacunId);
		}
    		
	}
	
	/**
	 * Loads the selected invoice's current buyer fields into an InvoiceHeader and sends it as DATA
	 * to R1DataActivity. When the row is not found, the header is sent empty.
	 */
	final void setR1Data(View v) {
		
		if (racunID==0) {
			Intent i = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
			i.putExtra("MESSAGE", "Odaberite (tapnite na) račun kojem želite postaviti podatke o kupcu (R1)!");
			startActivity(i);
			return;			
		}
		
		SQLiteDatabase db = Helpers.getDatabase(this);
		String sql = "SELECT r1, naziv_kupca, aresa_kupca, posta_kupca, mjesto_kupca, oib_kupca, print_r1_lines FROM INVOICE_HEADERS " +
				"WHERE rowid=? ";
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(racunID)});
		
		InvoiceHeader ir1 = new InvoiceHeader();
		
        if (c.getCount() > 0) {
        	c.moveToFirst();
        	ir1.setNaziv(c.getString(c.getColumnIndex("naziv_kupca")));
        	ir1.setOIB(c.getString(c.getColumnIndex("oib_kupca")));
        	ir1.setAdresa(c.getString(c.getColumnIndex("aresa_kupca")));
        	ir1.setPosta(c.getString(c.getColumnIndex("posta_kupca")));
        	ir1.setMjesto(c.getString(c.getColumnIndex("mjesto_kupca")));
        	// A stored 1 becomes true, and any other value, including null read as 0, becomes
        	// false.
        	ir1.setPrintLines(c.getInt(c.getColumnIndex("print_r1_lines"))==1?true:false);
        }
		
		
		Intent i = new Intent(ArhivRacunaActivity.this, R1DataActivity.class);
		i.putExtra("R1", "");
		i.putExtra("RETURN", "ARHIV");
		i.putExtra("DATA", ir1);
		
		startActivityForResult(i, SET_R1_DATA);		
		
	}	
    
    @SneakyThrows
    private void stornoFiskalAndPrintRacun(Long stornoRacunId) {

		Intent intent;
        SQLiteDatabase db = null;
        try {
            db = Helpers.getDatabase(this);
            Date now = new Date();
            
            // vrijemeSlanja feeds only the ZKI, while the row stores the same instant as
            // yyyy-MM-dd HH:mm:ss. godina is the current year, and it selects the counter row.
            String vrijemeSlanja = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(now);
            Integer godina = Integer.parseInt(new SimpleDateFormat("yyyy").format(now));
                        
            String JIR_ZKI = ""; 
            String br_racuna;
            int rb;
            Double iznos = 0.00;
                        
            db.beginTransaction();

            Cursor c = db.rawQuery("SELECT * FROM INVOICE_HEADERS WHERE rowid=?", new String[] {stornoRacunId.toString() });
        	c.moveToFirst();
        	String rn_pj = c.getString(c.getColumnIndex("pj"));
        	Integer rn_nu = c.getInt(c.getColumnIndex("nu"));
        	c.close();
            
            Boolean counterExists = false;        	
            rb=1;
            // The counter is looked up by the current year and the source invoice's pj and nu with
            // tip 1002. When no row matches, rb stays 1.
            c = db.rawQuery("SELECT broj FROM COUNTERS WHERE godina = ? AND pj = ? AND nu = ? AND tip=1002", new String[] {godina.toString(), rn_pj, rn_nu.toString()});
            if (c.getCount() >0) {
                c.moveToFirst();
                rb = c.getInt(c.getColumnIndex("broj"));
                counterExists=true;
            } 

            c = Helpers.getKlijentPodaci(db);
            
            br_racuna = rb + "/" + rn_pj + "/" + rn_nu.toString();
            // A fiskalizira value of 1 turns on both the ZKI calculation and the background
            // sending after commit.
            Boolean zaFiskalizaciju = (c.getLong(c.getColumnIndex("fiskalizira")) == 1);
            String OIB = c.getString(c.getColumnIndex("oib_firme")).toString();
            
            c.close();
            
            // The ZKI amount is SUM(kolicina*cijena) over the source items, negated. For example,
            // items 2 x 5.00 and 1 x 3.00 give 13.00, so the ZKI is computed on -13.00. The stored
            // header amounts come instead from negating the source header columns in SQL.
            Cursor totalsCursor = getNarudzbaTotali(db, stornoRacunId);
            iznos = totalsCursor.getDouble(totalsCursor.getColumnIndex("total"));
            iznos *= -1;
            
            if (zaFiskalizaciju) {
            	// Without fiscalization, JIR_ZKI stays empty and the zki column receives that
            	// empty string.
            	JIR_ZKI = Razno.getZKI(OIB, vrijemeSlanja, rb, rn_pj, rn_nu, iznos, this);
            }
    		            
            String operator = Globals.getLoggedUser();
            String operatorOIB = Globals.getLoggedUserOIB();
            
            String op = "";
            op += "INSERT INTO INVOICE_HEADERS (datum , naziv_blagajnika, oib_blagajnika , broj_rn , pj, nu, nacin_placanja, br_kopije, zki , knjizeno, iznos,osn,pdv,pp, fiskalna_oznaka, ozn_slijed, oib_poslovnice, klijent_u_sustavu_pdv, r1, naziv_firme, adresa_firme, oib_firme, posta_firme, mjesto_firme, iban_firme, adresa_poslovnice, posta_poslovnice, mjesto_poslovnice, kbr, kbr_dodatno, fiskalizira_se, naziv_kupca, aresa_kupca, posta_kupca, mjesto_kupca, oib_kupca, print_r1_lines, naziv_poslovnice) ";
            // Amounts are copied with their sign flipped and br_kopije starts at 0. The number,
            // time, cashier and ZKI come from the bound values. The source row is the one in
            // stornoRacunId.
            op += "SELECT ? , ?, ? , ? , pj, nu, nacin_placanja, 0, ? , knjizeno, iznos*-1,osn*-1,pdv*-1,pp*-1, fiskalna_oznaka, ozn_slijed, oib_poslovnice, klijent_u_sustavu_pdv, r1, naziv_firme, adresa_firme, oib_firme, posta_firme, mjesto_firme, iban_firme, adresa_poslovnice, posta_poslovnice, mjesto_poslovnice, kbr, kbr_dodatno, fiskalizira_se, naziv_kupca, aresa_kupca, posta_kupca, mjesto_kupca, oib_kupca, print_r1_lines, naziv_poslovnice ";
            op += "FROM INVOICE_HEADERS WHERE rowid=? ";
            
            SQLiteStatement insertStmt = db.compileStatement(op);
        	// Binds follow the placeholders in order: datum, cashier name, cashier OIB, broj_rn,
        	// zki, and last the source rowid in the WHERE clause. The logged user and OIB must be
        	// non-null, because bindString rejects null.
        	insertStmt.bindString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        	insertStmt.bindString(2, operator);
        	insertStmt.bindString(3, operatorOIB);
        	insertStmt.bindLong(4, rb);
        	insertStmt.bindString(5, JIR_ZKI);
        	insertStmt.bindLong(6, stornoRacunId);
        	insertStmt.execute();
        	insertStmt.clearBindings();

        	// The new header's rowid is read as the largest rowid in the table, so this step
        	// relies on the insert above having produced the highest rowid.
        	Cursor c1 = db.rawQuery("SELECT ROWID from INVOICE_HEADERS order by ROWID DESC limit 1", null);
            c1.moveToNext();
            Long id_racuna = c1.getLong(c1.getColumnIndex("rowid"));
            c1.close();

            op = "";
            // Prices and tax rates keep their sign, while quantity and all amounts are negated, so
            // each copied line cancels the matching line of the source invoice.
            op += "INSERT INTO INVOICE_ITEMS (racun_id, artikl_id , sifra_artikla , naziv_artikla , kolicina , cijena , stopa_pdv , stopa_pp , osn , iznos_pdv , iznos_pp , iznos_pov_nak , mpv , jmj  ) ";
            op += "SELECT ?, artikl_id , sifra_artikla , naziv_artikla , kolicina*-1 , cijena , stopa_pdv , stopa_pp , osn*-1 , iznos_pdv*-1 , iznos_pp*-1 , iznos_pov_nak*-1 , mpv*-1 , jmj ";
            op += "FROM INVOICE_ITEMS WHERE racun_id = ?";

            SQLiteStatement insertStmt1 = db.compileStatement(op);
        	insertStmt1.bindLong(1, id_racuna);
        	insertStmt1.bindLong(2, stornoRacunId);
        	insertStmt1.execute();
        	insertStmt1.clearBindings();            
        
        	// povecaj brojac storno racuna, ili ga kreiraj ako jos ne postoji
        	SQLiteStatement sstmt = null;
	        // The counter is changed after both inserts so that it commits or rolls back together
	        // with them.
	        if (counterExists) {
	           	sstmt = db.compileStatement("UPDATE COUNTERS SET broj = broj+1 WHERE godina = ? AND pj = ? AND nu = ? AND tip=1002");
	           	sstmt.bindLong(1, godina);
	           	sstmt.bindString(2, rn_pj);
	           	sstmt.bindLong(3, rn_nu);
	        } else {
	           	sstmt = db.compileStatement("INSERT INTO COUNTERS (broj, godina, pj, nu, tip) VALUES (?, ?, ? , ?, 1002)");
	           	// The counter holds the next free invoice number, which invoices and stornos share
	           	// (tip 1002). When no row exists, this storno takes number 1 and the row is created
	           	// with 2. The next invoice or storno then reads 2 and raises the counter to 3.
	           	sstmt.bindLong(1, 2);
	           	sstmt.bindLong(2, godina);
	           	sstmt.bindString(3, rn_pj);
	           	sstmt.bindLong(4, rn_nu);
	        }
	        sstmt.execute();
	        sstmt.clearBindings();
	        
	        // This only marks the transaction for commit. The commit itself happens in
	        // endTransaction in the finally block, after the fiscalization start, reload and print
	        // below have run.
	        db.setTransactionSuccessful();
            
	        // ako se fiskalizira
	        if (zaFiskalizaciju) {
	   			// ZA FISKALIZACIJU
	        	if (Helpers.isMobileDataEnabled(this)) {
	        		// The task runs doInBackground off the UI thread and keeps a reference to this
	        		// activity until it finishes.
	        		Fiskaliziraj fiskaliziraj = new Fiskaliziraj(this, id_racuna);
	        	    fiskaliziraj.execute();
	        	} else {
	        		
	        		// Without mobile data the storno stays unfiscalized until the user sends it
	        		// with the fiscalize button, which opens NaknadnaFiskalizacijaActivity.
	        		intent = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
	        		intent.putExtra("MESSAGE", "Račun nije fiskaliziran jer je opcija Mobilni podaci isključena na uređaju. Uključite opciju Mobilni podaci pa pošaljite račun na fiskalizaciju klikom na komandu FISKALIZIRAJ RAČUN");
		            startActivityForResult(intent, 0);
	        	}    	    			
	        }
	           
	        // refrashaj listu svih racuna
	        loadArhivRacuna();
	            
            // The reload selects the first listed row, so racunID is set to the new storno row
            // after it, and printRacun works on the storno rather than on the invoice it cancels.
            racunID = id_racuna;

	        // printaj    
	        printRacun(); 
	        
        } finally {
            // Commits when setTransactionSuccessful was reached. Otherwise it rolls back the
            // counter change and both inserts.
            if (db!=null) db.endTransaction();
        }    	
    }	    
    
    /**
     * Sums one invoice's items and returns the cursor already moved to its single aggregate row,
     * or null after showing the error. With no items the sums are SQL null, and getDouble reads
     * that as 0.
     */
    private Cursor getNarudzbaTotali(SQLiteDatabase db, Long rnId) {
		try {
			String sql = "SELECT SUM(s.kolicina*s.cijena)as total, SUM(osn) as osn, SUM(iznos_pdv)as pdv, SUM(iznos_pp) as pp FROM INVOICE_ITEMS s WHERE racun_id=?";
			Cursor c = db.rawQuery(sql, new String[]{ rnId.toString() });
			c.moveToNext();
			return c;
		} catch (Exception e) {
			Intent i = new Intent(ArhivRacunaActivity.this, ConfirmActivity.class);
			i.putExtra("MESSAGE", e.getMessage());
			startActivity(i);
			return null;
		}
	}	      
    
    /**
     * Static nested task that reaches the activity only through the reference passed in. It
     * fiscalizes the invoice id given at creation.
     */
    private static class Fiskaliziraj extends AsyncTask<Object, Object, Object> {

    	/**
    	 * The activity supplies the database, the fiscalization context and the error screen.
    	 */
    	private ArhivRacunaActivity _callingActivity;
    	/**
    	 * Rowid of the storno header to send, as passed in by stornoFiskalAndPrintRacun.
    	 */
    	private long _racunID;

    	public Fiskaliziraj(ArhivRacunaActivity activity, long racunID)  { _callingActivity = activity; _racunID = racunID; }

	    @Override
	    protected Object doInBackground(Object... params) {
	    	Intent intent;
	    	
	    	try {
	    		SQLiteDatabase db = Helpers.getDatabase(_callingActivity);

	    		CentralniInformacijskiSustav fiskalizacijaSustav = new CentralniInformacijskiSustav(_callingActivity);
	    			            
	            String xml = Razno.prepareRacunForCIS(_racunID, false, db, _callingActivity);

	            SQLiteStatement sstmt = db.compileStatement("UPDATE INVOICE_HEADERS SET fina_request = ? WHERE rowid=?");
	            sstmt.bindString(1, xml);
	            sstmt.bindLong(2, _racunID);
	            sstmt.execute();
	            	            
	            fiskalizacijaSustav.posaljiRacun(_callingActivity, xml, _racunID, db);	            

	    	} catch (Exception e) {
	    		intent = new Intent(_callingActivity, ConfirmActivity.class);
	            intent.putExtra("MESSAGE", "Fiskalizacija računa nije uspjela. Greška: " + e.getMessage() + ".\nMolim pošaljite račun na fiskalizaciju pomoću opcije 'Arhiv računa'.");
	            _callingActivity.startActivityForResult(intent, 0);		    		
	    	}
	    	
	     	// The result is unused, and no onPostExecute is defined.
	     	return null;
		}
    }

}
