/*
 * Declares an empty final class with no fields or methods.
 */
package app.feedback;

public final class PlaceholderA {
}
