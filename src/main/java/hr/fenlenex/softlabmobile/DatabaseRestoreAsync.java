/*
 * Restores the local SQLite database from a copy kept on an FTP server. The transfer runs on a
 * background thread and reports to the UI widgets handed in through setters. doInBackground logs
 * in and looks up the backup under the license serial number's BACKUP folder. It downloads the
 * backup to a side file next to the database and then copies that file over the database; failures
 * are recorded in the exception field rather than thrown. onPreExecute and onPostExecute run on
 * the UI thread, toggle the button, panel and label, and pick a message by the class of the
 * recorded exception.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.security.auth.login.LoginException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;

public class DatabaseRestoreAsync extends android.os.AsyncTask<Integer, Integer, Integer>  {

    /**
     * Written only by doInBackground and read in onPostExecute. AsyncTask orders these two, so the
     * value is visible without locking.
     */
    private Exception exception = null;
    private Activity _activity = null;
    private ProgressBar _pgb = null;

    private RelativeLayout loginPanel = null;
    private TextView infoLabel = null;

    private Button backupButton = null;

    /**
     * These defaults are replaced by the constructor, and setUsername and setPassword can replace
     * the credentials again before execute().
     */
    String server = "ftp.vendor.example";
    int port = 21;
    String user = "";
    String pass = "";
    String backupFileName = "";

    DatabaseRestoreAsync(String server, int port, String usern, String passw, String fileName){
        this.server = server;
        this.port = port;
        this.user = usern;
        this.pass = passw;
        this.backupFileName = fileName;
    }

    public void setProgressBar(ProgressBar pgb) {

        _pgb = pgb;
    }

    public void setActivity(Activity act) {

        _activity = act;
    }

    public void setBackupButton(Button btn) {

        backupButton = btn;
    }

    public void setInfoLabel(TextView txt) {

        infoLabel = txt;
    }

    public void setLoginPanel(RelativeLayout lp) {

        loginPanel = lp;
    }

    public void setUsername(String un) {

        user = un;
    }

    public void setPassword(String pass) {

        this.pass = pass;
    }

    /**
     * Always returns 0. The outcome is carried by exception alone, and null means success.
     */
    @Override
        protected Integer doInBackground(Integer... params) {

        FTPClient ftp = new FTPClient();
        OutputStream output = null;

        try
        {
            // The remote folder is the serial number followed by /BACKUP/. The backup shares the
            // local database name, so the lookup path is that folder plus the name.
            String path = Globals.getLicenseInfo(_activity).SerialNumber() + "/BACKUP/";
            String fileName = "";

            // spojašavajmo se na FTP Server
            ftp.connect(server, port);
            // A refused login is not an IOException, so it is turned into a LoginException for the
            // switch in onPostExecute.
            Boolean login = ftp.login(user, pass);

            if (!login) {
                exception = new LoginException();
                return  0;
            }

            // Passive mode has the client open the data connection. Binary type stops the
            // line-ending translation that would alter the database bytes.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);

            fileName = Helpers.getDatabaseName();
            // mlistFile returns null when the server reports no such file, and that case becomes
            // the message below.
            FTPFile backupFile = ftp.mlistFile(path + fileName);

            if (backupFile == null) {
                exception = new Exception("Vraćanje podataka nije moguće. Na Vendor CLOUD serveru ne postoji pohranjena baza podataka iz koje bi se vratili podaci.");
                return  0;
            }

            fileName = path + fileName;
            File destination = new File(_activity.getDatabasePath(Helpers.getDatabaseName()).toString());
            // The download goes to a separate .download file first, so an interrupted transfer
            // does not touch the database file.
            File download = new File(destination.getPath() + ".download");

            output = new BufferedOutputStream(new FileOutputStream(download));
            final float fileSize = backupFile.getSize();
            ftp.setCopyStreamListener(new CopyStreamAdapter() {

                @Override
                public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {

                    // fileSize is a float, so the division is done in floating point before the
                    // cast. For example, 512000 of 2048000 bytes gives 51200000 / 2048000.0 =
                    // 25.0, which is published as 25.
                    int percent = (int) (totalBytesTransferred * 100 / fileSize);
                    publishProgress(percent);

                }
            });

            boolean retrieved = ftp.retrieveFile(fileName, output);
            // Flushed and closed before the copy so the side file holds every byte when it is read
            // back.
            output.flush();
            output.close();
            if (retrieved) {
                // Written over the database in place, so its open connection reads the restored data.
                InputStream input = new FileInputStream(download);
                output = new FileOutputStream(destination);
                Util.copyStream(input, output);
                input.close();
                output.close();
            }
            // The side file is removed whether or not the copy took place.
            download.delete();
            if (!retrieved) {
                exception = new Exception("Vraćanje podataka nije uspjelo. Pohranjena baza podataka nije preuzeta sa Vendor CLOUD servera.");
            }
            return  0;
        }

        catch (IOException ex) {
            exception = ex;
        }
        finally
        {
            try {
                // Runs on every exit path; logout and disconnect happen only while connected.
                // Errors here are only printed and leave exception as it was set above.
                if (output != null) output.close();
                if (ftp.isConnected()) {
                    ftp.logout();
                    ftp.disconnect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return  0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        super.onProgressUpdate(progress);
        // Runs on the UI thread with the value passed to publishProgress.
        _pgb.setProgress(progress[0]);

    }

    @Override
    protected void onPreExecute() {

        // The null checks let this start without these widgets, but onPostExecute dereferences
        // backupButton and infoLabel directly, so both must be set.
        if (backupButton != null) {
            backupButton.setEnabled(false);
        }

        if (infoLabel != null) {
            infoLabel.setVisibility(View.VISIBLE);
            infoLabel.setText("Vraćanje podataka je započelo. Pričekajte trenutak ...");
        }

        if (loginPanel != null) loginPanel.setVisibility(View.INVISIBLE);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer rez) {

        backupButton.setEnabled(true);

        if (exception != null) {

            // Matches the fully qualified class name, so only these exact classes get the specific
            // texts. Subclasses and all other exceptions fall to the default, which shows the
            // exception's own message.
            switch (exception.getClass().getName()) {
                case "java.io.FileNotFoundException": {

                    infoLabel.setText(String.format("Direktorij za sinhronizaciju nije pronađen na FTP serveru. SN: %s", Globals.getLicenseInfo(_activity).SerialNumber()));
                    infoLabel.setVisibility(View.VISIBLE);
                    break;
                }

                case "java.net.UnknownHostException": {

                    infoLabel.setText(String.format("FTP Server %s nije pronađen. Kontaktirajte Vašeg distributera!", server));
                    infoLabel.setVisibility(View.VISIBLE);
                    break;
                }

                case "javax.security.auth.login.LoginException": {

                    infoLabel.setText("Ne mogu se spojiti na FTP server. Pogrešno ste upisali korisničko ime i/ili lozinku. Upišite korisničko ime i lozinku i pokušajte ponovo.");
                    infoLabel.setVisibility(View.VISIBLE);
                    // Shows the login panel that onPreExecute hid, so the credentials can be
                    // entered again.
                    loginPanel.setVisibility(View.VISIBLE);
                    break;
                }

                default: {

                    infoLabel.setText(exception.getMessage());
                    infoLabel.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        else {

            infoLabel.setText("Vraćanje podataka je završilo. Podaci su uspješno vraćeni.");
        }
            super.onPostExecute(rez);
    }

}
