/*
 * Declares an empty package-private class with no members.
 */
package deit;

final class Marker {
}
