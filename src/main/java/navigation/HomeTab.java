/*
 * The two home tabs that other screens can request.
 */
package navigation;

/**
 * Home screen tabs that other screens ask for by name (GO_TO_TAB).
 */
public enum HomeTab {
    STORE, LIBRARY
}
