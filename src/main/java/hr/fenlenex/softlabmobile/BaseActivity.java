/*
 * Base screen whose header shows the current date, time and logged-in user, refreshed once a
 * second. A Timer fires on its own thread and posts Timer_Elapsed to the UI thread, because views
 * may only be changed there. onDestroy cancels the timer. Helpers let subclasses hide the clock,
 * show and set a page counter, and put the app version in the user label.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity {
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity);

        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Timer_Elapsed();
                    }
                });
            }
        };
        // First tick immediately (delay 0), then every 1000 ms.
        timer.schedule(doAsynchronousTask, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        // Without cancel, the timer thread would keep posting updates after the activity is
        // destroyed.
        timer.cancel();
        super.onDestroy();
    }

    private void Timer_Elapsed() {
        Date casSada = new Date();
        String time = new SimpleDateFormat("HH:mm:ss").format(casSada);
        String date = new SimpleDateFormat("dd.MM.yyyy").format(casSada);

        TextView tvDate =   findViewById(R.id.txtDate);
        TextView tvTime =   findViewById(R.id.txtTime);

        tvDate.setText(date);
        tvTime.setText(time);

        // Rewrites txtPrijavljen on every tick, so text put there by setFooterAppVersion lasts at
        // most about one second.
        setPrijavljen();
    }

    public void hideTimeLabels()
    {
        TextView tvDate =   findViewById(R.id.txtDate);
        TextView tvTime =   findViewById(R.id.txtTime);

        tvDate.setVisibility(View.INVISIBLE);
        tvTime.setVisibility(View.INVISIBLE);
    }

    public void setPrijavljen() {
        String sText = Globals.getLoggedUser();
        TextView tvPrijavljen = findViewById(R.id.txtPrijavljen);
        sText = "Prijavljen: " + sText;
        tvPrijavljen.setText(sText);
    }

    public void setPagerVisibility(int value)
    {
        TextView tvPager =   findViewById(R.id.pagerLabel);
        tvPager.setVisibility(value);
    }

    public void setPager(int numItems, int selectedIndex)
    {
        TextView tvPager =   findViewById(R.id.pagerLabel);
        // Shows "selected/total"; for example, setPager(10, 3) gives "3/10". The values are not
        // checked.
        String s = String.format("%d/%d", selectedIndex,numItems);
        tvPager.setText(s);
    }

    public void setFooterAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView tvAppVersion = findViewById(R.id.txtPrijavljen);
            // If the package lookup throws, the exception is ignored and the label keeps its
            // previous text.
            tvAppVersion.setText("");
            tvAppVersion.setText("v" + version);
        }
        catch (Exception ex)
        {
        }
    }

}
