/*
 * Empty checked exception thrown when TraceWrapper is started a second time.
 */
package rbi.android.app;

public class TraceAlreadyStartedException extends Exception {

}
