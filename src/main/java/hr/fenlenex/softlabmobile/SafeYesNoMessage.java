/*
 * Shows a Yes/No alert dialog on the UI thread and reports the pressed button to a single
 * registered listener, as the numeric code of YES or NO. The dialog can only be closed with its
 * buttons, and getUserResponded lets callers poll whether either button was pressed.
 */
package hr.fenlenex.softlabmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

public class SafeYesNoMessage{

    /**
     * The listener receives these numeric codes, YES=1, NO=2 and OK=3; show only ever sends YES or
     * NO.
     */
    public enum ButtonID {
        YES(1),
        NO(2),
        OK(3);

        private int type;

        ButtonID(int val){
            type = val;
        }

        public int getNumericType(){
            return type;
        }
    }

    /**
     * Only one listener is kept at a time, so adding another replaces the previous one.
     */
    private MessageBoxResultReceived resultReceivedListener;
    /**
     * Either button sets this to true and nothing resets it, so after the first answer it stays
     * true for later show calls on the same instance.
     */
    private Boolean userResponded = false;

    public void addMessageBoxResultReceivedListener(MessageBoxResultReceived listener) {
        resultReceivedListener = listener;
    }

    public void removeMessageBoxResultReceivedListener(){
        resultReceivedListener = null;
    }

    public void show(final Activity activity, final String caption, final String message) {
        // show returns at once, before the user answers, so results arrive only through the
        // listener or by polling getUserResponded.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black_NoTitleBar)).create();
                    alertDialog.setTitle(caption);
                    alertDialog.setMessage(message);
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Da", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            userResponded = true;

                            // The listener is read at click time, so removing it before the click
                            // means the answer is not reported.
                            if (resultReceivedListener != null)
                                resultReceivedListener.MessageBoxResult(ButtonID.YES.getNumericType());
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ne", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            userResponded = true;

                            if (resultReceivedListener != null)
                                resultReceivedListener.MessageBoxResult(ButtonID.NO.getNumericType());
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                catch(Exception ex){
                }
            }
        });
    }

    public Boolean getUserResponded(){
        return userResponded;
    }
}
