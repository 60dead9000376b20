/*
 * Checked exception type that carries no data or message of its own.
 */
package hr.fenlenex.softlabmobile;

public class NoSyncDataException extends Exception {}
