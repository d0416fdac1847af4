package app.discussion;

/**
 * Flags shared by the library tabs. A screen that changes the downloaded books sets them, and
 * each BookLibraryFragment reads them when it resumes or becomes visible to decide how much to
 * reload.
 */
public class LibraryFlags {
    /** Every cell of All eBooks is redrawn as it is, without re-reading the downloaded ids. */
    public static boolean refreshAll = false;
    /** All eBooks takes the downloaded ids again and redraws its cells; cleared after one use. */
    public static boolean refreshList = false;
    /** The Downloaded tab reloads its list the next time it is shown; cleared after one use. */
    public static boolean downloadsChanged = false;
}
