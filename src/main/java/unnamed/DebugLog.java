package unnamed;

/**
 * Debug output and checks; all off unless enabled (release build: off).
 */
public class DebugLog {

    public static boolean enabled = false;
    /** Prints each key press and release. */
    public static boolean traceKeys = false;
    /** Live actor count, kept while enabled. */
    public static int activeActorCount;

    /** Throws when enabled and the condition fails. */
    public static void check(boolean condition, String message) {
        // A disabled check costs only the flag test, but the caller still builds the message.
        if (enabled && !condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void log(String message) {
        if (enabled) {
            System.out.println(message);
        }
    }

    public static void onActorActivated() {
        // Counts even when disabled; only the log line depends on enabled.
        activeActorCount++;
        if (enabled) {
            log(" ++ _active_actors_count " + activeActorCount);
        }
    }
}
