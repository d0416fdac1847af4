package stubserver;

/**
 * Stand-in server routes of the assessments area (seed: stubs/data/assessments.json).
 */
final class AssessmentRoutes {

    private AssessmentRoutes() {
    }

    static void register(StubServer stub) {
    }
}
