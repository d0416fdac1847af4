/*
 * A checked exception whose only content is its message, so callers must catch or declare it.
 */
package errors;

/**
 * Why the course filters could not be loaded (no connection, a server error or a bad answer).
 */
public class LibraryError extends Exception {

    public LibraryError(String message) {
        super(message);
    }
}
