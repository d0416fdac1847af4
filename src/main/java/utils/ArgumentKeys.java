/*
 * Holds the string keys that fragments and their host screens both use for argument bundles, so
 * both sides read the same names.
 */
package utils;

/**
 * Keys of fragment arguments shared by the screens that host the fragments.
 */
public final class ArgumentKeys {

    /** boolean: My Courses shown inside another screen; it then loads nothing by itself. */
    public static final String EMBEDDED = "EMBEDDED";

    private ArgumentKeys() {
    }
}
