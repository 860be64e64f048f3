/*
 * Stand-in for the app's billing backend on billing.example: the membership status
 * (/_backend/_status/) and the purchase verification (/_backend/_verify/). It answers as for an
 * unpaid user (no membership, no purchase verified) until a test's own call sets a membership or
 * accepts a user's purchases. Used by the tests; it is not the real backend.
 */
package stubs.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingBackend {
    public static final String HOST = "billing.example";

    /** User id → membership expiry in epoch seconds. */
    private final Map<Long, Long> expiries = new ConcurrentHashMap<>();
    private final Set<Long> accepted = ConcurrentHashMap.newKeySet();
    private volatile boolean reachable = true;

    /** A membership of the user that runs (or ran) until the given time. */
    public void setMembership(Store.User user, long expiryMillis) {
        expiries.put(user.id, expiryMillis / 1000);
    }

    /** The backend verifies the purchases the user sends from now on. */
    public void acceptPurchasesOf(Store.User user) {
        accepted.add(user.id);
    }

    /** While false, the backend drops every connection without an answer. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    boolean reachable() {
        return reachable;
    }

    ApiServer.Resp handle(ApiServer.Req req) {
        if (!"POST".equals(req.method) || req.get("id") == null || req.get("screen_name") == null
                || req.get("signature") == null) {
            return error(400, "id, screen_name and signature are required");
        }
        long id = req.num("id", -1);
        switch (req.path.replaceAll("/+$", "")) {
            case "/_backend/_status":
                return ApiServer.Resp.json(200, Json.obj("expire", expiries.getOrDefault(id, 0L)));
            case "/_backend/_verify":
                return ApiServer.Resp.json(200, Json.obj("verified", req.get("data") != null && accepted.contains(id)));
            default:
                return error(404, "not found");
        }
    }

    private static ApiServer.Resp error(int status, String message) {
        return ApiServer.Resp.json(status, Json.obj("error", Json.obj("message", message)));
    }
}
