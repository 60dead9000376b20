package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;

/** Test helper: orders and invoices made through the app's own screens (groups, articles, order, Račun). */
public final class Invoicing {

    private Invoicing() {
    }

    /** The button of the grid whose text ends with the name. */
    public static Button button(Activity a, String name) {
        ViewGroup grid = a.findViewById(R.id.layoutButtons);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((Button) grid.getChildAt(i)).getText().toString().endsWith(name)) {
                return (Button) grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + Screens.describe(a));
    }

    /** From the groups screen into the group, tapping the articles in turn; returns the articles screen. */
    public static Activity tap(String group, String... articles) {
        Activity groups = Robolectric.buildActivity(OdabirGrupeActivity.class).setup().get();
        button(groups, group).performClick();
        Activity arts = Screens.follow(groups);
        for (String name : articles) {
            button(arts, name).performClick();
        }
        return arts;
    }

    /** Taps Račun on the order screen; returns what the invoice screen ends with (or the refusal). */
    public static Intent invoice(Activity order) {
        order.findViewById(R.id.btnPrint).performClick();
        Intent i = Screens.next(order);
        return PrintRacunActivity.class.getName().equals(i.getComponent().getClassName()) ? Screens.next(Screens.open(i)) : i;
    }

    /** Taps Račun on a fresh order screen. */
    public static Intent invoice() {
        return invoice(Robolectric.buildActivity(NarudzbaActivity.class).setup().get());
    }
}
