package stubserver;

/**
 * Stand-in server routes of the discussions area (seed: stubs/data/discussions.json).
 */
final class DiscussionRoutes {

    private DiscussionRoutes() {
    }

    static void register(StubServer stub) {
    }
}
