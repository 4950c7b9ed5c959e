/*
 * Empty checked exception thrown when a duration is requested before the trace has stopped.
 */
package rbi.android.app;

public class TraceNotStoppedException extends Exception {

}
