package stubserver;

/**
 * Stand-in server routes of the store area (seed: stubs/data/store.json).
 */
final class StoreRoutes {

    private StoreRoutes() {
    }

    static void register(StubServer stub) {
    }
}
