/*
 * Empty checked exception with no message or fields; callers must declare or catch it.
 */
package rbi.android.app;

public class TraceNotFoundException extends Exception {

}
