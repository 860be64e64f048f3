/*
 * Stand-in for the app's own backend (app-backend.example): its credits file, one line
 * "screen_name,LEVEL" per supporter (LEVEL is HIGH, MID, THANKS or any other word for the low
 * columns), as about/CreditsTask reads it. Served by stubs.api.ApiServer on port 80 under the
 * host name; used by the tests and tries, it is not the real backend.
 */
package stubs.backend;

import java.util.ArrayList;
import java.util.List;

public final class AppBackend {
    public static final String HOST = "app-backend.example";
    private static final AppBackend instance = new AppBackend();

    private final List<String> lines = new ArrayList<>();
    private boolean down;

    public static AppBackend get() {
        return instance;
    }

    /** Adds a supporter to the credits file. */
    public synchronized void addCredit(String screenName, String level) {
        lines.add(screenName + "," + level);
    }

    /** A backend that is down answers every request with 503. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** The HTTP status for a GET of the path; the body is body(path). */
    public synchronized int status(String path) {
        if (down) {
            return 503;
        }
        return "/_backend/_credit_title/".equals(path) ? 200 : 404;
    }

    public synchronized String body(String path) {
        return status(path) == 200 ? String.join("\n", lines) + "\n" : "";
    }
}
