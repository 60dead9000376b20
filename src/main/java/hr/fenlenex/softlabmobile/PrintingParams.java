/*
 * Serializable holder for an Activity reference, set in the constructor and read back through
 * getActivity.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;

import java.io.Serializable;

public class PrintingParams implements Serializable {
    Activity _activity = null;

    PrintingParams(Activity activity){
        this._activity = activity;
    }

    public Activity getActivity(){
        return this._activity;
    }
}
