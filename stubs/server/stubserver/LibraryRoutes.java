package stubserver;

/**
 * Stand-in server routes of the library area (seed: stubs/data/library.json).
 */
final class LibraryRoutes {

    private LibraryRoutes() {
    }

    static void register(StubServer stub) {
    }
}
