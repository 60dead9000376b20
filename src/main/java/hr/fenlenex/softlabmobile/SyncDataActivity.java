/*
 * Downloads data files from an FTP server and, when the download succeeds, writes them into the
 * local database with DBSynchronizer. It then reloads the fiscalization core and printers and
 * opens login with the same FTP credentials. The download starts by itself the first time the
 * screen resumes, and the sync button starts it again. Credentials come from the intent unless the
 * authentication panel is visible. Failures show their text in txtInfo and make the bottom buttons
 * visible.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SyncDataActivity extends Activity {

    /**
     * These views are passed to FTPDownloader through its setters.
     */
    protected TextView txtInfo = null;
    protected RelativeLayout bottomLayout = null;
    protected Button syncButton = null;
    protected ProgressBar progress = null;
    protected RelativeLayout authLayout = null;

    protected Boolean syncCompanyData = false;
    // Set once a download has started on this screen; the sync button starts any later one.
    protected Boolean syncStarted = false;

    /**
     * Gives the anonymous downloader subclass a direct reference to this activity for the login
     * intent.
     */
    protected Activity _thisActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_data);

        _thisActivity = this;

        txtInfo = findViewById(R.id.txtMessage);
        bottomLayout = findViewById(R.id.layoutButtons);
        authLayout = findViewById(R.id.layoutAuthentication);
        authLayout.setVisibility(View.INVISIBLE);
        progress = findViewById(R.id.progressBar);

        syncButton = findViewById(R.id.btnSync);
        syncButton.setBackgroundColor(Color.parseColor("#024EB0"));
        syncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadAppFiles();
            }
        });

        Button btnNazad = findViewById(R.id.btnNazad);
        btnNazad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so the download starts when the screen first comes to
        // the foreground; resuming after it started does not start it again.
        if (!syncStarted) downloadAppFiles();
    }

    private void downloadAppFiles(){

        // The mobile-data check comes first; when it fails nothing is downloaded and syncStarted
        // stays false, so the next onResume tries again.
        if(Helpers.isMobileDataEnabled(this) == false){
            txtInfo.setText("Aktivacija nije moguća. Opcija 'Mobilni podaci' je isključena. Molim uključite opciju na Vašem uređaju i probajte ponovo!");
            bottomLayout.setVisibility(View.VISIBLE);
            return;
        }
        else {
            bottomLayout.setVisibility(View.INVISIBLE);
        }

        String ftpUsername = "";
        String ftpPassword = "";
        String ftpServer = "";
        Integer ftpPort = 0;

        // Extras are read on every attempt; SYNC_COMPANY_DATA is taken from them even when the
        // panel supplies the credentials.
        Bundle bundle = getIntent().getExtras();

        // Credentials come from the login panel when it is shown, otherwise from the intent
        if (authLayout.getVisibility()== View.VISIBLE){
            TextView txtUserName = findViewById(R.id.txtUserName);
            TextView txtPassword = findViewById(R.id.txtPassword);

            ftpUsername =  txtUserName.getText().toString();
            ftpPassword = txtPassword.getText().toString();

            // Only the user name and password come from the panel; server and port still come from
            // FTPSettings.
            FTPSettings ftpSettings = new FTPSettings(this);
            ftpServer = ftpSettings.FTPServer;
            ftpPort = ftpSettings.Port;
        }
        else {
            ftpUsername = bundle.getString("USERNAME");
            ftpPassword = bundle.getString("PASSWORD");
            ftpServer = bundle.getString("FTP_SERVER");
            // getInt gives 0 when FTP_PORT is absent.
            ftpPort = bundle.getInt("FTP_PORT");
        }

        syncCompanyData = bundle.getBoolean("SYNC_COMPANY_DATA");

        try {

            FTPDownloader ftpDownoader = new FTPDownloader(this) {
                @Override
                protected void onPostExecute(Integer result) {
                    // The base handling runs first; the database sync follows only when the
                    // download left no exception.
                    super.onPostExecute(result);

                    if (getException() == null) {

                        DBSynchronizer dbsync = new DBSynchronizer(_callingActivity);
                        dbsync.setSyncCompanyData(SyncDataActivity.this.syncCompanyData);
                        // An empty string from syncDatabase means success; any other text is the
                        // error shown to the user with the bottom buttons.
                        String error = dbsync.syncDatabase();

                        if (error.equals("") == false){
                            SyncDataActivity.this.txtInfo.setText("Ubacivanje u bazu podataka nije uspjelo. Molim provjerite podatke na web sučelju za administraciju: " + error);
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Both reloads happen after a successful sync and before login opens.
                            Globals.reloadFiskalizacijaCore(_callingActivity);
                            Globals.reloadPrinters(_callingActivity);

                            Intent activity = new Intent(SyncDataActivity.this._thisActivity, LoginActivity.class);
                            // Login receives the downloader's user name, password, server and port
                            // rather than re-reading the panel or intent.
                            activity.putExtra("USERNAME", getUserName());
                            activity.putExtra("PASSWORD", getPassword());
                            activity.putExtra("FTP_SERVER",getFTPServer());
                            activity.putExtra("FTP_PORT", getFTPPort());
                            SyncDataActivity.this.startActivity(activity);
                        }
                    }
                }
            };

            ftpDownoader.setProgresBar(progress);
            ftpDownoader.setInfoText(txtInfo);
            ftpDownoader.setBottomLayout(bottomLayout);
            ftpDownoader.setAuthLayout(authLayout);
            ftpDownoader.setUserName(ftpUsername);
            ftpDownoader.setPasssword(ftpPassword);
            ftpDownoader.setFTPPort(ftpPort);
            ftpDownoader.setFTPServer(ftpServer);
            ftpDownoader.setSyncCompanyData(syncCompanyData);

            // Marked before execute(), so an onResume during the download does not start a second
            // one; if execute() throws, it stays true and only the sync button retries.
            syncStarted = true;
            ftpDownoader.execute();

        }
        catch(Exception ex){
            txtInfo.setText(ex.getMessage());
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens login in a cleared task, so this screen does not remain behind it.
     */
    private void login() {
        Intent activity = new Intent(this, LoginActivity.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activity);
    }

    private void back() {
        Intent activity = new Intent(this, LoginActivity.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(activity);
    }
}
