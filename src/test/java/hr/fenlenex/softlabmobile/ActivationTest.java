package hr.fenlenex.softlabmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import activator.Activator;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private Activator activator;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        activator = new Activator(0).start();
    }

    @After
    public void tearDown() {
        activator.stop();
    }

    /**
     * Setting the text fires the view's text watchers just as typing would;
     * emptySerialKeepsAktivirajDisabled relies on that for the button's enabled state.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void typedActivationShowsTheRefusal() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before findViewById.
        Activity akt = Robolectric.buildActivity(AktivacijaActivity.class).setup().get();
        type(akt, R.id.txtFirma, "Caffe Mala d.o.o.");
        type(akt, R.id.txtIme, "Ana Horvat");
        type(akt, R.id.txtSN, "SN-4711");
        type(akt, R.id.txtCasURL, activator.url());
        type(akt, R.id.txtFtp, "localhost");
        akt.findViewById(R.id.btnAktiviraj).performClick();

        // The click starts the progress screen; follow opens it, and waitFor blocks until its text
        // contains the refusal word.
        Activity progress = Screens.follow(akt);
        TestShop.waitFor(progress, "odbijena");
        assertEquals("[ActivateApplication SN-4711]", activator.answered.toString());
        assertEquals("Serijski broj SN-4711 (Caffe Mala d.o.o.) nije moguće aktivirati: aktivacija je odbijena.",
                text(progress, R.id.lblProgress));
        // After a refusal the activate button is offered again and login stays hidden, and no
        // license.xml is written to the app's files dir.
        assertEquals(View.VISIBLE, progress.findViewById(R.id.layoutButtons).getVisibility());
        assertTrue(progress.findViewById(R.id.btnAktiviraj).isEnabled());
        assertEquals(View.INVISIBLE, progress.findViewById(R.id.btnLogin).getVisibility());
        assertFalse(new File(progress.getFilesDir(), "license.xml").exists());
    }

    @Test
    public void emptySerialKeepsAktivirajDisabled() {
        Activity akt = Robolectric.buildActivity(AktivacijaActivity.class).setup().get();
        View aktiviraj = akt.findViewById(R.id.btnAktiviraj);
        type(akt, R.id.txtCasURL, activator.url());
        // With the URL filled but the serial empty the button is disabled; it follows the serial
        // field both ways, so clearing the serial disables it again.
        assertFalse(aktiviraj.isEnabled());
        type(akt, R.id.txtSN, "SN-4711");
        assertTrue(aktiviraj.isEnabled());
        type(akt, R.id.txtSN, "");
        assertFalse(aktiviraj.isEnabled());
    }

    /** Two cameras and a barcode scanner app; returns the QR screen after feeding it the scanned text (null: scan cancelled). */
    private static Activity scan(Intent toQr, String contents) {
        // Registering the scanner component with a default-category filter for the SCAN action
        // lets the shadow package manager resolve the scan intent the QR screen sends.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter f = new IntentFilter("com.google.zxing.client.android.SCAN");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, f);
        Activity qr = Screens.open(toQr);
        // The QR screen starts the scan for a result as soon as it opens, and the intent is pinned
        // to the scanner's package.
        Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(scanner.getPackageName(), scan.getPackage());
        // A null text is delivered as RESULT_CANCELED, anything else as RESULT_OK with the text in
        // SCAN_RESULT.
        shadowOf(qr).receiveResult(scan, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        return qr;
    }

    private static Activity aktivacijaWithCameras() {
        // Both camera infos are added before the activity is built; the tests then expect the QR
        // button to start a screen for a result.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        Activity akt = Robolectric.buildActivity(AktivacijaActivity.class).setup().get();
        akt.findViewById(R.id.btnQR).performClick();
        return akt;
    }

    @Test
    public void qrCodeFillsActivationFields() {
        Activity akt = aktivacijaWithCameras();
        Intent toQr = shadowOf(akt).getNextStartedActivityForResult().intent;
        // The six CRLF-separated lines are firm, first name, last name, serial, FTP host:port and
        // the activation URL; the two name lines come back joined by a space as "Ana Horvat".
        Activity qr = scan(toQr, "Caffe Mala d.o.o.\r\nAna\r\nHorvat\r\nSN-4711\r\nlocalhost:2121\r\n" + activator.url());
        assertTrue(qr.isFinishing());
        // The QR screen's result is handed back by hand, since Robolectric does not pass results
        // between activities itself.
        shadowOf(akt).receiveResult(toQr, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());

        assertEquals("Caffe Mala d.o.o.", text(akt, R.id.txtFirma));
        assertEquals("Ana Horvat", text(akt, R.id.txtIme));
        assertEquals("SN-4711", text(akt, R.id.txtSN));
        assertEquals(activator.url(), text(akt, R.id.txtCasURL));
        akt.findViewById(R.id.btnAktiviraj).performClick();
        // "localhost:2121" is split into FtpUrl "localhost" and FTPPort 2121 in the QRCodeData
        // that the activate button passes on.
        QRCodeData sent = (QRCodeData) Screens.next(akt).getSerializableExtra("QR_CODE");
        assertEquals("localhost", sent.FtpUrl);
        assertEquals(2121, (int) sent.FTPPort);
    }

    @Test
    public void qrCodeWithFewerLinesOrCancelledIsRejected() {
        Activity akt = aktivacijaWithCameras();
        Intent toQr = shadowOf(akt).getNextStartedActivityForResult().intent;
        // Five lines, without the URL, bring the invalid-code toast and the QR screen stays open
        // for another scan; a cancelled scan shows the cannot-read toast instead.
        Activity qr = scan(toQr, "Caffe Mala d.o.o.\r\nAna\r\nHorvat\r\nSN-4711\r\nlocalhost:2121");
        assertEquals("Neispravan QR Code!", ShadowToast.getTextOfLatestToast());
        assertFalse(qr.isFinishing());
        scan(toQr, null);
        assertEquals("Ne mogu pro\u010ditati QR Code!", ShadowToast.getTextOfLatestToast());
    }
}
