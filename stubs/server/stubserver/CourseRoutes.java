package stubserver;

/**
 * Stand-in server routes of the courses area (seed: stubs/data/courses.json).
 */
final class CourseRoutes {

    private CourseRoutes() {
    }

    static void register(StubServer stub) {
    }
}
