/*
 * Uploads the app's local SQLite database file to an FTP server as a backup in the background,
 * reporting progress and outcome in views the caller supplies. The caller sets the activity, the
 * progress bar and the optional button, label and login panel before execute. onPreExecute
 * disables the button and hides the login panel; doInBackground connects, logs in, changes into a
 * per-license backup folder, renames any previous backup and uploads; onPostExecute turns the
 * exception stored in the shared field into a message. The displayed outcome depends on that
 * field, not on the returned 1 or 0.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.security.auth.login.LoginException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;

public class DabaseBackupAsync extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Set by doInBackground on each failure path and read by onPostExecute on the UI thread;
		 * it stays null after a successful upload.
		 */
		private Exception exception = null;
		private Activity _activity = null;
		private ProgressBar _pgb = null;
		private RelativeLayout loginPanel = null;
		private TextView infoLabel = null;
		private Button backupButton = null;
		String server = "ftp.backup-host.example";
		int port = 21;
		String user = "";
		String pass = "";
		/**
		 * Remote file name; when empty, doInBackground replaces it with the local database name.
		 */
		String backupFileName = "";
		
		DabaseBackupAsync(String server, int port, String user, String pwd, String backupFileName){
				this.server = server;
				this.port = port;
				this.user = user;
				this.pass = pwd;
				this.backupFileName = backupFileName;
			}
		
		public void setProgressBar(ProgressBar pGb){
				this._pgb = pGb;
			}
		
		public ProgressBar getProgressBar(){
			   return this._pgb;
			}
		
		public void setActivity(Activity act){
			   this._activity = act;
			}
		
		public Activity getActivity(){
			   return this._activity;
			}
		
		public void setBackupButton(Button button){
			   this.backupButton = button;
			}
		public void setInfoLabel(TextView infoLabel){
			   this.infoLabel = infoLabel;
			}
		public void setLoginPanel(RelativeLayout panel){
			this.loginPanel = panel;
		}
		
		public void setUsername(String value){
			   this.user = value;
			}
		
		public void setPassword(String value){
			   this.pass = value;
			}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			
			// Runs off the UI thread and reaches the progress bar only through publishProgress.
			FTPClient ftpClient = new FTPClient();
	        InputStream inputStream = null;    
	        try {
	        	// The remote working directory is the license serial number followed by /BACKUP/,
	        	// relative to the directory the FTP login starts in.
	        	String wdir = Globals.getLicenseInfo(_activity).SerialNumber() + "/BACKUP/";
	            ftpClient.connect(server, port);
	            boolean login = ftpClient.login(user, pass);
	                if (login) {
	                        
	                        // Passive mode and binary type are set before any transfer so the
	                        // database bytes are sent without ASCII line-ending conversion.
	                        ftpClient.enterLocalPassiveMode();
	                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	                        boolean changeDir = ftpClient.changeWorkingDirectory(wdir);
	                        if (!changeDir) {
	                        	String msg = String.format("Mapa za pohranu podataka ne postoji na Nimbus CLOUD serveru: %s", wdir);
	                        	exception = new Exception(msg);
	                        	return 0;
	                        } 
	                        else {
	                            String dbName = Helpers.getDatabaseName();
	                            if ("".equals(backupFileName)) backupFileName = dbName;

	                            // rename existing backup file
		                        FTPFile[] matched = ftpClient.listFiles(backupFileName);	                            
	                            // An existing remote file with the backup name is renamed to
	                            // backup_ plus the server's modification-time string plus .db3, so
	                            // the new upload does not overwrite the previous backup.
	                            if (matched.length > 0) {
		                            String tstamp = ftpClient.getModificationTime(backupFileName);
	                            	String newName = "backup_" + tstamp + ".db3";
	                            	ftpClient.rename(matched[0].getName(), newName);
	                            }
	                            
	                            final File localFile = _activity.getDatabasePath(dbName);
	                            inputStream = new FileInputStream(localFile);

	                            // Write stream to file online server (ftp)
	                            ftpClient.setCopyStreamListener( new CopyStreamAdapter() {
							              @Override
							              public void bytesTransferred(long totalBytesTransferred,
							                                           int bytesTransferred, long streamSize)
							              {
							            	  // Percentage of the local file sent so far; for
							            	  // example, 512000 of 2048000 bytes gives 25.
							            	  int progress = (int)(totalBytesTransferred * 100 / localFile.length());
							                  DabaseBackupAsync.this.publishProgress(progress);
							                  
							              }
	                            });

	                            boolean stored = ftpClient.storeFile(backupFileName, inputStream);
	                            inputStream.close();
	                            if (!stored) {
	                            	exception = new Exception("Pohrana podataka nije uspjela. Podaci nisu spremljeni na Nimbus CLOUD server.");
	                            	return 0;
	                            }
	                        }
	                } else {
	                	// A rejected login is stored as LoginException so onPostExecute can show
	                	// the credentials message and show the login panel again.
	                	exception = new LoginException();
	                	return 0;
	                }    

		    } 
	        catch (IOException ex) {
		        // UnknownHostException and FileNotFoundException are IOException subclasses and
		        // arrive here, which is why onPostExecute tells them apart by class name.
		        exception = ex;
		        return 0;
		    }
		    finally {
		        // Errors during cleanup are only printed; they do not change the result returned
		        // below.
		        try {
	                if (inputStream != null) inputStream.close();
	                if (ftpClient.isConnected()) {
	                    ftpClient.logout();
	                    ftpClient.disconnect();
	                 }
		        } 
		        catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
	        
	        
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// Values above 100 are ignored so the bar is never set past full.
			if(progress[0] <= 100)
				_pgb.setProgress(progress[0]);
		}


		@Override
		protected void onPreExecute() {
	        // Each view is optional here and is checked for null before use.
	        if(backupButton != null)
	        	backupButton.setEnabled(false);
	        if(infoLabel != null){
	            infoLabel.setVisibility(View.VISIBLE);
	            infoLabel.setText("Pohrana podataka je započela. Pričekajte trenutak ...");
	        }
	        if(loginPanel!=null)
	        	loginPanel.setVisibility(View.INVISIBLE);

		}


		@Override
		protected void onPostExecute(Integer result) {
	        if(backupButton != null)
	        	backupButton.setEnabled(true);

	        if(exception != null){
		         // Matching is on the exact class name, so subclasses of these exceptions fall to
		         // the default branch, which shows the raw message.
		         switch (exception.getClass().getName()) {
		         	case "java.net.UnknownHostException":
		        	   infoLabel.setText(String.format("FTP Server %s nije pronađen. Kontaktirajte Vašeg distributera!", this.server));
		        	   infoLabel.setVisibility(View.VISIBLE);
		        	   break;
		        	case "javax.security.auth.login.LoginException":
		        	    infoLabel.setText("Ne mogu se spojiti na FTP server. Pogrešno ste upisali korisničko ime i/ili lozinku. Upišite korisničko ime i lozinku i pokušajte ponovo.");
		        	    infoLabel.setVisibility(View.VISIBLE);
		        	    loginPanel.setVisibility(View.VISIBLE);
		         		break;
		        	case "java.io.FileNotFoundException":
		        		infoLabel.setText(String.format("Direktorij za sinhronizaciju nije pronađen na FTP serveru. SN: %s", Globals.getLicenseInfo(_activity).SerialNumber()));
		        		infoLabel.setVisibility(View.VISIBLE);
		        		break;
		        	default:
		        	   infoLabel.setText(exception.getMessage());	
		        	   infoLabel.setVisibility(View.VISIBLE);
			    }
	        	super.onPostExecute(result);
	        	return;
	         }
	        
	        infoLabel.setText("Pohrana podataka je završila. Podaci su uspješno spremljeni na Nimbus CLOUD server.");	        
			super.onPostExecute(result);
		}
	
	}
