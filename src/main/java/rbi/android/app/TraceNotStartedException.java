/*
 * Empty checked exception thrown when TraceWrapper is stopped before it has started.
 */
package rbi.android.app;

public class TraceNotStartedException extends Exception {

}
