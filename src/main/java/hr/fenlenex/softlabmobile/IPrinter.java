/*
 * Printer contract: takes text and reports success as a Boolean.
 */
package hr.fenlenex.softlabmobile;

public interface IPrinter {
	public Boolean print(String text);
}
