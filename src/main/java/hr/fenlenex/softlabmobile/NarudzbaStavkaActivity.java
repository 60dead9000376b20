/*
 * Shows one invoice item passed in through the launching intent's extras (article, quantity,
 * price, description, row id) and lets the user step the quantity, save, delete or leave. Saving
 * reads the edited fields, asks for confirmation through AlertActivity when the price is zero,
 * then recomputes the amounts and updates the INVOICE_ITEMS row. Deleting likewise waits for an
 * AlertActivity result before removing the row. Both confirmations come back through
 * onActivityResult under request codes 1000 and 1001. Each exit path reads the BACK_TO extra to
 * decide whether to hand a result back to the caller or open NarudzbaActivity.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class NarudzbaStavkaActivity extends Activity {
	
	/**
	 * The hardware back key takes the same route as btnNazad, so both leave the screen the same
	 * way.
	 */
	@Override
	public void onBackPressed() {
		nazad();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_narudzba_stavka);
		
		Bundle bundle = getIntent().getExtras();		
		
		TextView textArt = findViewById(R.id.textArt);
		textArt.setText(bundle.getString("ARTICLE"));

		// The ".000" pattern drops the leading zero, so 0.5 shows as ".500". The separator follows
		// the default locale, which is why parsing later swaps a comma for a dot.
		DecimalFormat formatKolicine = new DecimalFormat(".000");		
		
		TextView txtKolicina = findViewById(R.id.txtKolicina);
		txtKolicina.setText( formatKolicine.format( bundle.getDouble("KOLICINA") ) );

		DecimalFormat formatCijene = new DecimalFormat(".00");
		
		TextView txtCijena = findViewById(R.id.txtCijena);
		txtCijena.setText( formatCijene.format( bundle.getDouble("CIJENA") ) );
		
		TextView txtOpis = findViewById(R.id.txtOpis);
		txtOpis.setText( bundle.getString("OPIS") );
		
		Button btnNazad= this.findViewById(R.id.btnNazad);
	    btnNazad.setOnClickListener(new View.OnClickListener() {          
	        @Override
	        public void onClick(View v) {
	        	nazad();
	        }
	    }); 
	    
	    Button btnBrisi = this.findViewById(R.id.btnBrisi);
	    btnBrisi.setBackgroundColor( Color.parseColor("#A71A3D") );
	    
	    btnBrisi.setOnClickListener(new View.OnClickListener() {          
	        @Override
	        public void onClick(View v) {
	        	brisi();
	        }
	    }); 
		
	    Button btnOK = this.findViewById(R.id.btnOK);
	    btnOK.setBackgroundColor( Color.parseColor("#0D47B3") );	    
	    btnOK.setOnClickListener(new View.OnClickListener() { 	        
	        @Override
	        public void onClick(View v) {
	        	
	        	saveChanges(true);						
							
			}
	    }); 
	    
	    Button btnMinus = this.findViewById(R.id.btnMinus);
	    btnMinus.setBackgroundColor( Color.parseColor("#0A49B0") );
	    btnMinus.setOnClickListener(new View.OnClickListener() {          
	        @Override
	        public void onClick(View v) {
	        	postaviKol(-1);        	
	        }
	    });
	    
	    Button btnPlus = this.findViewById(R.id.btnPlus);	    	    
	    btnPlus.setBackgroundColor( Color.parseColor("#0A49B0") );
	    
	    btnPlus.setOnClickListener(new View.OnClickListener() {          
	        @Override
	        public void onClick(View v) {
	        	postaviKol(1);        	
	        }
	    }); 
    
	}

	/**
	 * When BACK_TO is ART_LIST, the activity returns RESULT_OK and closes. Any other value, or
	 * none, opens NarudzbaActivity on top without finishing this one.
	 */
	final void nazad() {
		Bundle bundle = getIntent().getExtras();
		
		if ( (bundle.getString("BACK_TO") != null) && bundle.getString("BACK_TO").equals("ART_LIST") ) {
			setResult(Activity.RESULT_OK, new Intent(this, OdabirAriklaActivity.class));
			finish();
		} else startActivity( new Intent(this, NarudzbaActivity.class) );				
	}
	
	final void brisi() {
    	// The row is deleted only after AlertActivity returns RESULT_OK under request code 1000,
    	// which onActivityResult handles.
    	Intent confirm = new Intent(this, AlertActivity.class);
		confirm.putExtra( "MESSAGE", "Želite li obrisati stavku?" );
		
		startActivityForResult(confirm, 1000);
    }
	
	/**
	 * Recomputes the row's amounts from the new quantity and price, keeping the row's stored tax
	 * rates. Both the query and the update select the row by rowid.
	 */
	final void saveItemChanges(SQLiteDatabase db, double cijena, double kolicina, String nazArtikla, Long stavkaId) {
		Cursor racunKlijent = Helpers.getKlijentPodaci(db);
		
		// A flag of 1 means the client is in the VAT system. Any other value zeroes the VAT rate
		// below, and that zero is also written back to stopa_pdv.
		Boolean uSustPdv = (racunKlijent.getInt(racunKlijent.getColumnIndex("u_sustavu_pdv")) == 1); 
		racunKlijent.close();
		
		Cursor kursor = db.rawQuery("SELECT * FROM INVOICE_ITEMS WHERE rowid=?", new String[]{stavkaId.toString()});
		
		kursor.moveToFirst();
		
		double stopaPdv = kursor.getDouble(kursor.getColumnIndex("stopa_pdv"));
		
		if (!uSustPdv)
			stopaPdv = 0;
		
		int racunId = kursor.getInt(kursor.getColumnIndex("racun_id"));
		
		// an item on an already issued invoice must not be changed
		if (racunId != 0) {
			Toast.makeText(getApplicationContext(), "!!! STAVKA NIJE AŽURIRANA !!!. Ažuriranje stavke nije moguće jer je taj račun je već izdan. Molim ne koristite u buduće BACK komandu na uređaju!", Toast.LENGTH_SHORT).show();
			kursor.close();
			return;
		}
				
		double stopaPp = kursor.getDouble(kursor.getColumnIndex("stopa_pp"));
		
		// For example, quantity 2 at price 5 gives mpv 10, and osn then stores 10 minus the VAT
		// amount and the second tax amount returned by Helpers.
		double mpv = kolicina * cijena;
		double iznosPdv = Helpers.getIznosPDV(mpv, stopaPdv, stopaPp);
		double iznosPp = Helpers.getIznosPP(mpv, stopaPdv, stopaPp);
		
		kursor.close();
		
		// The racun_id IS NULL condition means the update changes nothing for a row already linked
		// to an invoice.
		SQLiteStatement update = db.compileStatement("UPDATE INVOICE_ITEMS SET kolicina = ?, mpv=?, osn=?, iznos_pdv=?, iznos_pp=?, cijena=?, naziv_artikla=?, stopa_pdv=? WHERE rowid = ? AND racun_id IS NULL");		
		update.bindDouble(1, kolicina);
		update.bindDouble(2, mpv);
		update.bindDouble(3, mpv - iznosPdv - iznosPp);
		update.bindDouble(4, iznosPdv);
		update.bindDouble(5, iznosPp);
		update.bindDouble(6, cijena);
		update.bindString(7, nazArtikla);
		update.bindDouble(8, stopaPdv);
		update.bindLong(9, stavkaId);
		update.execute();
		
	}
	
	/**
	 * isConfirm is true when called from btnOK and false when re-entered after the zero-price
	 * confirmation, so the zero check runs only once.
	 */
	final void saveChanges(boolean isConfirm) {
		
		SQLiteDatabase db = Helpers.getDatabase(this);
		
		try {
		
			TextView txtKolicina = this.findViewById(R.id.txtKolicina);
			TextView txtCijena = this.findViewById(R.id.txtCijena);
			TextView txtOpis = this.findViewById(R.id.txtOpis);
			
			String nazArtikla = txtOpis.getText().toString();	

			// The comma is replaced so that values shown with a locale decimal comma still parse;
			// for example "1,250" becomes 1.25. Unparseable text throws and lands in the catch
			// below.
			double kolicina = Double.parseDouble( txtKolicina.getText().toString().replace(",", ".") );
			double cijena = Double.parseDouble(txtCijena.getText().toString().replace(",", "."));				   		
			
			if ( isConfirm && (cijena == 0) ) {
				Intent alertIntent = new Intent(this, AlertActivity.class);
				alertIntent.putExtra("MESSAGE", "Cijena artikla je nula, jeste li sigurni?");
				startActivityForResult(alertIntent, 1001);
				return;
			}

			Bundle bundle = getIntent().getExtras();			
			
			saveItemChanges(db, cijena, kolicina, nazArtikla, bundle.getLong("STAVKA_ID"));
			
			if ((bundle.getString("BACK_TO") != null) && (bundle.getString("BACK_TO").equals("ART_LIST"))) {
				setResult(Activity.RESULT_OK, new Intent(this, OdabirAriklaActivity.class));
				finish();
			} else startActivity( new Intent(this, NarudzbaActivity.class));
			
		} catch (Exception ex) {
			// Any failure, whether from parsing or the database, is shown through ConfirmActivity
			// with the exception message, and this activity stays open.
			Intent confirm = new Intent(this, ConfirmActivity.class);
			confirm.putExtra( "MESSAGE", ex.getMessage() );
			
			startActivity(confirm);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        // Request 1000 is the delete confirmation from brisi. Any result other than RESULT_OK
        // leaves the row in place.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
            	SQLiteDatabase db = Helpers.getDatabase(this);
        		
        		try {
                	
        			Bundle bundle = getIntent().getExtras();
        				  
                	Long rowId = bundle.getLong("STAVKA_ID");
                	
                	// Like the update, the delete matches only a row not yet linked to an invoice.
                	SQLiteStatement delete = db.compileStatement("DELETE FROM INVOICE_ITEMS WHERE rowid = ? AND racun_id IS NULL");		
        	    	delete.bindLong(1, rowId);
        	    	delete.execute();
        		 	
        		 	if ((bundle.getString("BACK_TO") != null) && (bundle.getString("BACK_TO").equals("ART_LIST"))) {
	        			setResult(Activity.RESULT_OK, new Intent(this, OdabirAriklaActivity.class));
	        			finish();
	        		} else startActivity(new Intent(this, NarudzbaActivity.class));
        			
        		} catch (Exception ex) {
        			
        			Intent confirm = new Intent(this, ConfirmActivity.class);
        			confirm.putExtra( "MESSAGE", ex.getMessage() );
        			
        			startActivity(confirm);
        		}
                
            }
        }
        
        // Request 1001 is the zero-price confirmation. On RESULT_OK, saving resumes with isConfirm
        // false, so the question is not asked again.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
            	
        			saveChanges(false);
        			                
            }
        }
    }
	
	/**
	 * Steps the quantity by one whole unit per tap with no lower bound, so 0.500 minus one shows
	 * -0.500. The "0.000" pattern keeps the leading zero that the onCreate pattern drops.
	 */
	private void postaviKol(int promjena) {
    	TextView txtKolicina = this.findViewById(R.id.txtKolicina);
    	double kolicina = Double.parseDouble( txtKolicina.getText().toString().replace(",", ".") );	        	
    	kolicina += promjena;
    	
    	DecimalFormat formatKolicine = new DecimalFormat("0.000");		    	    	
    	txtKolicina.setText( formatKolicine.format(kolicina) );
    }

}
