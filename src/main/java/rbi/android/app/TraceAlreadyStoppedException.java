/*
 * Empty checked exception thrown when TraceWrapper is stopped a second time.
 */
package rbi.android.app;

public class TraceAlreadyStoppedException extends Exception {

}
