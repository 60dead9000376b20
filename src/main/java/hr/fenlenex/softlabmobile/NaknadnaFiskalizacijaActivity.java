/*
 * Sends to the tax authority, one at a time, the invoices still marked for fiscalisation that have
 * no JIR, and shows progress while it does. onCreate checks mobile data and, if it is on,
 * prepareRacuni opens a cursor of pending invoice row ids and shows their count. The send button
 * then runs SaljiRacuneAsync, which requeries that same cursor on a worker thread, builds and
 * posts each invoice, and moves the progress bar. The cursor _racuni is closed either when there
 * is nothing to send or after a run with no error, when the screen finishes with RESULT_OK.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import hr.fenlenex.softlabmobile.Fiskalizacija.CentralniInformacijskiSustav;
import hr.fenlenex.softlabmobile.Fiskalizacija.Razno;

public class NaknadnaFiskalizacijaActivity extends Activity {

    /**
     * Stays null when mobile data is off at start, because prepareRacuni is then skipped; the send
     * button is disabled in that branch, so saljiRacune is not reached through it.
     */
    private Cursor _racuni=null;

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller gets the default RESULT_CANCELED; only
        // a run with no error in onPostExecute returns RESULT_OK.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_naknadna_fiskalizacija);


        Button btnSend=findViewById(R.id.btnSend);
        btnSend.setBackgroundColor(Color.parseColor("#2778E4"));
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saljiRacune();
            }
        });

        Button btnBack=findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (!Helpers.isMobileDataEnabled(this))
        {
            // The check runs only in onCreate, so the button stays disabled until the user leaves
            // and reopens this screen, as the message asks.
            btnSend.setEnabled(false);

            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", "Podatkovna veza na Vašem uređaju je isključena ili je veza slaba. Molim uključite podatkovnu vezu, izađite i ponovno uđite u arthiv računa!");
            startActivity(intent);
        }
        else
        {
            prepareRacuni();
        }
    }

    private void prepareRacuni() {
        try
        {
            SQLiteDatabase db= Helpers.getDatabase(this);
            TextView txtInfo=findViewById(R.id.txtInfo);
            Button btnSend=findViewById(R.id.btnSend);

            // IFNULL turns a NULL jir into '', so one comparison matches both NULL and empty; only
            // rows with fiskalizira_se 1 are taken, oldest datum first, so invoices are sent in
            // date order. rowid is aliased racun_id, the column doInBackground reads.
            _racuni=db.rawQuery("SELECT rowid as racun_id FROM INVOICE_HEADERS WHERE IFNULL(jir,'') ='' AND fiskalizira_se=1 ORDER BY datum ASC",null);
            int count=_racuni.getCount();

            if (count==0)
            {
                txtInfo.setText("U ovom trenutku nema računa koji nisu ovjereni od strane porezne uprave.");
                btnSend.setText("Nazad");
                btnSend.setVisibility(View.INVISIBLE);
            }
            else
            {
                txtInfo.setText(String.format("Ukupno neovjerenih računa %d. Pritisnite 'Započni slanje' za slanje računa na poreznu upravu.", count));
                btnSend.setText("Započni slanje");
            }
        }
        catch (Exception e)
        {
            Intent intent = new Intent(this, ConfirmActivity.class);
            intent.putExtra("MESSAGE", e.getMessage());
            startActivity(intent);
        }
    }

    private void saljiRacune() {

        if (_racuni.getCount()==0)
        {
            _racuni.close();
            finish();
            return;
        }

        final TextView txtInfo=findViewById(R.id.txtInfo);
        txtInfo.setText("Šaljem račune na poreznu upravu. Pričekajte trenutak ...");

        // A new task is made on each tap, since an AsyncTask instance can be executed only once.
        SaljiRacuneAsync sendTask=new SaljiRacuneAsync(this);
        ProgressBar progress = findViewById(R.id.progress);
        sendTask.setProgresBar(progress);
        sendTask.execute();
    }

    private class SaljiRacuneAsync extends AsyncTask<Void,Integer,Void>
    {
        /**
         * Holds only the last failure: a later row's exception overwrites an earlier one, and the
         * loop goes on to the next row.
         */
        protected Exception _exception=null;
        protected Activity _activity=null;
        protected ProgressBar _progressBar=null;
        protected  int racunCount=0;

        public SaljiRacuneAsync(Activity activity)
        {
            _activity=activity;
        }

        public void setProgresBar(ProgressBar progressBar)
        {
            _progressBar=progressBar;
        }

        @Override
        protected void onPreExecute()
        {
            Button btnSend=findViewById(R.id.btnSend);
            // Both buttons are disabled so that neither a second run nor leaving the screen can
            // start mid-run; onPostExecute enables them again.
            btnSend.setEnabled(false);

            Button btnBack=findViewById(R.id.btnBack);
            btnBack.setEnabled(false);
        }
        @Override
        protected void onPostExecute(Void v)
        {
            Button btnSend=findViewById(R.id.btnSend);
            btnSend.setEnabled(true);

            Button btnBack=findViewById(R.id.btnBack);
            btnBack.setEnabled(true);

            // On any error the cursor stays open and the screen stays, so a later tap on send
            // requeries and sends whatever the query still returns.
            if (_exception!=null)
            {
                TextView txt=findViewById(R.id.txtInfo);
                txt.setText(_exception.getMessage());
            }
            else {

                _racuni.close();
                Intent data = new Intent();
                NaknadnaFiskalizacijaActivity.this.setResult(Activity.RESULT_OK, data);
                NaknadnaFiskalizacijaActivity.this.finish();
            }
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            LicenseData ld=Helpers.getLicenseData(_activity);
            // When the license data says the application must end, nothing is sent and its message
            // is reported through _exception.
            if (ld!=null && ld.EndApplication())
            {
                _exception=new Exception(ld.getMessage());
                return null;
            }
            // Each pass runs the query again and starts before its first row, so a repeated pass
            // sends the invoices that are still without a JIR.
            _racuni.requery();
            racunCount=_racuni.getCount();

            int i=1;
            SQLiteDatabase db= Helpers.getDatabase(_activity);
            CentralniInformacijskiSustav  cis=new CentralniInformacijskiSustav(_activity);

            while (_racuni.moveToNext())
            {
                try
                {
                    // Checked for each invoice: if data is off, the row is skipped without an
                    // error but still counted in the progress.
                    if (Helpers.isMobileDataEnabled(_activity))
                    {
                        Long racun_id=_racuni.getLong(_racuni.getColumnIndex("racun_id"));
                        // Builds the request XML for this invoice id, then hands it to the CIS
                        // client together with the same id and database.
                        String xml=Razno.prepareRacunForCIS(racun_id,true,db,_activity);
                        cis.posaljiRacun(_activity,xml,racun_id,db);
                    }
                    // The percentage uses a double division, so with racunCount 4 the first row
                    // gives (int)(0.25*100) = 25 and the last gives 100; integer division would
                    // give 0 until the last row. Reached only when the send did not throw.
                    publishProgress((int) (i/(double)(racunCount) * 100),i);
                }
                catch (Exception e)
                {
                    _exception=e;
                }
                i++;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            _progressBar.setProgress(progress[0]);
            TextView txtInfo=findViewById(R.id.txtInfo);
            txtInfo.setText(String.format("Šaljem račune %d / %d ...",progress[1],racunCount));
        }
    }

}
