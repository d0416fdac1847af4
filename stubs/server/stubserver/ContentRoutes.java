package stubserver;

/**
 * Stand-in server routes of the content area (seed: stubs/data/content.json).
 */
final class ContentRoutes {

    private ContentRoutes() {
    }

    static void register(StubServer stub) {
    }
}
