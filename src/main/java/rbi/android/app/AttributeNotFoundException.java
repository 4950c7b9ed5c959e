/*
 * Declares a checked exception type with no fields or messages of its own.
 */
package rbi.android.app;

public class AttributeNotFoundException extends Exception {
}
