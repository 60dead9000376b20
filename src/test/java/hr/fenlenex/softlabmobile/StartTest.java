/*
 * Robolectric tests of where the splash screen sends a user, each starting from Screens.reset() so
 * that no database or global state from an earlier test carries over. With no licence file the
 * splash goes to activation, and when there is also no network it first asks for a data
 * connection. With a licence and CAS_URL pointing at a local Activator, the refusal text appears
 * on ConfirmActivity, and OK leads on to activation.
 */
package hr.fenlenex.softlabmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activator.Activator;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void freshInstallLandsOnActivation() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = Screens.next(splash);
        assertEquals(AktivacijaActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noNetworkAndNoLicenceAsksForDataConnection() {
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi off and no active network is what the splash must read as a missing data
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity confirm = Screens.follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        assertEquals(ConfirmActivity.class, confirm.getClass());
        assertTrue(Screens.describe(confirm).contains("Podatkovna veza na Vašem uređaju je isključena"));
    }

    @Test
    public void refusedLicenceShowsServerMessageThenActivation() throws Exception {
        // Port 0 takes a free port, read back through url(); the finally block stops the server
        // even when an assertion fails.
        Activator activator = new Activator(0).start();
        try {
            TestShop.licensed();
            Helpers.saveInternalSetting(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                    .getWritableDatabase(), "CAS_URL", activator.url());

            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            Intent toConfirm = Screens.next(splash);
            Activity confirm = Screens.open(toConfirm);
            assertEquals("Licenca za serijski broj SN-4711 nije valjana. Aplikaciju je potrebno ponovo aktivirati.",
                    ((TextView) confirm.findViewById(R.id.txtMessage)).getText().toString());
            assertEquals("[GetLicenceInfoXmlString SN-4711]", activator.answered.toString());

            confirm.findViewById(R.id.btnOK).performClick();
            // Robolectric does not pass the confirm screen's result back by itself, so it is
            // delivered to the splash by hand with the intent that started it.
            shadowOf(splash).receiveResult(toConfirm, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
            assertEquals(AktivacijaActivity.class.getName(), Screens.next(splash).getComponent().getClassName());
        } finally {
            activator.stop();
        }
    }
}
