/*
 * Listener for the result code that a message box reports back.
 */
package hr.fenlenex.softlabmobile;

import java.util.EventListener;

public interface MessageBoxResultReceived extends EventListener {
    public void MessageBoxResult(Integer result);
}
