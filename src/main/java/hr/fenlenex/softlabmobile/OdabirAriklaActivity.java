/*
 * Shows articles from the ARTICLES table as a paged grid of buttons sized to fit the measured
 * button area, and turns taps on them into lines of the open invoice, meaning INVOICE_ITEMS rows
 * whose racun_id is null. onCreate wires the fixed buttons and waits for the first layout pass
 * before calling loadArticles. Each page load clears the area, queries the articles and places one
 * button per article, labelled with the quantity already ordered. A tap adds one unit, a long
 * press opens the newest open line for editing, and a RESULT_OK reply to that screen reloads the
 * page. currentPage and pageCount are shared between the page loader and the previous/next
 * handlers.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OdabirAriklaActivity extends Activity {

	protected Button prevPageButton;
	protected Button nextPageButton;
	/**
	 * Cached in onCreate so the one-shot layout listener can find the area it waits on.
	 */
	private RelativeLayout _btnLayout = null;
	/**
	 * 1-based page shown now; loadArticles sets it only after a page has been built.
	 */
	private int currentPage = 1;
	/**
	 * Recomputed on every page load from the article count and the page capacity; loadNextPage
	 * clamps to it.
	 */
	private int pageCount = 1;
	/**
	 * Created on the first showProgress call and reused after that; hideProgress only hides it.
	 */
	private ProgressDialog workingDialog = null;
	
	
	/**
	 * Touching outside the dialog does not dismiss it, so the spinner stays until hideProgress
	 * runs in loadArticles' finally block.
	 */
	private void showProgress(String text) {
		if (workingDialog == null) {
			workingDialog = new ProgressDialog(this); 
		}
		workingDialog.setMessage(text);
		workingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		workingDialog.setCanceledOnTouchOutside(false);
		workingDialog.show();
	}

	/**
	 * Does nothing if no dialog has been shown yet.
	 */
	private void hideProgress() {
		if (workingDialog != null) {
			workingDialog.hide();
		}
	}	
	
	/**
	 * Sends the hardware back key through back(), so it follows the same BACK_TO routing as the
	 * on-screen button.
	 */
	@Override
	public void onBackPressed() {
		back(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_odabir_arikla);
		_btnLayout = ((RelativeLayout)findViewById(R.id.layoutButtons));
		
		((TextView) findViewById(R.id.pagerLabel)).setVisibility(View.VISIBLE);
		
      ((Button) findViewById(R.id.btnNazad)).setOnClickListener(
		        new View.OnClickListener() {
			        public void onClick(View v) {
			        	OdabirAriklaActivity.this.back(v);
			        }
		        }
		);
      
		Button btnNxt = ((Button)findViewById(R.id.btnNext));
		btnNxt.setBackgroundColor(Color.parseColor("#0A49B0"));
		btnNxt.setOnClickListener(
		        new Button.OnClickListener() {
			        public void onClick(final View v) {
			        	OdabirAriklaActivity.this.loadNextPage();
			        }
		        }
		);
		Button btnPrv = ((Button)findViewById(R.id.btnPrev));			
		btnPrv.setBackgroundColor(Color.parseColor("#0A49B0"));
		btnPrv.setOnClickListener(
		        new Button.OnClickListener() {
			        public void onClick(final View v) {
			        	OdabirAriklaActivity.this.loadPrevPage();			        	
			        }
		        }
		);
		
      ((Button)findViewById(R.id.btnNarudzba)).setBackgroundColor(Color.parseColor("#FF3388"));
      ((Button)findViewById(R.id.btnNarudzba)).setOnClickListener(
		        new Button.OnClickListener() {
			        public void onClick(View v) {
			        		OdabirAriklaActivity.this.showNarudzba( v);
			        }
		        }
      );
      ((Button)findViewById(R.id.btnRacun)).setBackgroundColor(Color.parseColor("#4DABDF"));
      ((Button)findViewById(R.id.btnRacun)).setOnClickListener(
		        new Button.OnClickListener() {
			        public void onClick(View v) {
			        	OdabirAriklaActivity.this.printRacun(v);
			        }
		        }
      );
      
      /*** izvršavaj učitavanje artikala u proceduri za update grafičkog sučelja ****/      
      _btnLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
          @SuppressWarnings("deprecation")
			 public void onGlobalLayout() {
          	 // The listener removes itself before loading so that relayouts caused by adding
          	 // buttons do not start another load; below API 16 only the older method name exists.
          	 if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
          		 _btnLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          	 else {
          		 _btnLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          	 }
          	 // Deferred to here because loadArticles sizes its buttons from the layout's width and
          	 // height, which are not measured yet during onCreate.
          	 loadArticles(currentPage);
          }
      });  	 
 	}
	
	/**
	 * Builds one page: it picks a portrait or landscape grid, derives the cell size and page
	 * capacity, skips the cursor rows of earlier pages, and places up to a page of buttons by
	 * absolute margins. Any exception is shown on ConfirmActivity, and the progress dialog is
	 * hidden on every exit, including the early return.
	 */
	private void loadArticles(int selectedPage) {
		RelativeLayout buttonLayout = findViewById(R.id.layoutButtons);
		SQLiteDatabase db = Helpers.getDatabase(this);
		
		 try	{
			    showProgress("U\u010ditavam artikle. Pri\u010dekajte trenutak...");
				buttonLayout.removeAllViewsInLayout();
				int defaultMargin = 4;


				// Pixel size of the area; it is non-zero only after layout, which is why onCreate
				// defers the first call.
				int controlWidth = buttonLayout.getWidth();
				int controlHeight = buttonLayout.getHeight();

				//Izračunaj površinu zaslona koji je namijenjen odabiru artikala i na temelju nje i prosječne 
				//velične buttona za artikle broj buttona po jednoj stranici

				int newHeight = 0;
				int newWidth = 0;      
				int fontsize = 0;
				int numberOfIconsOnPage = 0;
				
				Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		        // Only ROTATION_0 counts as portrait; 90, 180 and 270 all use the landscape grid
		        // settings.
		        if(display.getRotation() == Surface.ROTATION_0)
		        {
					ButtonsOnPage bop =  Helpers.getArticleButtonsOnPage(this, Helpers.ScreenOrientation.Portrait );
					// Integer division leaves room for the margin in each cell: width 800 with 4
					// columns gives 800/4 - 4 = 196 pixels.
					newWidth = controlWidth/bop.Horizontal - (defaultMargin);
					newHeight = controlHeight/bop.Vertical-(defaultMargin);
					fontsize = bop.FontSize;
		        }
		        else
		        {
					ButtonsOnPage bop =  Helpers.getArticleButtonsOnPage(this, Helpers.ScreenOrientation.Landscape );
					newWidth = controlWidth/bop.Horizontal - (defaultMargin);
					newHeight = controlHeight/bop.Vertical-(defaultMargin);
					fontsize = bop.FontSize;
		        }
		        
		        
		        
			    // Adding the margin back gives the cell pitch, so the row and column counts below
			    // fall back to the configured grid: floor(800 / (196 + 4)) = 4 columns.
			    int ArticleWidth = newWidth;
			    int ArticleHeight = newHeight;

			    // baseMargin and topMargin are the left and top offsets of the next button;
			    // foundItems counts the buttons placed on this page.
			    int baseMargin = 0; 
			    int topMargin = 0; 
			    int foundItems = 0;
			    
			    //Odredi koliko žele buttona u jednom redu
			    int numberOfButtonsInRow = (int)Math.floor((float) controlWidth /(ArticleWidth+ defaultMargin));
			    
			    //Odredi ukupan broj redova na stranici
			    int numberOfRows = (int)Math.floor((float) controlHeight/(ArticleHeight+ defaultMargin));
			    
			    //Odredi ukupan broj buttona na stranici
			    numberOfIconsOnPage = numberOfRows*numberOfButtonsInRow;
			    			    
				Cursor cursor = null;
				
				// A non-zero group id limits the page to that group; zero lists every article.
				// Both orders are by sort, then name, so page boundaries stay stable between
				// loads.
				if(Globals.ArticleGroupID!=0){
					cursor = db.rawQuery("SELECT * FROM ARTICLES WHERE id_grupe = ? ORDER BY sort, naziv",new String[] {Integer.toString(Globals.ArticleGroupID)});		
				}
				else{
					cursor = db.rawQuery("SELECT * FROM ARTICLES ORDER BY sort, naziv",null);
				}

				// Starts at -1 because it is incremented before each button is placed.
				int column = -1;

				int numArticles = 0;
				int pagerVisibility = View.VISIBLE;
				numArticles = cursor.getCount();

				// The previous and next buttons always get the same visibility.
				Button btnPrev = findViewById(R.id.btnPrev);
				Button btnNext = findViewById(R.id.btnNext);
				
				//Ako nema stavki ne crtaj ništa
				if (numArticles == 0){
					// With no articles the method returns here, so currentPage and the pager label
					// keep their earlier values.
					btnPrev.setVisibility(View.INVISIBLE);
					btnNext.setVisibility(View.INVISIBLE);
					cursor.close();
					return;
				}

				//Dohvati broj stranica za artikle
				pageCount = (int)Math.ceil(((float) numArticles) / numberOfIconsOnPage);
				
				//U slucaju da je samo jedna stranica sa artiklima onda ne prikazuj bumone
				pagerVisibility = (pageCount>1) ? View.VISIBLE : View.INVISIBLE;	
				
				// Example: 25 articles with 12 per page gives ceil(25 / 12.0) = 3 pages, so the
				// pager is shown; 12 articles give 1 page and it is hidden.
				btnPrev.setVisibility(pagerVisibility);
				btnNext.setVisibility(pagerVisibility);
				// The label is hidden with GONE rather than INVISIBLE, as setPagerVisibility
				// converts it.
				this.setPagerVisibility(pagerVisibility);

				//Ako je na 1st od n > 1 stranice onda postavi broj artikala koji se preskače
				int itemNumber = (selectedPage != 1) ? (selectedPage-1)*numberOfIconsOnPage + 1: 1;
				// itemNumber is the 1-based cursor row where this page starts: page 3 with 12 per
				// page starts at row 25, while i counts the rows read, so rows 1 to 24 are passed
				// over.
				String _button_label = "";

				for (int i = 1; cursor.moveToNext(); i++)
				{
					//Dohvati tekst buttona
					_button_label = cursor.getString(cursor.getColumnIndex("naziv"));


					// Rows before itemNumber are skipped. column starts at -1, so the first shown
					// button gets column 0. When column reaches numberOfButtonsInRow, the button moves
					// down one row and back to the left edge.
					if(itemNumber<=i){
						column++;
						if (numberOfButtonsInRow <= column){  
							topMargin += (defaultMargin + ArticleHeight);
							baseMargin = 0; 
							column = 0;
						}
						//Nalijepi te buttone
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								  RelativeLayout.LayoutParams.WRAP_CONTENT,
								  RelativeLayout.LayoutParams.WRAP_CONTENT);
						// In a RelativeLayout with no alignment rules these margins act as
						// absolute x/y positions from the top-left corner.
						params.setMargins(baseMargin, topMargin, 0, 0 );
						//Napravi button
						Button btn = new Button(this);
						btn.setWidth(ArticleWidth);
						btn.setHeight(ArticleHeight);
						// Each button runs its own SUM query to show how much of the article is
						// already on the open invoice.
						double kolicina = getKolicinaNaNarudzbi(cursor.getLong(cursor.getColumnIndex("id")));
						
						String kol = "";
						// A zero quantity shows only the name; otherwise the quantity in
						// parentheses goes on its own line above the name.
						if( kolicina != 0)
						{
							kol = " (" + String.format("%.000f",kolicina)+")"+"\n";
						}

						
						btn.setText(kol+ _button_label);
						if (fontsize>0){
							btn.setTextSize(fontsize);
						}
						int bojaArtikla = cursor.getInt(cursor.getColumnIndex("boja"));
						
						if (bojaArtikla != 0)
						{
						   // Left-pads the hex digits and keeps the last six, which also drops any
						   // alpha byte: 0xFF00 gives "ff00", then "000000ff00", then "00ff00";
						   // 0xFF123456 gives "123456".
						   String bojaStr = "000000" + Integer.toHexString(bojaArtikla);
						   btn.setBackgroundColor(Color.parseColor("#"+bojaStr.substring(bojaStr.length()-6)));
						}
						else
						{
							// Articles with no stored colour (0) use the global default button
							// colour.
							btn.setBackgroundColor(Globals.getButtonBackColor());
						}
						btn.setAllCaps(false);
						btn.setTextColor(Globals.getForeColor());
						// The article id is stored as an Integer tag; buttonClick and
						// buttonLongClick read it back to find the row.
						btn.setTag( cursor.getInt(cursor.getColumnIndex("id")));
						
						btn.setLayoutParams(params);
						
						buttonLayout.addView(btn);
						btn.setOnClickListener(
								new Button.OnClickListener() {
									public void onClick(final View v) {
										buttonClick(v);
									}
								}
						);
						btn.setOnLongClickListener(
								new Button.OnLongClickListener() {
									public boolean onLongClick(final View v) {
										return buttonLongClick(v);
									}
								}
						);

						// Tints the button while it is pressed and clears the tint on release;
						// returning false lets the click and long-click listeners still receive
						// the gesture.
						btn.setOnTouchListener(new View.OnTouchListener() {   
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction())
								{
									case MotionEvent.ACTION_DOWN : //when button pressed
								    v.getBackground().setColorFilter(ContextCompat.getColor(v.getContext(), R.color.button_pressed), PorterDuff.Mode.SRC_ATOP);
								    v.invalidate();
									break;
									case MotionEvent.ACTION_UP : //when button released
									     v.getBackground().clearColorFilter();
									     v.invalidate();
									break;
								}
								return false;
							}
						});
						// Moves the next button one cell pitch to the right; the row wrap above
						// resets it to 0.
						baseMargin += (defaultMargin + ArticleWidth);
						// Stops reading the cursor once the page is full, so rows of later pages
						// are never visited.
						if( ++foundItems >= numberOfIconsOnPage) 
							break;
					}
					else continue;
				}
				cursor.close();
				// Reached only after a full build, so a failed load leaves the previous page
				// number in place.
				currentPage = selectedPage;
				setPager(pageCount,currentPage);
		}
		catch(Exception e)
		{
			// Errors are shown on ConfirmActivity with the exception message instead of being
			// rethrown.
			Intent intent = new Intent(this, ConfirmActivity.class);
			intent.putExtra("MESSAGE",e.getMessage());
			startActivity(intent);				
		}
		finally {
			hideProgress();
		}	
		    
		}

	
	

	 /**
	  * Opens the order screen with no extras.
	  */
	 final void showNarudzba(View view){
		Intent intent = new Intent(this, NarudzbaActivity.class);
		startActivity(intent);			 
	 }

    /**
     * Routes back by the BACK_TO extra this activity was started with: an empty value goes to
     * group selection marked "MAIN", and any other value goes to the order screen, which receives
     * it unchanged.
     */
    final void back(View view) {
    	Bundle extras = getIntent().getExtras(); 
    	Intent intent;
    	if(extras.getString("BACK_TO").toString().isEmpty())
    	{
    		intent = new Intent(this, OdabirGrupeActivity.class);
    		intent.putExtra("BACK_TO", "MAIN");
    	}
    	else
    	{
    		intent = new Intent(this, NarudzbaActivity.class);
    		intent.putExtra("BACK_TO", extras.getString("BACK_TO").toString());
    	}
		startActivity(intent);			 
    }
	
    
    
    /**
     * On page 1 the target clamps to 1, so the first page is simply rebuilt.
     */
    private void loadPrevPage(){
		int selectedPage = currentPage - 1;
		// Ako smo na 1. i pokušavamo na prethodnu stranicu 
		// loadiraj nultu kao 1/1 !!!! 
		if (selectedPage<=0) selectedPage = 1; 
		loadArticles(selectedPage);
    }

    /**
     * On the last page the target clamps to pageCount, so that page is rebuilt.
     */
    private void loadNextPage(){
		int selectedPage = currentPage + 1;
		if (selectedPage>=pageCount) selectedPage = pageCount;
		loadArticles(selectedPage);
    }
    
     
    
    /**
     * Opens the newest open invoice line for the pressed article, the one with the highest rowid,
     * in NarudzbaStavkaActivity under request code 1000, which onActivityResult uses to refresh
     * quantities. If the article has no open line, nothing opens. Returning true consumes the long
     * press so the normal click does not also add a unit; errors return false after showing
     * ConfirmActivity.
     */
    boolean buttonLongClick(final View v){
    	SQLiteDatabase db = Helpers.getDatabase(this);
    	Button btn = (Button) v;
    	int id = -1;
    	// With no tag the lookups use article id 0.
    	Long article_id = 0L; 
    	if(btn.getTag()!=null){
    		id = (Integer)btn.getTag();
    		article_id = Long.valueOf(id);
    	}
    	
		// Otvori zadnju stavku artikla na računu radi promjene količine
		try
		{
	    	Cursor csr_article = db.rawQuery("SELECT * FROM ARTICLES WHERE id = ?",new String[] {Long.toString(article_id)});
	    	//Učitaj prvi podatak artikla 
	    	csr_article.moveToNext();
	    	//Učitaj podatke o artiklu
	    	String art_name =csr_article.getString(csr_article.getColumnIndex("naziv"));
	    	Double art_price =csr_article.getDouble(csr_article.getColumnIndex("cijena"));
	    	
	    	csr_article.close();
	    	
	    	// Only lines not yet tied to an invoice (racun_id null) can be edited from here.
	    	Cursor csArt = db.rawQuery("SELECT rowid _id, kolicina, cijena, naziv_artikla FROM INVOICE_ITEMS s WHERE s.artikl_id = ? AND racun_id is null ORDER BY rowid DESC LIMIT 1", new String[]{ Long.toString(article_id)});
	    	
        	if(csArt.getCount()>0)
        	{
        		csArt.moveToFirst();
        		Long rowId = csArt.getLong(csArt.getColumnIndex("_id"));            		
        		Double qty = csArt.getDouble(csArt.getColumnIndex("kolicina"));
        		Double price = csArt.getDouble(csArt.getColumnIndex("cijena"));
        		String naziv_artikla = csArt.getString(csArt.getColumnIndex("naziv_artikla"));
        		
        		csArt.close();
        		
				Intent intent = new Intent(this, NarudzbaStavkaActivity.class);
				intent.putExtra("ARTICLE",art_name);
				intent.putExtra("STAVKA_ID",rowId);    				
				intent.putExtra("KOLICINA", qty);
				intent.putExtra("CIJENA", price);
				intent.putExtra("OPIS", naziv_artikla);
				// "ART_LIST" tells the item screen which screen started it.
				intent.putExtra("BACK_TO", "ART_LIST");
				startActivityForResult(intent, 1000);
        	}
        	else csArt.close();
        }
		catch(Exception e)
		{
			Intent intent = new Intent(this, ConfirmActivity.class);
			intent.putExtra("MESSAGE",e.getMessage());
			startActivity(intent);				
			return false;
		}
    	return true;
    }
    
    
    /**
     * Adds one unit of the tapped article to the open invoice. If an open line with the same
     * article and price exists, its quantity goes up by one and its amounts are recomputed;
     * otherwise a new line is inserted. The button label is then refreshed from the summed open
     * quantity.
     */
    void buttonClick(final View v){
    	SQLiteDatabase db = Helpers.getDatabase(this);
		try{
			Button btn = (Button) v;
			long article_id = 0;
			int id = (Integer)btn.getTag();
			article_id = Long.valueOf(id);			

			//Dohvati odabrani klijent 
			    Cursor klijentPodaci = Helpers.getKlijentPodaci(db);    	
	    	Cursor csAricles = db.rawQuery("SELECT * FROM ARTICLES WHERE id = ?",new String[] {Long.toString(article_id)});
	    	//Učitaj podatke o artiklu
	    	Boolean u_sustavu_pdv = false;
	    	// When the client is not registered for VAT, the rate is forced to 0 below, so the
	    	// line's amounts carry no VAT share.
	    	if(klijentPodaci.getInt(klijentPodaci.getColumnIndex("u_sustavu_pdv")) ==1){
	    	  u_sustavu_pdv = true;
	    	}
	    	klijentPodaci.close();
	        csAricles.moveToNext();
	    	String sifra = csAricles.getString(csAricles.getColumnIndex("sifra"));
	    	String naziv = csAricles.getString(csAricles.getColumnIndex("naziv"));
	    	String jmj = csAricles.getString(csAricles.getColumnIndex("jmj"));    	 
	    	double cijena = csAricles.getDouble(csAricles.getColumnIndex("cijena"));
	    	double stopa_pdv = csAricles.getDouble(csAricles.getColumnIndex("stopa_pdv"));

	    	if( !u_sustavu_pdv){
	    		stopa_pdv = 0.0;
			}
	    	
	    	double stopa_pp = csAricles.getDouble(csAricles.getColumnIndex("stopa_pp"));
	    	csAricles.close();
	    	
	    	double kolicina = 1.0; //kolicina ide po jedna i ne podrzava se unos s buttona
	    	
	    	// mpv is the gross amount; the Helpers functions split out the VAT and the other tax,
	    	// and osn is what remains. For example, if pdv were 2.00 and pp 0.30 on mpv 12.30, osn
	    	// would be 10.00.
	    	double mpv = cijena*kolicina;
	    	
			double pdv = Helpers.getIznosPDV(mpv, stopa_pdv, stopa_pp);
	    	double pp  = Helpers.getIznosPP(mpv, stopa_pdv, stopa_pp);
	    	double osn = mpv-pdv-pp;
	    	
	    	// Lines are matched on article and price as well, so a changed price starts a new line
	    	// instead of merging into an old one.
	    	Cursor csrInvoiceItems = db.rawQuery("SELECT rowid, * FROM INVOICE_ITEMS s WHERE s.artikl_id = ? AND s.cijena=? AND racun_id is null", new String[]{ Long.toString(article_id), Double.toString(cijena)});		
	    	if(csrInvoiceItems.getCount()==0){
				SQLiteStatement stmtInvoiceItems = db.compileStatement("INSERT INTO INVOICE_ITEMS (artikl_id, sifra_artikla, naziv_artikla, kolicina , cijena , stopa_pdv, stopa_pp , jmj, mpv, osn, iznos_pdv, iznos_pp) VALUES (?, ?, ?, ? , ? , ?, ? , ?, ?, ?, ?, ?)");
				stmtInvoiceItems.bindLong(1, article_id);
				stmtInvoiceItems.bindString(2, sifra);
				stmtInvoiceItems.bindString(3, naziv);		
				stmtInvoiceItems.bindDouble(4, kolicina);
				stmtInvoiceItems.bindDouble(5, cijena);
				stmtInvoiceItems.bindDouble(6, stopa_pdv);
				stmtInvoiceItems.bindDouble(7, stopa_pp);
				stmtInvoiceItems.bindString(8, jmj);
				stmtInvoiceItems.bindDouble(9, mpv);
				stmtInvoiceItems.bindDouble(10, osn);
				stmtInvoiceItems.bindDouble(11, pdv);
				stmtInvoiceItems.bindDouble(12, pp);			
				stmtInvoiceItems.execute();					
				stmtInvoiceItems.close();
	    	}
	    	else
	    	{
	    		// Radi se update sa količinom + 1
	    		csrInvoiceItems.moveToFirst();
	    		long stavka_id = csrInvoiceItems.getLong(csrInvoiceItems.getColumnIndex("rowid"));
	    		// The stored quantity plus one is used only to recompute the totals; the UPDATE
	    		// itself adds 1 in SQL. Example: 2 units at 5.00 become 3, giving new_mpv 15.00.
	    		Double qty = csrInvoiceItems.getDouble(csrInvoiceItems.getColumnIndex("kolicina"))+1;
	    		Double prc = csrInvoiceItems.getDouble(csrInvoiceItems.getColumnIndex("cijena"));
	    		
    			double new_mpv = qty*prc;
    			
    			double new_pdv = Helpers.getIznosPDV(new_mpv, stopa_pdv, stopa_pp);
    			double new_pp  = Helpers.getIznosPP(new_mpv, stopa_pdv, stopa_pp);    			
    			
	    		// The racun_id IS NULL check is repeated in the WHERE clause, so a line that has
	    		// already been put on an invoice is not changed.
	    		SQLiteStatement stmtInvoiceItems = db.compileStatement("UPDATE INVOICE_ITEMS SET kolicina = kolicina+1, mpv=?, osn=?, iznos_pdv=?, iznos_pp=? WHERE rowid = ? AND racun_id IS NULL");
	    			stmtInvoiceItems.bindDouble(1, new_mpv);
	    			stmtInvoiceItems.bindDouble(2, new_mpv - new_pdv - new_pp);
	    			stmtInvoiceItems.bindDouble(3, new_pdv);
	    			stmtInvoiceItems.bindDouble(4, new_pp);	    			
	    			stmtInvoiceItems.bindLong(5, stavka_id);
					stmtInvoiceItems.execute();
					stmtInvoiceItems.close();
	    	}
	    	csrInvoiceItems.close();
	    		
	    	// Sums across every open line of the article, so lines at different prices all count
	    	// in the label.
	    	double kolicinaA = getKolicinaNaNarudzbi(article_id);
	    	
	    	String kol = "";
	    	
	    	if( kolicinaA != 0)
	    	{
	    			kol = " (" + String.format("%.000f",kolicinaA)+")"+"\n";
	    	} 
	    	
	    	btn.setText(kol+naziv);
	    }
		catch(Exception e)
		{
			Intent intent = new Intent(this, ConfirmActivity.class);
			intent.putExtra("MESSAGE",e.getMessage());
			startActivity(intent);				
		}
	}
    
    
    /**
     * Returns the total open quantity of one article, summed over its INVOICE_ITEMS lines with
     * racun_id null; on an exception it shows ConfirmActivity and returns 0.0.
     */
    private double getKolicinaNaNarudzbi(Long article_id){
    	SQLiteDatabase db = Helpers.getDatabase(this);
		double retVal = 0.0;
		try{
	    	Cursor cursor = db.rawQuery("SELECT SUM(kolicina) as kolicina FROM INVOICE_ITEMS s WHERE s.artikl_id = ? AND racun_id is null ", new String[]{ Long.toString(article_id)});
	    	if(cursor.getCount()==0){
            	cursor.close();
            	return 0.0;
            }
            else{
	            // Čitamo kolicinu
            		cursor.moveToFirst();
            		retVal =  cursor.getDouble(cursor.getColumnIndex("kolicina"));
            		cursor.close();
            }
	    }
		catch(Exception e)
		{
			Intent intent = new Intent(this, ConfirmActivity.class);
			intent.putExtra("MESSAGE",e.getMessage());
			startActivity(intent);				
		}
		return retVal;
    }
    
	/**
	 * Starts invoice printing only when a cash payment method is configured and the open invoice
	 * has at least one line. The button is disabled during the checks and re-enabled in the
	 * finally block, which also runs on both early returns.
	 */
	final void printRacun(View view){
		
	    final Button btnRacun = findViewById(R.id.btnRacun);
	    
	    try{
		    btnRacun.setEnabled(false);
			
			String cfg = Globals.getNovcaniceNacinPlacanja(this);
			if( cfg.isEmpty()){
				Helpers.showAlert(this, "Izdavanje ra\u010duna nije mogu\u0107e. Gotovinski na\u010din pla\u0107anja ne postoji. Molim nazovite Va\u0161eg distributera a zatim pokrenite sinhronizaciju podataka!");
				return;
			}
		    
			//provjeri ima li na računu stavki
			SQLiteDatabase db = Helpers.getDatabase(this);
			
	    	// COUNT(*) always returns exactly one row, so moveToFirst positions on the count.
	    	Cursor cInvoiceItems = db.rawQuery("SELECT COUNT(*) as br_stavaka FROM INVOICE_ITEMS WHERE racun_id is null", null);
		   	cInvoiceItems.moveToFirst();
			int br_stavki =  cInvoiceItems.getInt(cInvoiceItems.getColumnIndex("br_stavaka"));
			cInvoiceItems.close(); 
			if( (br_stavki==0) ) {
				Helpers.showAlert(this, "Izdavanje ra\u010duna nije mogu\u0107e. Ra\u010dun nema upisane stavke!");			
		    	return;
			}		

			// PrintRacunActivity receives the payment configuration, the "RACUN" id and an empty
			// R1 value.
			Intent i = new Intent(this, PrintRacunActivity.class);
			i.putExtra("PLACANJE", cfg);
			i.putExtra("ID", "RACUN");
			i.putExtra("R1", "");
			startActivity(i);
        }
	    catch(Exception e){
	    	Helpers.showAlert(this, e.getMessage());
	    }
	    finally{
	    	btnRacun.setEnabled(true);
	    }
	}

	
	/**
	 * Turns INVISIBLE into GONE so the hidden label takes no space; VISIBLE is passed through
	 * unchanged.
	 */
	public void setPagerVisibility(int visibility )
	{
		visibility = (visibility == View.INVISIBLE ? View.GONE : visibility);
		((TextView) findViewById(R.id.pagerLabel)).setVisibility(visibility);
	}
	/**
	 * Shows the page as "active/total", e.g. "2/3".
	 */
	public void setPager(int pageCount, int activePage)
	{
		String s =String.format("%d/%d",activePage, pageCount);
		((TextView) findViewById(R.id.pagerLabel)).setText(s);
	}

	/**
	 * Only an OK result for request 1000, the item editor opened by a long press, reloads the
	 * current page so the button quantities show the edit.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if( (resultCode==RESULT_OK) && (requestCode==1000)){
			loadArticles(currentPage);
		}
	}	
}
