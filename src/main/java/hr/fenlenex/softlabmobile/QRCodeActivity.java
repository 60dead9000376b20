/*
 * Scans a QR code and returns its activation data to the caller. onCreate starts the ZXing scanner
 * limited to QR codes, and onActivityResult splits the scanned text into lines, fills a QRCodeData
 * and returns it with RESULT_OK before finishing. An unreadable or too short code only shows a
 * toast.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Arrays;
import java.util.List;

public class QRCodeActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        List<String> listForScan = Arrays.asList("QR_CODE");
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan( listForScan);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result means the answer was not the scanner's; null contents means no code was
        // read, as when the scan is cancelled.
        if (scanResult != null && scanResult.getContents() != null) {
            String contents = scanResult.getContents();
            // Lines are split on CR LF; a code using bare LF stays one line and is rejected below.
            String[] lines = contents.split("\r\n");
            // The code must hold six lines: firm, two user parts, serial number, FTP address, activator URL
            if(lines.length < 6){
                Context context = getApplicationContext();
                Toast toast = Toast.makeText(context, "Neispravan QR Code!", Toast.LENGTH_SHORT);
                toast.show();
            }
            else{
                // Lines after the sixth are ignored.
                QRCodeData data = new QRCodeData();
                data.SerialNumber = lines[3];
                data.Korisnik = lines[1] + " " +lines[2];
                data.NazivFirme = lines[0];
                // The fifth line is a host with an optional port: host:2121 gives FtpUrl host and
                // port 2121, and without a colon the port keeps the default 21; a non-numeric port
                // makes parseInt throw NumberFormatException, not caught here.
                String[] strAddr = lines[4].split(":");
                data.FtpUrl = strAddr[0];
                if(strAddr.length > 1){
                    data.FTPPort = Integer.parseInt(strAddr[1]);
                }
                data.ActivatorUrl = lines[5];
                Intent for_result = new Intent(QRCodeActivity.this, AktivacijaActivity.class);
                // Only the extra reaches the caller; setResult hands this intent back to the
                // starting activity, so its target class plays no part.
                for_result.putExtra("QR_CODE", data);
                setResult(Activity.RESULT_OK, for_result);
                finish();
            }
        }
        else{
            Context context = getApplicationContext();
            Toast toast = Toast.makeText(context, "Ne mogu pro\u010ditati QR Code!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
