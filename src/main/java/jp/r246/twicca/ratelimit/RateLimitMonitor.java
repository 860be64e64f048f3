package jp.r246.twicca.ratelimit;

import jp.r246.twicca.http.HttpResponse2;

/**
 * Keeps the API rate-limit state of the last Twitter response that carried it, for the
 * "remaining API" menu item.
 */
public final class RateLimitMonitor {
    /**
     * Single shared instance; every response that carries the headers overwrites the last values.
     */
    private static final RateLimitMonitor instance = new RateLimitMonitor();

    /**
     * -1 means that no response has carried the remaining and limit headers yet.
     */
    public int remaining = -1;
    public int limit = -1;
    /** Epoch seconds at which the window resets. */
    public long resetTime = 0;

    private RateLimitMonitor() {
    }

    public static RateLimitMonitor getInstance() {
        return instance;
    }

    /** Reads the x-rate-limit headers (1.1, or x-ratelimit of API 1); others leave it unchanged. */
    public synchronized void track(HttpResponse2 response) {
        if (response == null) {
            return;
        }
        String left = header(response, "x-rate-limit-remaining", "x-ratelimit-remaining");
        String max = header(response, "x-rate-limit-limit", "x-ratelimit-limit");
        String reset = header(response, "x-rate-limit-reset", "x-ratelimit-reset");
        try {
            // remaining and limit are only set as a pair, so a response with just one of them
            // changes neither.
            if (left != null && max != null) {
                remaining = Integer.parseInt(left.trim());
                limit = Integer.parseInt(max.trim());
            }
            // The reset time is read on its own and can change even when remaining and limit do
            // not.
            if (reset != null) {
                resetTime = Long.parseLong(reset.trim());
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * The API 1.1 header name is checked first, so it wins when a response carries both forms.
     */
    private static String header(HttpResponse2 response, String name, String legacyName) {
        Object value = response.headers.get(name);
        if (value == null) {
            value = response.headers.get(legacyName);
        }
        return (String) value;
    }
}
