/*
 * Startup screen that shows the app version, then on a background thread initialises the database
 * and global services. It checks the license, signing key and business-unit registration and
 * records the first failing check as an error code. onPostExecute turns that code into the next
 * screen: login on success, activation, or a ConfirmActivity message. Messages for codes 4 to 7
 * are started for a result, and onActivityResult then opens activation or login. licData is filled
 * on the worker thread and read later on the UI thread for code 4.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import hr.fenlenex.softlabmobile.Fiskalizacija.Core;

import java.util.Calendar;

public class SplashScreenActivity extends Activity {

    /**
     * Stays null when no license exists; it is only assigned after the license-info check passes,
     * so code 4 and request 4000 can rely on it.
     */
    protected LicenseData licData = null;
    private String _errorMessageList = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // The activity itself is passed so the worker can use it as the context for Globals,
        // Helpers and the intents it starts.
        BackgroundWorker bg = new BackgroundWorker(this);
        bg.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000 && resultCode==RESULT_OK) {
            finish();
        }

        // Request 1002 follows the messages for codes 5 to 7: once the user confirms, login opens
        // anyway with an empty error message and the task is cleared.
        if (requestCode == 1002 && resultCode==RESULT_OK){
            Intent loginActivity = new Intent(this, LoginActivity.class);
            loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            loginActivity.putExtra("ERROR_MESSAGE","");
            startActivity(loginActivity);
            finish();
        }

        // Request 4000 follows the invalid-license message: EndApplication() true sends the user
        // to activation, false to login. Unlike request 1002 this branch does not call finish(),
        // but both intents clear the task.
        if (requestCode == 4000 && resultCode==RESULT_OK){
            if (licData!=null){
                if (licData.EndApplication() == true) {
                    Intent aktivacija = new Intent(this, AktivacijaActivity.class);
                    aktivacija.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(aktivacija);
                } else {
                    Intent loginActivity = new Intent(this, LoginActivity.class);
                    loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    loginActivity.putExtra("ERROR_MESSAGE","");
                    startActivity(loginActivity);
                }
            }
        }
    }

    private class BackgroundWorker extends AsyncTask<Void, Void, Void> {

        private Activity _activity;

        // 0 = no error, 100 = unexpected exception, other values are set in doInBackground
        protected int error = 0;
        protected String errorMessage = "";

        BackgroundWorker(Activity activity){
            _activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the version label is set while the
            // checks are still running.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                TextView txt = findViewById(R.id.textVerzija);
                txt.setText("");
                txt.setText("v" + pInfo.versionName);
            }
            catch(Exception ex){
                errorMessage = ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground; codes 1 to 3 and the default open a new
            // cleared task, while codes 4 to 7 keep this activity to receive their result.
            if(error != 0){

                switch(error){
                    // Code 1 means no license and mobile data off; the message asks the user to
                    // turn data on and restart.
                    case 1:

                        Intent intConfig = new Intent(_activity, ConfirmActivity.class);
                        intConfig.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intConfig.putExtra("MESSAGE", "Podatkovna veza na Vašem uređaju je isključena ili je veza slaba. Molim uključite podatkovnu vezu i pokrenite aplikaciju ponovo!");
                        startActivity(intConfig);
                        break;
                    // Code 2 (no license, data on) and code 3 (license exists but no license info)
                    // both open activation.
                    case 2:

                        Intent activate = new Intent(_activity, AktivacijaActivity.class);
                        activate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(activate);
                        break;
                    case 3:
                        Intent actError = new Intent(_activity, AktivacijaActivity.class);
                        actError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(actError);
                        break;
                    case 4:

                        // licData is set before error 4 is recorded, so getMessage() is not called
                        // on null here.
                        final Intent updateLicenseIntent = new Intent(_activity, ConfirmActivity.class);
                        updateLicenseIntent.putExtra("MESSAGE", licData.getMessage());
                        startActivityForResult(updateLicenseIntent, 4000);
                        break;
                    case 5:

                        final Intent fisErr = new Intent(_activity,ConfirmActivity.class);
                        fisErr.putExtra("MESSAGE","Poslovna jedinica nije registrirana u sustavu porezne uprave. Molim prvo registrirajte poslovnicu!");
                        startActivityForResult(fisErr,1002);
                        break;
                    case 6:
                        final Intent urlErr = new Intent(_activity, ConfirmActivity.class);
                        urlErr.putExtra("MESSAGE","URL servera za fiskalizaciju nije ispravan. Molim obratite se Vašem distributeru!");
                        startActivityForResult(urlErr,1002);
                        break;
                    case 7:
                        final Intent ksErr = new Intent(_activity, ConfirmActivity.class);
                        ksErr.putExtra("MESSAGE","Digitalni certifikat nije moguće učitati. Provjerite lozinku certifikata i certifikat koji ste zadali preko administrativnog sučelja a zatim ponovo pokrenite sinhronizaciju podataka!");
                        startActivityForResult(ksErr,1002);
                        break;
                    // Reached for code 100 from the catch below; a null exception message shows as
                    // "Greška: null".
                    default:
                        Intent errorIntent = new Intent (_activity, ConfirmActivity.class);
                        errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        errorIntent.putExtra("MESSAGE","Greška: " + errorMessage);
                        startActivity(errorIntent);
                        break;
                }
            }
            else{
                Intent loginActivity = new Intent(_activity,LoginActivity.class);
                loginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                loginActivity.putExtra("ERROR_MESSAGE",_errorMessageList);
                startActivity(loginActivity);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The database is initialised before the Globals getters and the license checks
                // run.
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(getBaseContext());
                dbHelper.initDatabase(false);

                Core core = Globals.getFiskalizacijaCore(_activity);
                Globals.getPrintManager(_activity);

                Globals.getNovcaniceNacinPlacanja(_activity);

                // Mobile data status only matters when no license exists, where it picks code 1 or
                // 2.
                Boolean mobileDataEnabled = Helpers.isMobileDataEnabled(_activity);

                LicenseManager mngr = new LicenseManager(_activity);
                if (mngr.licenseExists() == false) {
                    if (mobileDataEnabled==false){
                        error = 1;
                        return null;
                    }
                    else{
                        error = 2;
                        return null;
                    }
                }
                else {
                    LicenseInfo linfo = Globals.getLicenseInfo(_activity);

                    if (linfo == null) {
                        error = 3;
                        return null;
                    }

                    licData = Helpers.getLicenseData(_activity);

                    // Checks run in a fixed order and the first failure wins: missing license (1
                    // or 2), missing license info (3), invalid license (4), missing private key
                    // (7), unregistered business unit (5).
                    if (licData.LicenseValid() == false) {
                        error = 4;
                        return null;
                    }

                    linfo.setDanaDoDeaktivacije(licData.DanaDoDeaktivacije());
                    Globals.getLicenseInfo(_activity).SerialNumber();

                    // A missing key is reported before the registration check, so a device lacking
                    // both gets code 7.
                    if(core.getPrivateKey() == null){
                        error = 7;
                        return null;
                    }

                    // Before 1 August 2017 the business unit has to be registered when fiscalization is enabled
                    Calendar danas = Calendar.getInstance();
                    // liveDate keeps the current time of day; only its year, month and day are
                    // replaced before the comparison with danas.
                    Calendar liveDate = Calendar.getInstance();
                    liveDate.set(Calendar.YEAR, 2017);
                    liveDate.set(Calendar.MONTH, Calendar.AUGUST);
                    liveDate.set(Calendar.DATE, 1);

                    if (danas.before(liveDate) && Helpers.isKlijentFiskalizacijaUkljucena(_activity)==true
                            && Helpers.isPoslovnicaRegistrirana(_activity)==false){
                        error = 5;
                        return null;
                    }

                    // Every earlier check passed, so onPostExecute opens login.
                    error = 0;
                }
            }
            catch(Exception ex){
                // Any exception in the checks becomes code 100, and its message is shown through
                // the default branch.
                errorMessage = ex.getMessage();
                error = 100;
            }

            return null;
        }
    }


}
