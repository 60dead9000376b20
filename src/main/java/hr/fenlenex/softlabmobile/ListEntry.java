/*
 * Declares an empty class with no fields or methods.
 */
package hr.fenlenex.softlabmobile;

public class ListEntry {
}
