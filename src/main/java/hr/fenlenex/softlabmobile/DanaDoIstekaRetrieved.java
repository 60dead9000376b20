/*
 * Listener interface that delivers one integer day count through dataRetreived.
 */
package hr.fenlenex.softlabmobile;

import java.util.EventListener;

interface DanaDoIstekaRetrieved extends EventListener {
    public void dataRetreived(int days);
}
