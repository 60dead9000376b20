/*
 * Runs one of four jobs, chosen by the ID extra of the starting intent: create, fiscalize and
 * print a new invoice from the pending order items, reprint a stored invoice, print the last
 * issued invoice, or print turnover reports. For RACUN, KreirajRacun calls kreirajRacun on a
 * background thread. In one transaction that writes an INVOICE_HEADERS row, links every
 * INVOICE_ITEMS row with a null racun_id to it and advances the COUNTERS row. KreirajRacun then
 * starts FinishNarudzbaAsync, which sends the invoice to CentralniInformacijskiSustav and prints
 * it. The tasks share activity fields: kreirajRacun sets racunID, fiskaliziraSe and
 * klijentFiskalizira before FinishNarudzbaAsync reads them, and _working tells onBackPressed that
 * a job is running.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hr.fenlenex.softlabmobile.Fiskalizacija.CentralniInformacijskiSustav;
import hr.fenlenex.softlabmobile.Fiskalizacija.Razno;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Expects the intent extras ID and BACK_TO and an optional MESSAGE; RACUN also needs PLACANJE and
 * R1, and PRINT_RN needs the long extra RNID.
 */
public class PrintRacunActivity extends BaseActivity {
    /**
     * Holds the ID extra; onActivityResult checks it for RACUN to decide where to go after a
     * reprint is declined.
     */
    private String returnToActivityID = "";
    /**
     * Rowid of the invoice being handled; 0 means no invoice yet, and -1 comes from kreirajRacun
     * when there were no pending items.
     */
    private long racunID =0;
	private SQLiteDatabase mydatabase = null;
	private Activity thisActivity;
	private Button back;
	/**
	 * Shown by AlertActivity whenever printing returns false; confirming it retries the print
	 * through request code 1000.
	 */
	private String MSG_ISPIS_FAILED = "Ispis računa nije uspio. Želite li ponoviti ispis?";
	/**
	 * True while a creation or print task runs; onPostExecute handlers and failure paths set it
	 * back to false.
	 */
	private boolean _working = false;

	@Override
	public void onBackPressed() {
		// While a task is running, back does not return to the previous screen; it opens
		// OdabirGrupeActivity and closes this one.
		if(!_working) {
			super.onBackPressed();
		} else {
			startActivity(new Intent(this, OdabirGrupeActivity.class));
			finish();
		}
	}
	/**
	 * Both start true and are overwritten by kreirajRacun: this one from the payment method's
	 * fiskalizira_se column, the next from the client's fiskalizira column. FinishNarudzbaAsync
	 * sends to fiscalization only when both are true.
	 */
	private Boolean fiskaliziraSe = true;
	private Boolean klijentFiskalizira = true;
	/**
	 * Set by KreirajRacun from the R1 extra and passed to kreirajRacun, which may still force R1
	 * on.
	 */
	private boolean printR1Data = false;  
	private TextView messageText;
    private String backToActivityCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_racun);
        
		// Each new instance starts with no fiscalization or print result and no running task.
		_fiskaliziran = false;
		_ispisan = false;
		_working = false;
		mydatabase = Helpers.getDatabase(this);
		back = findViewById(R.id.btnNarudzba);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nazad();
			}
		});

		Bundle extras = getIntent().getExtras();
		String s;
		messageText = findViewById(R.id.txtMessage);

		// The optional MESSAGE extra replaces the default text of the status view.
		s = extras.getString("MESSAGE");
		if (s !=null) messageText.setText(extras.getString("MESSAGE").toString());
		
		String rID = extras.getString("ID");
		this.returnToActivityID = rID;
		this.thisActivity = this;
		backToActivityCode = extras.getString("BACK_TO");

		// String.matches needs the whole string to match, so with these plain words it is an exact
		// comparison of the ID extra.
		if (rID.matches("RACUN")) {
			// With client fiscalization off, the invoice is still created and printed; only the
			// status text warns about it.
			if (!Helpers.isKlijentFiskalizacijaUkljucena(thisActivity))
				messageText.setText("!! Fiskalizacija NIJE uključena !!, ispis računa je u tijeku. Molim pričekajte trenutak ...");
			
			KreirajRacun worker = new KreirajRacun(this);
			worker.execute();
		} else { 
			// ZADNJI_RN and PROMET only print and then close the screen; they need no invoice id.
			if (rID.matches("ZADNJI_RN")) {
				 new PrintZadnjiRacunAsync().execute();
			} else if (rID.matches("PROMET")) 
			{
                new PrintPrometAsync().execute();
			}

			// PRINT_RN reprints an existing invoice whose rowid arrives as the long RNID extra.
			if (rID.matches("PRINT_RN")) {
				racunID = extras.getLong("RNID");
				PrintRacunAsync worker = new PrintRacunAsync(this);
				worker.execute();
				return;
			}
		}
	}

	/**
	 * Ignores its argument and answers true for every payment method.
	 */
	protected Boolean nacinPlacanjaFiskalizacija(String naciPlacanja) {
		return true;
	}
	/**
	 * Handler of the visible back button: returns to NarudzbaActivity and closes this screen.
	 */
	private void nazad() {
		startActivity(new Intent(this, NarudzbaActivity.class));
		finish();
	}

	/**
	 * Returns the new INVOICE_HEADERS rowid. It returns -1 when no items are pending and 0 when
	 * the business or the logged-in cashier has no OIB. It throws when the payment method is
	 * missing from PAYMENT_METHODS or a database step fails; the open transaction is then ended
	 * without being marked successful, so its writes are rolled back. It is called from
	 * KreirajRacun's background thread.
	 */
	private long kreirajRacun(String nacinPlacanja, Boolean printR1) throws Exception  {
		long rn_id;
		try {
			// Only the row count is used here; pending items are those not yet tied to any
			// invoice.
			Cursor c = mydatabase.rawQuery("SELECT rowid _id, s.sifra_artikla, s.naziv_artikla,s.jmj, s.kolicina, s.cijena, s.kolicina*s.cijena as iznos, s.stopa_pdv, s.stopa_pp FROM INVOICE_ITEMS s WHERE racun_id is null", null);
			int cnt = c.getCount();
			c.close();
			c = null;
			
			if (cnt == 0) return -1;
			
			Date d = new Date();
			// This pattern, with a literal T, is what Razno.getZKI receives; the stored datum is
			// formatted differently further down.
			String dateFormated = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(d);
			
			// The year is one of the COUNTERS keys, so numbering runs separately per year, pj and
			// nu.
			Integer god = Integer.parseInt(new SimpleDateFormat("yyyy").format(d));
			
			Cursor cKlij =Helpers.getKlijentPodaci(mydatabase);
			String usr = Globals.getLoggedUser();
			String usrOib = Globals.getLoggedUserOIB();
			String oib = cKlij.getString(cKlij.getColumnIndex("oib_firme")).toString();
			String pj= cKlij.getString(cKlij.getColumnIndex("oznaka_pp")).toString();
			String naziv_poslovnice = cKlij.getString(cKlij.getColumnIndex("naziv_poslovnice")).toString();
			Integer nu = cKlij.getInt(cKlij.getColumnIndex("oznaka_nu"));
			Integer iSustavPdv = cKlij.getInt(cKlij.getColumnIndex("u_sustavu_pdv"));
			Boolean bUSustavuPdv = (iSustavPdv == 1 ? true : false);
					
			// These checks run before beginTransaction, so returning 0 leaves nothing to roll
			// back; KreirajRacun then sets no error and starts no further task.
			if ("".equals(oib)) {
				Helpers.showAlert(this, "Poslovni subjekt nema upisan OIB. Kreiranje računa nije moguće!");
				return 0;
			}
			if ("".equals(usrOib)) {
				Helpers.showAlert(this, "Prijavljeni blagajnik nema upisan OIB. Kreiranje računa nije moguće!");
				return 0;
			}
			
			// Everything up to setTransactionSuccessful is one transaction, and the finally block
			// always ends it.
			mydatabase.beginTransaction();	

			String firma = cKlij.getString(cKlij.getColumnIndex("naziv_firme")).toString();

			String adresa_firme = cKlij.getString(cKlij.getColumnIndex("adresa_firme")).toString();
			String posta_firme = cKlij.getString(cKlij.getColumnIndex("posta_firme")).toString();
			String mjesto_firme = cKlij.getString(cKlij.getColumnIndex("mjesto_firme")).toString();
			String iban_firme = cKlij.getString(cKlij.getColumnIndex("iban_firme")).toString();
			String adresa_poslovnice  = cKlij.getString(cKlij.getColumnIndex("adresa_poslovnice")).toString();
			String posta_poslovnice = cKlij.getString(cKlij.getColumnIndex("posta_poslovnice")).toString();
			String mjesto_poslovnice = cKlij.getString(cKlij.getColumnIndex("mjesto_poslovnice")).toString();
			String kbr = cKlij.getString(cKlij.getColumnIndex("kbr")).toString();
			String kbrDodatno = cKlij.getString(cKlij.getColumnIndex("kbr_dodatno")).toString();
			String oznaka_slijednosti = cKlij.getString(cKlij.getColumnIndex("oznaka_slijednosti")).toString();
			
			// Totals are summed over the same pending items: total from kolicina*cijena, and osn,
			// pdv and pp from each item's stored columns.
			Cursor cTotali = getNarudzbaTotali();
			Double total = cTotali.getDouble(cTotali.getColumnIndex("total"));
			Double osn = cTotali.getDouble(cTotali.getColumnIndex("osn"));
			Double pdv = cTotali.getDouble(cTotali.getColumnIndex("pdv"));
			Double pp = cTotali.getDouble(cTotali.getColumnIndex("pp"));
			
			cTotali.close();
			cTotali = null;
			
			int tip = 1002;  // RAČUN
			
			// With a COUNTERS row, its broj is this invoice's number and insert becomes true,
			// which selects the UPDATE branch below. Without a row, the invoice gets 1 and a row
			// starting at 2 is inserted. Example: the first invoice of a year for a pj and nu is 1
			// and leaves 2; the next reads 2 and leaves 3.
			Integer brRn = 1;
			Cursor cBr = mydatabase.rawQuery("SELECT broj FROM COUNTERS WHERE godina = ? AND pj = ? AND nu = ? AND tip="+String.valueOf(tip), 
					new String[] { god.toString(), pj, nu.toString() } );
			Boolean insert = false;
			if (cBr.getCount() > 0) {
				cBr.moveToFirst();
				brRn = cBr.getInt(cBr.getColumnIndex("broj"));
				insert = true;
			}
			
			String oznaka_racuna = brRn.toString() + "/" + pj  + "/" + nu.toString();
			
			// dohvati fiskalnu oznaku
			
			String fiskalnaOznaka = "";
			Cursor cNacinPlacanja = null;
			// An unknown payment method throws after beginTransaction, so finally rolls back
			// without a success mark.
			cNacinPlacanja = mydatabase.rawQuery("SELECT * FROM PAYMENT_METHODS WHERE nacin_placanja = ?", new String[] { nacinPlacanja });
			if (cNacinPlacanja.getCount() == 0) {			
				throw new Exception(String.format("Način plaćanja %s nije zadan. Izdavanje računa nije moguće", nacinPlacanja));
			}
			cNacinPlacanja.moveToFirst();
			fiskalnaOznaka = cNacinPlacanja.getString(cNacinPlacanja.getColumnIndex("fiskalna_oznaka"));
			// Stored in a field rather than a local, because FinishNarudzbaAsync reads it later.
			fiskaliziraSe = (cNacinPlacanja.getLong(cNacinPlacanja.getColumnIndex("fiskalizira_se")) == 1);
			if (cNacinPlacanja != null) cNacinPlacanja.close();
			cNacinPlacanja = null;
			
			String zki = "";
			klijentFiskalizira = (cKlij.getLong(cKlij.getColumnIndex("fiskalizira")) == 1);
			
			// Razno.getZKI is called only for a fiscalizing client; otherwise an empty zki is
			// stored.
			if (klijentFiskalizira) {
			 	zki = Razno.getZKI(oib, dateFormated, brRn, pj, nu, total, this);
			}
			
			InvoiceHeader invHeader = Helpers.getInvoiceHeader();
			// Payment code exactly T, or buyer data held by the InvoiceHeader, forces the R1 flag
			// regardless of the R1 extra.
			if (fiskalnaOznaka.matches("T") || invHeader.hasData()) {
			    printR1 = true;
			}
			
			// 38 columns and 38 placeholders; the bind indexes below follow this column order, so
			// a new column needs its own placeholder and index in the same position.
			String sql = 
				"INSERT INTO INVOICE_HEADERS (" + 
					"datum" + 
					", naziv_blagajnika, oib_blagajnika " + 
					", broj_rn " + 
					", pj" + 
					", nu" + 
					", nacin_placanja" + 
					", br_kopije" + 
					", zki " + 
					", knjizeno" + 
					", iznos" + 
					",osn,pdv,pp" + 
					", fiskalna_oznaka " + 
					", ozn_slijed " + 
					", oib_poslovnice" + 
					", klijent_u_sustavu_pdv" + 
					", r1" + 
					", naziv_firme" + 
					", adresa_firme" + 
					", oib_firme" + 
					", posta_firme" + 
					", mjesto_firme" + 
					", iban_firme" + 
					", adresa_poslovnice" + 
					", posta_poslovnice" + 
					", mjesto_poslovnice" +
					", kbr " + 
					", kbr_dodatno" + 
					", fiskalizira_se" +
					", naziv_kupca" +
					", aresa_kupca" +
					", posta_kupca" +
					", mjesto_kupca" +
					", oib_kupca" +
					", print_r1_lines" +
					", naziv_poslovnice" +
				") " + 
				" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
			SQLiteStatement insertStmt = mydatabase.compileStatement(sql);
							
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// dateFormated is reused for the stored datum in yyyy-MM-dd HH:mm:ss after the ZKI has
			// already been computed from the other format.
			dateFormated = sdf.format(d);
			insertStmt.bindString(1, dateFormated); // datum
			insertStmt.bindString(2, usr);
			insertStmt.bindString(3, usrOib);
			insertStmt.bindLong(4, brRn);
			insertStmt.bindString(5, pj);
			insertStmt.bindLong(6, nu);
			insertStmt.bindString(7, nacinPlacanja);			 
			// Copy number and the knjizeno flag both start at 0.
			insertStmt.bindLong(8, 0);
			insertStmt.bindString(9, zki);
			insertStmt.bindLong(10, 0);
			insertStmt.bindDouble(11, total);
			insertStmt.bindDouble(12, osn);
			insertStmt.bindDouble(13, pdv);
			insertStmt.bindDouble(14, pp);
			insertStmt.bindString(15, fiskalnaOznaka);
			insertStmt.bindString(16, oznaka_slijednosti);
			// The business OIB is stored both as oib_poslovnice here and as oib_firme at index 22.
			insertStmt.bindString(17, oib); // za oib_poslovnice oib_firme
			insertStmt.bindLong(18, (bUSustavuPdv == true ? 1 : 0));
			insertStmt.bindLong(19,  (printR1 ? 1 : 0));
			insertStmt.bindString(20, firma);	
			insertStmt.bindString(21, adresa_firme);	
			insertStmt.bindString(22, oib); // za oib_firme	
			insertStmt.bindString(23, posta_firme);	
			insertStmt.bindString(24, mjesto_firme);	
			insertStmt.bindString(25, iban_firme);	
			insertStmt.bindString(26, adresa_poslovnice);	
			insertStmt.bindString(27, posta_poslovnice);	
			insertStmt.bindString(28, mjesto_poslovnice);	
			insertStmt.bindString(29, kbr);	
			insertStmt.bindString(30, kbrDodatno);	
			insertStmt.bindLong(31, (fiskaliziraSe ?  1 : 0));	
			insertStmt.bindString(32, invHeader.getNaziv());
			insertStmt.bindString(33, invHeader.getAdresa());
			insertStmt.bindString(34, invHeader.getPosta());
			insertStmt.bindString(35, invHeader.getMjesto());
			insertStmt.bindString(36, invHeader.getOIB());
			insertStmt.bindLong(37, invHeader.getPrintLines() == true ? 1 : 0);
			insertStmt.bindString(38, naziv_poslovnice);
			
			// The client cursor stays open until its last column has been read.
			cKlij.close();
			
			insertStmt.execute();
			insertStmt.clearBindings();
			
	        // The new invoice id is taken as the highest rowid in INVOICE_HEADERS, read right
	        // after the insert.
	        Cursor c1 = mydatabase.rawQuery("SELECT rowid from INVOICE_HEADERS order by rowid DESC limit 1",null);
	     	c1.moveToNext();
	     	rn_id = c1.getLong(c1.getColumnIndex("rowid"));
	     	c1.close();
	     	c1 = null;	     	
	     	
			// Update stavke
			String sqlUpdate = "UPDATE INVOICE_ITEMS SET racun_id = ? WHERE racun_id IS NULL";
			SQLiteStatement updateStmt = mydatabase.compileStatement(sqlUpdate);
			updateStmt.bindLong(1, rn_id);
			updateStmt.execute();
			updateStmt.clearBindings();
			
			if (insert) {
				updateStmt = mydatabase.compileStatement("UPDATE COUNTERS SET broj = broj+1 WHERE godina = ? AND pj = ? AND nu = ? AND tip=" + String.valueOf(tip));				
				updateStmt.bindLong(1, god);
				updateStmt.bindString(2, pj);
				updateStmt.bindLong(3, nu);
			} else {
				updateStmt = mydatabase.compileStatement("INSERT INTO COUNTERS (broj, godina, pj, nu, tip) VALUES (?, ?, ? , ?, " + String.valueOf(tip) + ")");				
				// The new counter row starts at 2 because this invoice has already taken number 1.
				updateStmt.bindLong(1, 2);
				updateStmt.bindLong(2, god);
				updateStmt.bindString(3, pj);
				updateStmt.bindLong(4, nu);
			}
			updateStmt.execute();
			updateStmt.clearBindings();
			
			// Clears the buyer data so the next invoice does not carry it.
			invHeader.Clear();
			
			// Reached only when every step above succeeded; otherwise endTransaction in finally
			// discards all the writes.
			mydatabase.setTransactionSuccessful();
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (mydatabase != null && mydatabase.inTransaction()) mydatabase.endTransaction();
		}
		
		return rn_id;
	}
	/**
	 * Set by FinishNarudzbaAsync; it stays false when no send is attempted, such as with mobile
	 * data off.
	 */
	private Boolean _fiskaliziran;
	private Boolean _ispisan;

	/**
	 * Inner, non-static task that reads and writes the activity's fields. It fiscalizes in the
	 * background, then prints and chooses the next screen on the UI thread.
	 */
	private class FinishNarudzbaAsync  extends AsyncTask<Void, Void, Void> {
		private Exception e = null;
		@Override
		protected void onPreExecute() {
			_working = true;
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			try {
				
				// A non-positive id means no invoice exists, and it is reported as an error.
				if (racunID > 0) {

					if (fiskaliziraSe && klijentFiskalizira) {
						CentralniInformacijskiSustav cis = new CentralniInformacijskiSustav(thisActivity);
			            // The request XML is saved to fina_request before sending, so it stays
			            // stored even when the send is skipped or fails.
			            String racunXml = Razno.prepareRacunForCIS(racunID, false, mydatabase, thisActivity);
			            
			            String sqlUpdate = "UPDATE INVOICE_HEADERS SET fina_request = ? WHERE rowid=?";
						SQLiteStatement updateStmt = mydatabase.compileStatement(sqlUpdate);
						updateStmt.bindString(1, racunXml);
						updateStmt.bindLong(2, racunID);
						updateStmt.execute();
			            
			            // With mobile data off, nothing is sent and _fiskaliziran keeps the false
			            // set in onCreate, which onPostExecute reports.
			            if (Helpers.isMobileDataEnabled(thisActivity)) {
			            	_fiskaliziran = cis.posaljiRacun(thisActivity, racunXml, racunID, mydatabase);				
			            	
			            }
			            
				        return null;
				        
					} else {
						// When the payment method or the client does not fiscalize, the invoice
						// counts as fiscalized and only printing follows.
						_fiskaliziran = true;
					}
				} else {
					e = new Exception("Došlo je do greške prilikom kreiranja računa. Molim pokušajte ponovo!");
				}
			} catch (Exception ex) {
				e = ex;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			_working = false;
			if (e != null) {
				_working = false;
				if (!messageText.getText().toString().isEmpty()) messageText.setText(e.getMessage());	      		 
				back.setVisibility(View.VISIBLE);
			}

			
			// Printing runs even after a failed fiscalization. A failed print takes precedence and
			// asks for a retry through 1000; the fiscalization failure is reported only after a
			// successful print.
			if (racunID > 0) {
					
				Boolean fiskalizirano = _fiskaliziran;
				
				// Ispis
				if (!ispisiRacun(racunID)) {
					Intent confirm = new Intent(PrintRacunActivity.this, AlertActivity.class);
					confirm.putExtra("MESSAGE", MSG_ISPIS_FAILED);
					confirm.putExtra("RNID", racunID);
					_working = false;
					startActivityForResult(confirm, 1000);
					return;
				} else if (!fiskalizirano) {
					String msg = "";
					// Error text: the exception message when one was caught; otherwise a note that
					// mobile data is off, or empty.
					if (e == null) 
						if (!Helpers.isMobileDataEnabled(thisActivity)) {
							msg = "Podatkovna veza na uređaju je isključena";
						} else {
							msg = "";
						}
					else msg = e.getMessage();
					
					// Request code 1001 makes onActivityResult open OdabirGrupeActivity once the
					// message is closed.
					Intent confirm = new Intent(PrintRacunActivity.this, ConfirmActivity.class);
					confirm.putExtra("MESSAGE", "Fiskalizacija računa nije uspjela. Greška: " + msg + ".\nMolim pošaljite račun na fiskalizaciju pomoću opcije 'Arhiv računa'.");
					startActivityForResult(confirm, 1001);
					return;
				} else {
					// When started from the invoice archive, the screen just closes; otherwise it
					// opens OdabirGrupeActivity with BACK_TO NARUDZBA without finishing this one.
					if ("ARHIV_RN".equals(PrintRacunActivity.this.backToActivityCode)) {
	                    PrintRacunActivity.this.finish();
					} else {
						Intent intent = new Intent(PrintRacunActivity.this, OdabirGrupeActivity.class);
						intent.putExtra("BACK_TO", "NARUDZBA");
						startActivity(intent);
					}
				}
			}

			_working = false;
		}

	}
	/**
	 * 1000 is the print-retry prompt and 1001 the fiscalization-failure notice; other request
	 * codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
	    		// OK retries printing the same racunID. Any other answer leaves, going to
	    		// OdabirGrupeActivity first when this screen created the invoice.
	    		new PrintRacunAsync(PrintRacunActivity.this).execute();
			} else {
				switch (PrintRacunActivity.this.returnToActivityID) {
					case "RACUN":
						Intent intent = new Intent(PrintRacunActivity.this, OdabirGrupeActivity.class);
						intent.putExtra("BACK_TO", "NARUDZBA");
						PrintRacunActivity.this.startActivity(intent);						 
						break;
	    					
				}
                finish();
			}
		}
		
		if (requestCode == 1001) {
			Intent intent = new Intent(PrintRacunActivity.this, OdabirGrupeActivity.class);
			intent.putExtra("BACK_TO", "NARUDZBA");
			PrintRacunActivity.this.startActivity(intent);						
		}
		
	}	
	/**
	 * Returns false when no printer is available or a Bluetooth printer has Bluetooth off;
	 * otherwise it returns the print manager's result. The two report methods below use the same
	 * checks.
	 */
	private Boolean ispisiZadnjiRacun() {
		if (!Globals.getPrintManager(this).IsPrinterAvailable()) return false;
		if (Globals.getPrintManager(this).getPrinterType() == PrinterManager.PrinterType.Bluetooth)
			if (!Helpers.isBlueToothEnabled(this)) 
				return false;
		
		return Globals.getPrintManager(this).ispisZadnjegRacuna();
	}
	private Boolean ispisiPrometPoArtiklima() {
    	if (!Globals.getPrintManager(this).IsPrinterAvailable()) return false;
		if (Globals.getPrintManager(this).getPrinterType() == PrinterManager.PrinterType.Bluetooth)
			if (!Helpers.isBlueToothEnabled(this)) 
				return false;
		return Globals.getPrintManager(thisActivity).printPrometPoArtiklima();
	}
	private Boolean ispisiPromet() {
    	if (!Globals.getPrintManager(this).IsPrinterAvailable()) return false;
		if (Globals.getPrintManager(this).getPrinterType() == PrinterManager.PrinterType.Bluetooth)
			if (!Helpers.isBlueToothEnabled(this)) 
				return false;
		return Globals.getPrintManager(this).printPromet();
	}
	/**
	 * Unlike the report methods, a missing printer or disabled Bluetooth returns true, so callers
	 * treat the invoice as printed and show no retry prompt. An exception from the print manager
	 * yields false.
	 */
	private Boolean ispisiRacun(Long racunID) {
		
		Boolean printed = false;
		try {
			
			if (Globals.getPrintManager(this).getPrinterType() == PrinterManager.PrinterType.Bluetooth)
				if (!Helpers.isBlueToothEnabled(this)) 
					return true;
			
			if (!Globals.getPrintManager(this).IsPrinterAvailable()) return true;
			
			// Without an invoice id, ConfirmActivity shows an error and the print counts as
			// failed.
			if (racunID == 0) {
				
				Intent intent = new Intent(PrintRacunActivity.this, ConfirmActivity.class);
				intent.putExtra("MESSAGE", "Greška, račun ID nije proslijeđen!");
	            startActivity(intent);
	            return false;
			}
			
			printed = Globals.getPrintManager(this).printRacun(racunID);
	            
		} catch (Exception e) {
			return false;
		}
		
		return printed;
	}
	
	/**
	 * Returns the cursor moved onto its single aggregate row, or null after showing the error in
	 * ConfirmActivity.
	 */
	private Cursor getNarudzbaTotali() {
		Cursor ret;
		try {
			ret = mydatabase.rawQuery(
					"SELECT SUM(s.kolicina*s.cijena)as total, SUM(osn) as osn, SUM(iznos_pdv)as pdv, SUM(iznos_pp) as pp "
							+ "FROM INVOICE_ITEMS s WHERE racun_id is null", null);
			ret.moveToNext();
		} catch (Exception e) {

			Intent intent = new Intent(PrintRacunActivity.this, ConfirmActivity.class);
			intent.putExtra("MESSAGE", e.getMessage());
			startActivity(intent);
			return null;
		}
		return ret;
	}
	/**
	 * Same pending-item sum as total in getNarudzbaTotali; returns 0 after showing the error when
	 * the query fails.
	 */
	private double getIznosNarudzbe() {
		Cursor c;
		Double ret;
		try {
			c = mydatabase.rawQuery(
					"SELECT SUM(s.kolicina*s.cijena)as total " +
							"FROM INVOICE_ITEMS s WHERE racun_id is null", null);

			c.moveToNext();
			ret = c.getDouble(c.getColumnIndex("total"));

		} catch (Exception e) {

			Intent intent = new Intent(PrintRacunActivity.this, ConfirmActivity.class);
			intent.putExtra("MESSAGE", e.getMessage());
			startActivity(intent);
			return 0;
		}        
		return ret;
	}
	/**
	 * Returns the fiskalna_oznaka of the named payment method, or the initial empty value when the
	 * method is not found or the query fails.
	 */
	private String getFiskalnaOznaka(String naziv_nacina) {
		String red = "";
		Cursor c;
		
		try {		
			c = mydatabase.rawQuery("SELECT * FROM PAYMENT_METHODS WHERE nacin_placanja = ?", new String[] { naziv_nacina });
			if (c.getCount() > 0) {			
				c.moveToFirst();
				red = c.getString(c.getColumnIndex("fiskalna_oznaka"));
			}
		} catch(Exception e) {
			Intent intent = new Intent(PrintRacunActivity.this, ConfirmActivity.class);
			intent.putExtra("MESSAGE", e.getMessage());
			startActivity(intent);	
		}

		return red;
	}

	/**
	 * Prints the register turnover in the background, then asks whether to also print turnover per
	 * item; either answer closes the screen.
	 */
	private class PrintPrometAsync extends AsyncTask<Void, Void, Void> {
        private Exception e = null;

        protected void onPreExecute() {
            TextView msg = PrintRacunActivity.this.findViewById(R.id.txtMessage);
            msg.setText("Ispis prometa blagajne je u toku ...");
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try
            {
				ispisiPromet();
            } catch (Exception ex) {
                // A caught exception is kept for onPostExecute, which shows it and the back button
                // instead of asking the question.
                e = ex;
            }

            return null;
        }

        @Override
        protected  void onPostExecute(Void result)
        {
            if (e != null) {
                if (messageText.getText().toString().isEmpty()) messageText.setText(e.getMessage());
                back.setVisibility(View.VISIBLE);
                return;
            }
			SafeYesNoMessage m = new SafeYesNoMessage();
			m.addMessageBoxResultReceivedListener(new MessageBoxResultReceived() {
				@Override
				public void MessageBoxResult(Integer i) {
					if (i == SafeYesNoMessage.ButtonID.YES.getNumericType()) {
						// The per-item report is printed from the dialog listener on the UI
						// thread, before finish.
						ispisiPrometPoArtiklima();
					}
					finish();
				}
			});
			m.show(thisActivity, "POTVRDA ISPISA", "Ispiši promet po artiklima?");

        }
    }
	/**
	 * Prints the last issued invoice in the background and closes the screen unless an exception
	 * was caught.
	 */
	private class PrintZadnjiRacunAsync extends AsyncTask<Void, Void, Void> {
        private Exception e = null;

        protected void onPreExecute() {
            TextView msg = PrintRacunActivity.this.findViewById(R.id.txtMessage);
            msg.setText("Ispis zadnjeg izdanog računa je u toku ...");
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try
            {
				ispisiZadnjiRacun();
            } catch (Exception ex) {
                e = ex;
            }

            return null;
        }

        @Override
        protected  void onPostExecute(Void result)
        {
            if (e != null) {
                if (!messageText.getText().toString().isEmpty()) messageText.setText(e.getMessage());
                back.setVisibility(View.VISIBLE);
                return;
            }

            finish();

        }
    }
	
	/**
	 * Static task holding the activity directly; it prints racunID and is started both for
	 * PRINT_RN and for retries through request 1000.
	 */
	private static class PrintRacunAsync extends AsyncTask<Void, Void, Void> {
        private Boolean ret = false;
        private Exception e = null;
        private PrintRacunActivity _callingActivity = null;

        public PrintRacunAsync(PrintRacunActivity activity) {
            _callingActivity = activity;
        }

        protected void onPreExecute() {
            TextView msg = _callingActivity.findViewById(R.id.txtMessage);
            msg.setText("Ispis računa je u toku ...");
        }

        public Boolean IsRacunPrinted() {
            return ret;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try
            {
                // _working is set from the background thread just before printing, so back presses
                // during the print go to OdabirGrupeActivity.
                _callingActivity._working = true;
                ret = _callingActivity.ispisiRacun(_callingActivity.racunID);
            } catch (Exception ex) {
                _callingActivity._working = false;
                e = ex;
            }

            return null;
        }

        @Override
        protected  void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (e != null) {
                if (_callingActivity.messageText.getText().toString().isEmpty()) _callingActivity.messageText.setText(e.getMessage());
                _callingActivity.back.setVisibility(View.VISIBLE);
                return;
            }

            // A false print opens the retry prompt for request 1000; a successful one opens
            // OdabirGrupeActivity and closes this screen.
            if (!ret) {
                Intent confirm = new Intent(_callingActivity, AlertActivity.class);
                confirm.putExtra("MESSAGE", _callingActivity.MSG_ISPIS_FAILED);
                confirm.putExtra("RNID", _callingActivity.racunID);
                _callingActivity.startActivityForResult(confirm, 1000);
            } else {
                if (IsRacunPrinted()) {
                    Intent intent = new Intent(_callingActivity, OdabirGrupeActivity.class);
                    intent.putExtra("BACK_TO", "NARUDZBA");
                    _callingActivity.startActivity(intent);
                    _callingActivity.finish();
                } else {
                    Intent confirm = new Intent(_callingActivity, AlertActivity.class);
                    confirm.putExtra("MESSAGE", _callingActivity.MSG_ISPIS_FAILED);
                    confirm.putExtra("RNID", _callingActivity.racunID);
                    _callingActivity.startActivityForResult(confirm, 1000);
                }
            }
        }
    }

	/**
	 * Holds the activity through a WeakReference. It checks the license, creates the invoice in
	 * the background, and starts FinishNarudzbaAsync when a positive id results.
	 */
	private static class KreirajRacun extends AsyncTask<Void, Void, Void> {
		private WeakReference<PrintRacunActivity> activityReference;
		private Exception ex;

		KreirajRacun(PrintRacunActivity context) {
			activityReference = new WeakReference<>(context);
		}

		protected void onPreExecute() {
			activityReference.get()._working = true;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			PrintRacunActivity a = activityReference.get();
			LicenseData ld = Helpers.getLicenseData(a);
			// An ending license stops the task before any database write, and its message is shown
			// in onPostExecute.
			if (ld != null && ld.EndApplication()) {
				this.ex = new Exception(ld.getMessage());
				return null;
			}

			// Reset first so that a thrown exception leaves the id at 0.
			a.racunID = 0;
			Bundle extras = a.getIntent().getExtras();
			String placanje = extras.getString("PLACANJE");
			String r1 = extras.getString("R1");
			// R1 is requested only when the extra is exactly R1; kreirajRacun can still force it
			// on.
			a.printR1Data = r1.matches("R1");

			try
			{
				a.racunID = a.kreirajRacun(placanje, a.printR1Data);
				// -1 means no pending items, for example when this screen is reached again after
				// the items were already invoiced.
				if (a.racunID == -1) {
					this.ex = new Exception("Račun nije kreiran jer je već obrađen ili nema upisane stavke. Molim NE koristite BACK tipku na uređaju. Za kreiranje novog računa tapnite na komandu 'Odabir grupe' !!!");
				}

			} catch (Exception e) {
				this.ex = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			PrintRacunActivity a = activityReference.get();
			// Any error is shown in ConfirmActivity and this screen closes.
			if (this.ex != null) {
				a._working = false;
				Intent confirm = new Intent(a, ConfirmActivity.class);
				confirm.putExtra("MESSAGE", ex.getMessage());
				a.startActivity(confirm);
				a.finish();
				return;
			}

			if (a.racunID > 0) {
				// Created through a.new because FinishNarudzbaAsync is an inner class and needs
				// the activity instance.
				FinishNarudzbaAsync finishWorker = a.new FinishNarudzbaAsync();
				finishWorker.execute();
			}
		}
	}
}
