/*
 * Checked exception that only passes its message to Exception; its constructor is package-private.
 */
package hr.fenlenex.softlabmobile;

public class FTPException extends Exception {

    FTPException(String message)
{
    super(message);
}

}
