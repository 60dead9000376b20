/*
 * Robolectric test that the About screen shows the licence data that TestShop.licensed() sets up.
 */
package hr.fenlenex.softlabmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts after Screens.reset().
        Screens.reset();
    }

    @Test
    public void aboutShowsTheLicence() throws Exception {
        TestShop.licensed();
        // setup() drives the activity through create, start and resume, so the views are filled
        // before they are read.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("FIRMA d.o.o.", ((TextView) about.findViewById(R.id.txtFirma)).getText().toString());
        assertEquals("SN: SN-4711", ((TextView) about.findViewById(R.id.txtSn)).getText().toString());
        assertEquals("PK: PK-0815", ((TextView) about.findViewById(R.id.txtPK)).getText().toString());
        assertEquals("Datum aktivacije:01.01.2026", ((TextView) about.findViewById(R.id.txtDatum)).getText().toString());
    }
}
