package start;

// The start host (not a test): runs StartHost under Robolectric with this JVM's stdin, so that steps can be typed
// or piped in. The ./start script calls it; `mvn -Pstart` runs it too.

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        // Steps: the arguments (one a step), else -Dstart.steps (lines, or ";;" between steps), else stdin.
        if (args.length > 0) System.setProperty("start.steps", String.join("\n", args));
        else if (System.getProperty("start.steps", "").isBlank()) System.clearProperty("start.steps");
        else System.setProperty("start.steps", System.getProperty("start.steps").replace(";;", "\n"));
        Result result = new JUnitCore().run(StartHost.class);
        for (Failure f : result.getFailures()) {
            System.out.println("start: the session stopped: " + f.getMessage());
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
