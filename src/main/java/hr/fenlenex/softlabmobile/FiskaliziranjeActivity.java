/*
 * Shows the activity_fiskaliziranje layout on top of BaseActivity's setup and adds no behaviour of
 * its own.
 */
package hr.fenlenex.softlabmobile;

import android.os.Bundle;

public class FiskaliziranjeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiskaliziranje);
    }

}
