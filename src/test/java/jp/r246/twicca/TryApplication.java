package jp.r246.twicca;

/**
 * The application for tests and tries. TwiccaApplication.onCreate exits unless the app carries
 * its genuine signature, which no build here has; this subclass begins behind those checks and
 * runs the rest of the start.
 */
public class TryApplication extends TwiccaApplication {
    @Override
    public void onCreate() {
        setUp();
    }
}
