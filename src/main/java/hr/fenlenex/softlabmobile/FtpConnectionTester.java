/*
 * Checks FTP credentials off the UI thread. doInBackground connects with Apache Commons Net, logs
 * in, disconnects and records any failure in _exception. onPostExecute then opens ConfirmActivity
 * with that error's message or with a success message. The Integer result is always 0; _exception
 * alone carries the outcome between the two phases.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.apache.commons.net.ftp.FTPClient;

public abstract class FtpConnectionTester extends AsyncTask<Integer, Integer, Integer> {

    private Activity _activity;
    private Exception _exception = null;
    private String FTPServer;
    private Integer FTPPort;
    private String FTPUsername;
    private String FTPPassword;


    FtpConnectionTester(Activity activity, String server, Integer port, String username, String password) {
        super();
        this.FTPServer = server;
        this.FTPPort = port;
        this.FTPUsername = username;
        this.FTPPassword = password;
        this._activity = activity;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        try {
            this._exception = null;
            FTPClient ftp = new FTPClient();
            ftp.connect(FTPServer, FTPPort);
            Boolean auth = ftp.login(FTPUsername,FTPPassword);
            // Disconnects before checking auth, so the connection is closed whether or not the
            // login succeeded.
            ftp.disconnect();
            if(!auth) {
                // A rejected login becomes an exception, so onPostExecute reports it the same way
                // as a connection error.
                this._exception = new FTPException("Prijava na FTP server nije uspjela. Pogrešno ste upisali korisničko ime i/ili lozinku.");
            }
        } catch (Exception ex) {
            this._exception = ex;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Runs on the UI thread, so it can start the activity directly.
        if(this._exception != null) {
            Intent i = new Intent(_activity, ConfirmActivity.class);
            i.putExtra("MESSAGE", this._exception.getMessage());
            _activity.startActivity(i);
            return;
        }

        Intent i = new Intent(_activity, ConfirmActivity.class);
        i.putExtra("MESSAGE","Upisani podaci za spajanje na FTP server su ispravni!");
        _activity.startActivity(i);

    }


}
