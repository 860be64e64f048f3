/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package jp.r246.twicca;

public final class ThemeConstants {
}
