/*
 * Downloads every file in the license serial number's DOWNLOAD folder on an FTP server into the
 * app's private files directory, as an abstract AsyncTask base. doInBackground logs in, checks
 * that the remote folder exists and lists it. It fetches each entry through a .download side file
 * that is renamed into place and publishes progress after each entry. Errors are stored in
 * exception and reported by onPostExecute, which sets _hasErrors and, on success, saves the
 * server, port and credentials through FTPSettings. The auth layout, info text, progress bar and
 * bottom layout must be set before execute(), because the callbacks use them without null checks.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.login.LoginException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

abstract class FTPDownloader extends android.os.AsyncTask<Integer, Integer, Integer> {

    /**
     * Package-visible and also exposed through getException. After the task ends, null means the
     * run recorded no failure.
     */
    Exception exception = null;
    protected ProgressBar _progressBar = null;
    protected TextView _infoText = null;
    protected RelativeLayout bottomLayout = null;
    protected Activity _callingActivity = null;
    protected RelativeLayout _layoutAuth = null;
    /**
     * Assigned only in onPostExecute, so it keeps its initial false until the task finishes.
     */
    protected Boolean _hasErrors = false;
    protected Boolean _syncSucceeded = false;

    private String server = "ftp.vendor.example";
    private int port = 21;
    private String user = "<FTP_USER>";
    private String pass = "<FTP_PASSWORD>";
    private String remoteDir = "";
    private Boolean _syncCompanyData = false;

    FTPDownloader(Activity activity) {

        _callingActivity = activity;
        // The remote folder is fixed here from the serial number, so the activity and its license
        // info must be available at construction.
        remoteDir = Globals.getLicenseInfo(_callingActivity).SerialNumber() + "/DOWNLOAD/";
    }

    public void setFTPServer(String _server) { server = _server; }

    public String getFTPServer() { return server ; }

    public void setFTPPort(Integer _port) { port = _port; }

    public Integer getFTPPort() { return port; }

    public void setAuthLayout (RelativeLayout layout) {
        _layoutAuth = layout;
    }

    public void setUserName (String _username) { user = _username; }

    public String getUserName() { return user; }

    public void setPasssword (String _password)
    {
        pass = _password;
    }

    public String getPassword() {

        return pass;
    }

    public void setProgresBar(ProgressBar pBar) {

        _progressBar = pBar;
    }

    public void setInfoText(TextView infoTextBox) {

        _infoText = infoTextBox;
    }

    public void setBottomLayout(RelativeLayout bl) {

        bottomLayout = bl;
    }

    public void setSyncCompanyData(Boolean synComp) {

        _syncCompanyData = synComp;
    }

    public Boolean getSyncSucceeded () {

        return _syncSucceeded;
    }

    public Boolean getHasErrors() {

        return _hasErrors;
    }

    public Exception getException() {

        return exception;
    }

    public Boolean getSyncCompanyData() {

        return _syncCompanyData;
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        FTPClient ftp = new FTPClient();
        OutputStream fileOutput = null;

        try
        {
            // spojašavajmo se na FTP Server

            ftp.connect(server, port);
            Boolean login = ftp.login(user, pass);

            if (!login) {
                exception = new LoginException();
                return  0;
            }

            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);

            // dakle provjeriti ima li datoteka za sinkronizaciju na ftp serveru

            String curRemoteDir = ftp.printWorkingDirectory();
            // Changing into remoteDir serves as an existence test. On success the previous
            // directory is restored, so the later paths, which already include remoteDir, resolve
            // from the original location.
            Boolean result = ftp.changeWorkingDirectory(remoteDir);

            if (!result) {

                exception = new FileNotFoundException();
                return  0;
            }

            ftp.changeWorkingDirectory(curRemoteDir);

            FTPFile[] downloadRemoteFiles = ftp.listFiles(remoteDir);

            // An empty listing becomes NoSyncDataException, which onPostExecute turns into a
            // request to enter data through the web administration.
            if (downloadRemoteFiles.length == 0){

                exception = new NoSyncDataException();
                return  0;
            }

            int i = 0;
            for (FTPFile downloadRemoteFile : downloadRemoteFiles) {

                String currentFileName = downloadRemoteFile.getName();
                String currentFileNameServer = remoteDir + currentFileName;

                File filesDir = _callingActivity.getFilesDir();
                File destFile = new File(filesDir + File.separator + currentFileName);

                // An entry whose name resolves outside filesDir, such as one containing ../, is
                // not downloaded, but it still counts toward progress.
                if (isInsideDirectory(filesDir, destFile)) {

                    // dohvati FTP datoteku

                    String filestamp = ftp.getModificationTime(currentFileNameServer);
                    Date remoteFileDate = getRemoteModificationTime(filestamp);

                    // If the timestamp is missing or cannot be parsed, the current time is used
                    // instead.
                    if (remoteFileDate == null) remoteFileDate = Calendar.getInstance().getTime();

                    File downloadFile = new File(destFile.getPath() + ".download");
                    fileOutput = new BufferedOutputStream(new FileOutputStream(downloadFile));
                    boolean retrieved = ftp.retrieveFile(currentFileNameServer, fileOutput);
                    fileOutput.flush();
                    fileOutput.close();
                    // A failed transfer or rename deletes the side file and ends the task. Files
                    // fetched earlier stay in place, and later entries are not attempted.
                    if (!retrieved || !downloadFile.renameTo(destFile)) {
                        downloadFile.delete();
                        exception = new Exception(String.format("Datoteka %s nije preuzeta sa FTP servera.", currentFileName));
                        return  0;
                    }
                }

                // Progress is the percentage of entries handled. With 3 entries the values are
                // 33.3, 66.7 and 100, which intValue truncates to 33, 66 and 100.
                publishProgress(Double.valueOf(((double) i + 1) / downloadRemoteFiles.length * 100).intValue());
                i++;
            }
        }
        catch (IOException ex) {

            exception = ex;
        }
        finally
        {
            try {
                if (fileOutput != null) fileOutput.close();
                if (ftp.isConnected()) {
                    ftp.logout();
                    ftp.disconnect();
                }
            } catch (Exception ex) {

                // Catches any Exception. A failure while closing or logging out replaces whatever
                // was recorded earlier, so onPostExecute reports the cleanup error.
                exception = ex;
            }
        }
        return  0;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        super.onProgressUpdate(progress);
        _progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer rez) {

        super.onPostExecute(rez);

        if (exception != null) {

            _hasErrors = true;

            // Exact class-name matching: only these four classes get the specific texts, and every
            // other exception shows getMessage().
            switch (exception.getClass().getName()) {
                case "java.io.FileNotFoundException":

                    _infoText.setText(String.format("Direktorij za sinhronizaciju nije pronađen na FTP serveru. SN: %s", Globals.getLicenseInfo(_callingActivity).SerialNumber()));
                    _infoText.setVisibility(View.VISIBLE);
                    break;
                case "java.net.UnknownHostException":
                    _infoText.setText(String.format("FTP Server %s nije pronađen. Kontaktirajte Vašeg distributera!", server));
                    _infoText.setVisibility(View.VISIBLE);
                    break;
                case "javax.security.auth.login.LoginException":
                    _infoText.setText("Ne mogu se spojiti na FTP server. Pogrešno ste upisali korisničko ime i/ili lozinku!");
                    _infoText.setVisibility(View.VISIBLE);
                    _layoutAuth.setVisibility(View.VISIBLE);
                    break;
                case "hr.fenlenex.softlabmobile.NoSyncDataException":
                    _infoText.setText("Nema podataka potrebnih za sinkronizaciju. Molim upišite podatke potrebne za rad aplikacije koristeći web aplikaciju za administraciju!");
                    _infoText.setVisibility(View.VISIBLE);
                    break;
                default:
                    _infoText.setText(exception.getMessage());
                    _infoText.setVisibility(View.VISIBLE);
                    break;
            }
            // bottomLayout is made visible only on this failure path.
            bottomLayout.setVisibility(View.VISIBLE);
        }
        else {
            // save  ftp settings

            FTPSettings ftpSettings = new FTPSettings(_callingActivity);
            // Reached only when no exception was recorded, so the settings are persisted only
            // after every entry was handled without error.
            ftpSettings.saveFTPSettings(server, port, user, pass);
            _hasErrors = false;
        }
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // Hides the credential panel during the transfer; onPostExecute shows it again only after
        // a LoginException.
        _layoutAuth.setVisibility(View.INVISIBLE);
        _infoText.setText("Započinjem preuzimanje datoteka za sinhronizaciju sa FTP Servera. Molim pričekajte trenutak ...");
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve .. and symbolic links first. The separator is appended so that a
        // sibling whose name starts the same, such as files2 beside files, is not taken as inside.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    // Creates Remote file datetime

    public Date getRemoteModificationTime(String timestamp) {

        try {
            // Parses the text after the first space, or the whole string when there is no space
            // because indexOf returns -1. The text is read as fourteen digits from year through
            // second, and the default time zone's offset at that instant is then added. Any
            // failure, including a null timestamp, returns null.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY);
            Date localTime = dateFormat.parse(timestamp.substring(timestamp.indexOf(" ") + 1));
            return new Date(localTime.getTime() + (TimeZone.getDefault().getOffset(localTime.getTime())));
        } catch (Exception ex) {

        }
        return null;
    }
}
