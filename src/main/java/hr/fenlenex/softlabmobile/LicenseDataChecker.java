/*
 * Gets LicenseData through Helpers.getLicenseData on a background thread and keeps its day count,
 * raised to 0 if negative. The count is then passed to the registered listener on the UI thread.
 * If no data comes back, the default of 100 is passed.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.os.AsyncTask;

public class LicenseDataChecker extends AsyncTask<Void, Void, Void> {
    private Activity _activity = null;
    private int _dana = 100;
    private DanaDoIstekaRetrieved _danaDoIstekaRetrieved = null;

    LicenseDataChecker(Activity activity)
    {
        this._activity = activity;
    }

    public int getDanaDoIsteka() { return this._dana; }

    @Override
    protected Void doInBackground(Void... voids) {

        LicenseData ld = null;

        ld = Helpers.getLicenseData(this._activity);

        if (ld != null)
        {
            this._dana = ld.DanaDoDeaktivacije();

            if (_dana < 0)
            {
                this._dana = 0;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Called without a null check, so a listener must be registered before the task finishes.
        this._danaDoIstekaRetrieved.dataRetreived(this._dana);
    }

    public void addDanaDoIstekaRetreivedListener(DanaDoIstekaRetrieved d)
    {
        this._danaDoIstekaRetrieved = d;
    }

    public void removeDanaDoIstekaRetreivedListener()
    {
        this._danaDoIstekaRetrieved = null;
    }
}
