package stubserver;

/**
 * Stand-in server routes of the account area (seed: stubs/data/account.json).
 */
final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(StubServer stub) {
    }
}
