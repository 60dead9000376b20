package hr.fenlenex.softlabmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: a fresh app per test, background work waited for, screens followed and read. */
public final class Screens {

    private Screens() {
    }

    /** Drops the process-wide singletons that a previous test left behind. */
    public static void reset() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        for (String f : new String[] { "_linfo", "_printManager", "_fiskalizacijaCore" }) {
            ReflectionHelpers.setStaticField(Globals.class, f, null);
        }
        ReflectionHelpers.setStaticField(Globals.class, "_novcaniceNacinPlacanja", "");
        ReflectionHelpers.setStaticField(PrinterManager.class, "printer", null);
        ReflectionHelpers.setStaticField(Helpers.class, "ih", null);
        Globals.setLoggedUser("");
        Globals.setLoggedUserOIB("");
    }

    /** Runs the main looper until the activity has started another screen; returns its intent. */
    public static Intent next(Activity activity) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null) {
                return i;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no screen started by " + activity.getClass().getSimpleName());
    }

    /** Opens the screen that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Follows the activity to the next screen it starts. */
    public static Activity follow(Activity activity) {
        return open(next(activity));
    }

    /** The screen's name and the texts it shows. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
