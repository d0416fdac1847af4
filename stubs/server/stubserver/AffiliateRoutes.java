package stubserver;

/**
 * Stand-in server routes of the affiliate area (seed: stubs/data/affiliate.json).
 */
final class AffiliateRoutes {

    private AffiliateRoutes() {
    }

    static void register(StubServer stub) {
    }
}
