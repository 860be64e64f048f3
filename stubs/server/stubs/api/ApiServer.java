/*
 * Stand-in for the microblogging service's REST API (API 1 and 1.1 on api.twitter.com and
 * upload.twitter.com, the old search API on search.twitter.com, the OAuth 1.0a sign-in service
 * under /oauth/, the avatar image host, the t.co link shortener, and the licence key server,
 * which always refuses): the HTTP/HTTPS server and its routing. It also serves the billing backend
 * stand-in (BillingBackend) and the image hosts stand-in (ImageHosts). Used by the tests and
 * tries; it is not the real service.
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.api.Store.DirectMessage;
import stubs.api.Store.SavedSearch;
import stubs.api.Store.Status;
import stubs.api.Store.User;
import stubs.api.Store.UserList;
import stubs.backend.AppBackend;

/**
 * HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, same handler. Hosts: api.twitter.com,
 * upload.twitter.com, search.twitter.com, twitter.com, t.co, ssl.keyhost.example, keyhost.example,
 * billing.example, the avatar host (Store.IMAGE_HOST; any host serves /profile_images/) and the
 * app's backend (stubs.backend.AppBackend).
 */
public final class ApiServer {
    private static ApiServer instance;

    private final Store store = new Store();
    private final BillingBackend billing = new BillingBackend();
    private final ImageHosts imageHosts = new ImageHosts();
    private final Trends trends = new Trends(store);
    private final SideHosts sideHosts = new SideHosts(store);
    private final HttpServer http;
    private final HttpsServer https;

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized ApiServer start() {
        if (instance == null) {
            try {
                instance = new ApiServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub API server did not start: " + e, e);
            }
        }
        return instance;
    }

    public Store store() {
        return store;
    }

    public BillingBackend billing() {
        return billing;
    }

    public ImageHosts imageHosts() {
        return imageHosts;
    }

    /** The long-post service, media hosts and web pages served beside the API (SideHosts). */
    public SideHosts sideHosts() {
        return sideHosts;
    }

    private ApiServer() throws Exception {
        String ksPath = System.getProperty("stubs.keystore");
        if (ksPath == null || ksPath.isEmpty()) {
            throw new IllegalStateException("system property stubs.keystore is not set");
        }
        char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ksPath)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        https.start();
        http.start();
    }

    // ================================================================== plumbing

    /** An error answer: HTTP status, 1.1 code and message, and the API 1 message. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        final String v1Message;

        ApiError(int status, int code, String message, String v1Message) {
            super(message);
            this.status = status;
            this.code = code;
            this.v1Message = v1Message;
        }
    }

    static ApiError notFound() {
        return new ApiError(404, 34, "Sorry, that page does not exist", "Not found");
    }

    static ApiError forbidden(int code, String message) {
        return new ApiError(403, code, message, message);
    }

    static ApiError badRequest(String message) {
        return new ApiError(400, 38, message, message);
    }

    static final class Req {
        String method;
        String host;
        String path;
        String version;
        String resource;
        final Map<String, String> params = new LinkedHashMap<>();
        /** Uploaded files of a multipart body, by field name. */
        final Map<String, byte[]> files = new LinkedHashMap<>();
        User user;

        String get(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        boolean v11() {
            return !"1".equals(version);
        }

        long num(String name, long def) {
            String v = get(name);
            if (v == null) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw badRequest("Invalid value for parameter " + name);
            }
        }

        Double dbl(String name) {
            String v = get(name);
            try {
                return v == null ? null : Double.valueOf(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        boolean flag(String name, boolean def) {
            String v = get(name);
            if (v == null) {
                return def;
            }
            v = v.toLowerCase(Locale.ROOT);
            return v.equals("1") || v.equals("t") || v.equals("true") || v.equals("yes");
        }
    }

    static final class Resp {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Resp json(int status, Object value) {
            return new Resp(status, Json.write(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Resp text(int status, String text, String type) {
            return new Resp(status, text.getBytes(StandardCharsets.UTF_8), type);
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Resp r;
            Req req = new Req();
            try {
                r = dispatch(ex, req);
            } catch (ApiError e) {
                r = error(req, e);
            }
            if (r == null) {
                return; // dropped: the connection closes without an answer
            }
            for (Map.Entry<String, String> h : r.headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            if (r.type != null) {
                ex.getResponseHeaders().set("Content-Type", r.type);
            }
            boolean noBody = r.body == null || r.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(r.body);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private Resp error(Req req, ApiError e) {
        Object body = "1".equals(req.version)
                ? Json.obj("error", e.v1Message, "request", req.path)
                : Json.obj("errors", Json.arr(Json.obj("message", e.getMessage(), "code", e.code)));
        return Resp.json(e.status, body);
    }

    private static final Pattern API_PATH = Pattern.compile("^/(1|1\\.1)/(.+)\\.json$");

    private Resp dispatch(HttpExchange ex, Req req) throws IOException {
        req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        req.host = host;
        req.path = ex.getRequestURI().getRawPath();
        byte[] body = ex.getRequestBody().readAllBytes();

        if (host.equals(AppBackend.HOST)) {
            return Resp.text(AppBackend.get().status(req.path), AppBackend.get().body(req.path), "text/plain; charset=utf-8");
        }
        if (host.equals("keyhost.example") || host.equals("ssl.keyhost.example")) {
            // The licence server: it refuses every key request.
            return new Resp(403, new byte[0], null);
        }
        if (ImageHosts.serves(host) && !SideHosts.serves(host, req.path)) {
            return imageHosts.handle(host, req.path, ex.getRequestURI().getRawQuery());
        }
        if (host.equals("t.co")) {
            // The link shortener: a known code redirects to its long URL.
            String target = store.expand(req.path.substring(1));
            if (target == null) {
                throw notFound();
            }
            Resp r = new Resp(301, new byte[0], null);
            r.headers.put("Location", target);
            return r;
        }
        if (req.path.startsWith("/profile_images/")) {
            return avatar(req.path, store);
        }
        parseParams(ex, body, req);
        if (host.equals(BillingBackend.HOST)) {
            return billing.reachable() ? billing.handle(req) : null;
        }
        if (SideHosts.serves(host, req.path)) {
            return sideHosts.answer(req, ex.getRequestHeaders(), body);
        }
        if (req.path.startsWith("/oauth/")) {
            return oauth(req);
        }
        if (host.equals("search.twitter.com") && req.path.equals("/search.json")) {
            req.version = "1";
            return Resp.json(200, legacySearch(req));
        }
        Matcher m = API_PATH.matcher(req.path);
        if (!m.matches()) {
            throw notFound();
        }
        req.version = m.group(1);
        req.resource = m.group(2);
        synchronized (store) {
            // Only the oauth_token parameter picks the caller here; the consumer key, signature,
            // timestamp and nonce of the OAuth 1.0a request are never checked, unlike the service,
            // which refuses a request whose signature does not verify.
            req.user = store.userByToken(req.get("oauth_token"));
            if (req.user == null) {
                throw new ApiError(401, 32, "Could not authenticate you", "Could not authenticate you.");
            }
            String key = req.resource.replaceAll("(^|/)\\d+(?=/|$)", "$1:id");
            long[] rate = null;
            if (req.method.equals("GET")) {
                rate = store.countCall(req.user, req.v11(), key);
            }
            Resp r;
            try {
                if (rate != null && rate[3] == 0) {
                    throw req.v11() ? new ApiError(429, 88, "Rate limit exceeded", "")
                            : new ApiError(400, 88, "", "Rate limit exceeded. Clients may not make more than "
                                    + rate[0] + " requests per hour.");
                }
                r = Resp.json(200, route(req, key));
            } catch (ApiError e) {
                r = error(req, e);
            }
            if (rate != null) {
                String prefix = req.v11() ? "X-Rate-Limit-" : "X-RateLimit-";
                r.headers.put(prefix + "Limit", String.valueOf(rate[0]));
                r.headers.put(prefix + "Remaining", String.valueOf(rate[1]));
                r.headers.put(prefix + "Reset", String.valueOf(rate[2]));
            }
            return r;
        }
    }

    /** Query string, form or multipart body, and the Authorization: OAuth header. */
    private static void parseParams(HttpExchange ex, byte[] body, Req req) {
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0) {
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(type, body, req.params, req.files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), req.params);
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = Pattern.compile("([A-Za-z0-9_%.-]+)\\s*=\\s*\"([^\"]*)\"").matcher(auth.substring(6));
            while (m.find()) {
                req.params.putIfAbsent(decode(m.group(1)), decode(m.group(2)));
            }
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(k, v);
        }
    }

    private static void parseMultipart(String type, byte[] body, Map<String, String> into, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!nm.find()) {
                continue;
            }
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            if (headers.contains("filename=")) {
                files.put(nm.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                continue;
            }
            into.put(nm.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    static String decodeParam(String s) {
        return decode(s);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ================================================================== sign-in service

    private Resp oauth(Req req) {
        String form = "application/x-www-form-urlencoded";
        switch (req.path.replaceAll("/+$", "")) {
            case "/oauth/request_token": {
                // A request token goes to any caller: no consumer key or signature is checked, and
                // any oauth_callback sent is ignored even though the answer says
                // oauth_callback_confirmed=true.
                Store.RequestToken t = store.issueRequestToken();
                return Resp.text(200, "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret
                        + "&oauth_callback_confirmed=true", form);
            }
            case "/oauth/authorize":
            case "/oauth/authenticate": {
                Store.RequestToken t = store.requestToken(req.get("oauth_token"));
                if (t == null || t.used) {
                    return Resp.text(404, "<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
                            + "<p>This request token is unknown or was already used.</p></body></html>",
                            "text/html; charset=utf-8");
                }
                // The token is granted at once with no sign-in, and this PIN page is always shown.
                // The service instead has the user sign in and approve, and sends the user on to
                // the client's callback with the verifier when a callback was given.
                return Resp.text(200, "<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
                        + "<p>You have authorised the application. Enter this PIN in the application:</p>"
                        + "<div id=\"oauth_pin\"><code>" + t.pin + "</code></div></body></html>",
                        "text/html; charset=utf-8");
            }
            case "/oauth/access_token": {
                // The account comes from the name the caller sends, in the PIN flow as well as in
                // xAuth, and x_auth_password is never read. The service checks the password for
                // xAuth and, in the PIN flow, gives the account that approved the token.
                String name = req.get("x_auth_username") != null ? req.get("x_auth_username") : req.get("screen_name");
                User u;
                synchronized (store) {
                    Store.RequestToken t = store.requestToken(req.get("oauth_token"));
                    boolean xAuth = t == null && req.get("x_auth_username") != null;
                    // The verifier only has to be present; it is never compared with the token's
                    // PIN, whereas the service refuses a verifier that does not match.
                    if (!xAuth && (t == null || t.used || req.get("oauth_verifier") == null)) {
                        return Resp.text(401, "Invalid request token or verifier.", "text/plain; charset=utf-8");
                    }
                    if (t != null) {
                        t.used = true;
                    }
                    if (name != null && !name.matches("[A-Za-z0-9_]{1,20}")) {
                        return Resp.text(401, "Invalid screen name.", "text/plain; charset=utf-8");
                    }
                    u = name != null ? store.userByScreenName(name) : null;
                    if (u == null) {
                        // An unknown screen name creates a new account here, and a request with no
                        // name gets one under a generated name, where the service would refuse the
                        // sign-in.
                        u = store.createUser(name != null ? name : store.generatedScreenName());
                    }
                }
                return Resp.text(200, "oauth_token=" + encode(u.accessToken) + "&oauth_token_secret="
                        + encode(u.accessTokenSecret) + "&user_id=" + u.id + "&screen_name=" + encode(u.screenName), form);
            }
            default:
                return Resp.text(404, "Not found", "text/plain; charset=utf-8");
        }
    }

    // ================================================================== avatars

    private static final Pattern AVATAR = Pattern.compile("^/profile_images/(\\d+)/.*?(_mini|_normal|_bigger)?\\.\\w+$");

    private static Resp avatar(String path, Store store) {
        Matcher m = AVATAR.matcher(path);
        if (!m.matches()) {
            return Resp.text(404, "Not found", "text/plain");
        }
        User owner = store.user(Long.parseLong(m.group(1)));
        byte[] uploaded = owner == null ? null : store.profileImage(owner);
        if (uploaded != null) {
            // Uploaded bytes are always labelled image/png, whatever format they are in, whereas
            // the service serves each image with its own content type.
            return new Resp(200, uploaded, "image/png");
        }
        String variant = m.group(2) == null ? "" : m.group(2);
        int size = variant.equals("_mini") ? 24 : variant.equals("_normal") ? 48 : variant.equals("_bigger") ? 73 : 128;
        // With nothing uploaded, a solid square is drawn whose colour depends only on the user id,
        // so a given id always gets the same colour; the service serves a default picture here
        // instead.
        int rgb = (int) (Long.parseLong(m.group(1)) * 2654435761L) & 0xffffff;
        Resp r = new Resp(200, png(size, rgb), "image/png");
        r.headers.put("Cache-Control", "max-age=604800");
        return r;
    }

    /** A solid square PNG (8-bit RGB). */
    static byte[] png(int size, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.writeBytes(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.writeBytes(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    // ================================================================== the REST API

    private Object route(Req r, String key) {
        User me = r.user;
        switch (key) {
            // ---------------------------------------------------------- timelines
            case "statuses/home_timeline":
                return statuses(page(store.homeTimeline(me, true), r), me);
            case "statuses/mentions_timeline":
            case "statuses/mentions":
                return statuses(page(store.mentions(me, r.flag("include_rts", r.v11())), r), me);
            case "statuses/user_timeline": {
                User target = target(r, "user_id", "screen_name", true);
                readable(me, target);
                return statuses(page(store.userTimeline(target, r.flag("include_rts", r.v11())), r), me);
            }
            case "statuses/retweeted_by_me":
                return statuses(page(store.select(s -> s.retweetOf != null && s.userId == me.id), r), me);
            case "statuses/retweeted_to_me":
                return statuses(page(store.select(s -> s.retweetOf != null && s.userId != me.id
                        && store.isFollowing(me.id, s.userId) && store.wantsRetweets(me.id, s.userId)), r), me);
            case "statuses/retweets_of_me":
                return statuses(page(store.select(s -> s.retweetOf == null && s.userId == me.id
                        && !store.retweetsOf(s.id).isEmpty()), r), me);
            // ---------------------------------------------------------- statuses
            case "statuses/show/:id":
            case "statuses/show":
                return store.statusJson(visibleStatus(r, me), me, true);
            case "statuses/update":
            case "statuses/update_with_media":
                // update_with_media is routed to update(), which never reads r.files, so the
                // uploaded media is dropped and only the text is posted, unlike the service, which
                // attaches the image to the status.
                return update(r, me);
            case "statuses/retweet/:id": {
                requirePost(r);
                Status s = store.original(visibleStatus(r, me));
                if (s.userId == me.id || store.user(s.userId).protectedAccount) {
                    throw forbidden(37, "sharing is not permissible for this status (Share validations failed)");
                }
                if (store.retweetBy(me, s.id) != null) {
                    throw forbidden(327, "You have already retweeted this tweet.");
                }
                return store.statusJson(store.retweetStatus(me, s.id), me, true);
            }
            case "statuses/destroy/:id": {
                requirePost(r);
                Status s = visibleStatus(r, me);
                if (s.userId != me.id) {
                    throw forbidden(183, "You may not delete another user's status.");
                }
                Map<String, Object> json = store.statusJson(s, me, true);
                store.deleteStatus(s.id);
                return json;
            }
            case "statuses/retweets/:id": {
                Status s = store.original(visibleStatus(r, me));
                // Pages by the "page" the client sends, as retweeted_by does (a page past the end is empty).
                return statuses(pageList(store.retweetsOf(s.id), r, 100, 100), me);
            }
            case "statuses/:id/retweeted_by": {
                Status s = store.original(visibleStatus(r, me));
                List<Object> users = new ArrayList<>();
                for (Status rt : pageList(store.retweetsOf(s.id), r, 20, 100)) {
                    users.add(store.userJson(store.user(rt.userId), me, false));
                }
                return users;
            }
            // ---------------------------------------------------------- favourites
            case "favorites/create/:id":
            case "favorites/create": {
                requirePost(r);
                Status s = store.original(visibleStatus(r, me));
                if (!store.favourite(me, s.id)) {
                    throw forbidden(139, "You have already favorited this status.");
                }
                return store.statusJson(s, me, true);
            }
            case "favorites/destroy/:id":
            case "favorites/destroy": {
                requirePost(r);
                Status s = store.original(visibleStatus(r, me));
                if (!store.unfavourite(me, s.id)) {
                    throw new ApiError(404, 144, "No status found with that ID.", "Not found");
                }
                return store.statusJson(s, me, true);
            }
            case "favorites/list":
            case "favorites": {
                User target = target(r, "user_id", "screen_name", true);
                readable(me, target);
                return statuses(page(store.favouritesOf(target), r), me);
            }
            // ---------------------------------------------------------- friendships
            case "friendships/create": {
                requirePost(r);
                User target = target(r, "user_id", "screen_name", false);
                if (target.id == me.id) {
                    throw forbidden(158, "You can't follow yourself.");
                }
                if (store.isBlocking(target.id, me.id)) {
                    throw forbidden(162, "You have been blocked from following this account at the request of the user.");
                }
                store.follow(me, target);
                return store.userJson(target, me, true);
            }
            case "friendships/destroy": {
                requirePost(r);
                User target = target(r, "user_id", "screen_name", false);
                store.unfollow(me, target);
                return store.userJson(target, me, true);
            }
            case "friendships/update": {
                requirePost(r);
                User target = target(r, "user_id", "screen_name", false);
                if (r.get("retweets") != null) {
                    store.setWantRetweets(me.id, target.id, r.flag("retweets", true));
                }
                return relationship(me, target);
            }
            case "friendships/show": {
                User source = r.get("source_id") != null || r.get("source_screen_name") != null
                        ? target(r, "source_id", "source_screen_name", false) : me;
                User target = target(r, "target_id", "target_screen_name", false);
                return relationship(source, target);
            }
            case "friendships/exists": {
                User a = target(r, "user_id_a", "screen_name_a", false);
                User b = target(r, "user_id_b", "screen_name_b", false);
                return store.isFollowing(a.id, b.id);
            }
            case "followers/ids":
                return cursored("ids", store.followerIds(target(r, "user_id", "screen_name", true)), r, 5000, 5000,
                        id -> r.flag("stringify_ids", false) ? String.valueOf(id) : id);
            case "friends/ids":
                return cursored("ids", store.friendIds(target(r, "user_id", "screen_name", true)), r, 5000, 5000,
                        id -> r.flag("stringify_ids", false) ? String.valueOf(id) : id);
            case "followers/list":
            case "statuses/followers":
                return cursored("users", store.followerIds(target(r, "user_id", "screen_name", true)), r, 20, 200,
                        id -> store.userJson(store.user(id), me, true));
            case "friends/list":
            case "statuses/friends":
                return cursored("users", store.friendIds(target(r, "user_id", "screen_name", true)), r, 20, 200,
                        id -> store.userJson(store.user(id), me, true));
            // ---------------------------------------------------------- users and account
            case "users/show":
                return store.userJson(target(r, "user_id", "screen_name", false), me, true);
            case "users/lookup": {
                List<Object> out = new ArrayList<>();
                for (String id : split(r.get("user_id"))) {
                    User u = parseId(id) == null ? null : store.user(parseId(id));
                    if (u != null) {
                        out.add(store.userJson(u, me, true));
                    }
                }
                for (String name : split(r.get("screen_name"))) {
                    User u = store.userByScreenName(name);
                    if (u != null) {
                        out.add(store.userJson(u, me, true));
                    }
                }
                if (out.isEmpty()) {
                    throw new ApiError(404, 17, "No user matches for specified terms.", "Not found");
                }
                return out;
            }
            case "users/search": {
                String q = r.get("q");
                if (q == null) {
                    throw badRequest("Missing required parameter: q");
                }
                String needle = q.toLowerCase(Locale.ROOT).replace("@", "");
                List<User> found = new ArrayList<>();
                for (User u : store.users()) {
                    if (u.screenName.toLowerCase(Locale.ROOT).contains(needle) || u.name.toLowerCase(Locale.ROOT).contains(needle)) {
                        found.add(u);
                    }
                }
                List<Object> out = new ArrayList<>();
                for (User u : pageList(found, r, 20, 20)) {
                    out.add(store.userJson(u, me, true));
                }
                return out;
            }
            case "account/verify_credentials":
                return store.userJson(me, me, true);
            case "account/update_profile_image": {
                requirePost(r);
                byte[] image = r.files.get("image");
                if (image == null || image.length == 0) {
                    throw badRequest("Missing required parameter: image");
                }
                store.updateProfileImage(me, image);
                return store.userJson(me, me, true);
            }
            case "account/update_profile":
                requirePost(r);
                store.updateProfile(me, r.params.get("name"), r.params.get("url"), r.params.get("location"),
                        r.params.get("description"));
                return store.userJson(me, me, true);
            // ---------------------------------------------------------- saved searches
            case "saved_searches/list":
            case "saved_searches": {
                List<Object> out = new ArrayList<>();
                for (SavedSearch s : store.savedSearches(me)) {
                    out.add(Store.savedSearchJson(s));
                }
                return out;
            }
            case "saved_searches/show/:id":
                return Store.savedSearchJson(ownSearch(r, me));
            case "saved_searches/create": {
                requirePost(r);
                String q = r.get("query");
                if (q == null) {
                    throw badRequest("Missing required parameter: query");
                }
                for (SavedSearch s : store.savedSearches(me)) {
                    if (s.query.equals(q)) {
                        throw forbidden(172, "You have already saved this search.");
                    }
                }
                return Store.savedSearchJson(store.saveSearch(me, q));
            }
            case "saved_searches/destroy/:id": {
                requirePost(r);
                SavedSearch s = ownSearch(r, me);
                store.deleteSavedSearch(s.id);
                return Store.savedSearchJson(s);
            }
            // ---------------------------------------------------------- direct messages
            case "direct_messages":
                return messages(pageMessages(store.messages(dm -> dm.recipientId == me.id), r), me);
            case "direct_messages/sent":
                return messages(pageMessages(store.messages(dm -> dm.senderId == me.id), r), me);
            case "direct_messages/show/:id":
            case "direct_messages/show":
                return store.messageJson(ownMessage(r, me), me);
            case "direct_messages/new": {
                requirePost(r);
                User to = target(r, "user_id", "screen_name", false);
                String text = r.get("text");
                if (text == null) {
                    throw badRequest("Missing required parameter: text");
                }
                if (text.codePointCount(0, text.length()) > 140) {
                    throw forbidden(354, "The text of your direct message is over the max character limit.");
                }
                if (!store.isFollowing(to.id, me.id) || store.isBlocking(to.id, me.id)) {
                    throw new ApiError(403, 150, "You cannot send messages to users who are not following you.",
                            "You cannot send messages to users who are not following you.");
                }
                return store.messageJson(store.message(me, to, text), me);
            }
            case "direct_messages/destroy/:id":
            case "direct_messages/destroy": {
                requirePost(r);
                DirectMessage dm = ownMessage(r, me);
                Map<String, Object> json = store.messageJson(dm, me);
                store.deleteMessage(dm.id);
                return json;
            }
            // ---------------------------------------------------------- blocks
            case "blocks/create": {
                requirePost(r);
                User target = target(r, "user_id", "screen_name", false);
                store.block(me, target);
                return store.userJson(target, me, false);
            }
            case "blocks/destroy": {
                requirePost(r);
                User target = target(r, "user_id", "screen_name", false);
                store.unblock(me, target);
                return store.userJson(target, me, false);
            }
            case "report_spam":
            case "users/report_spam": {
                // Reporting also blocks the user, as the service does.
                requirePost(r);
                User target = target(r, "user_id", "screen_name", false);
                store.block(me, target);
                return store.userJson(target, me, false);
            }
            case "blocks/list":
                return cursored("users", store.blockedIds(me), r, 20, 5000, id -> store.userJson(store.user(id), me, false));
            case "blocks/ids":
            case "blocks/list/ids":
                return cursored("ids", store.blockedIds(me), r, 5000, 5000,
                        id -> r.flag("stringify_ids", false) ? String.valueOf(id) : id);
            case "blocks/blocking/ids":
                return store.blockedIds(me);
            case "blocks/blocking": {
                List<Object> out = new ArrayList<>();
                for (Long id : pageList(store.blockedIds(me), r, 20, 20)) {
                    out.add(store.userJson(store.user(id), me, false));
                }
                return out;
            }
            case "blocks/exists": {
                User target = target(r, "user_id", "screen_name", false);
                if (!store.isBlocking(me.id, target.id)) {
                    throw new ApiError(404, 34, "You are not blocking this user.", "You are not blocking this user.");
                }
                return store.userJson(target, me, false);
            }
            // ---------------------------------------------------------- trends
            case "trends/available":
                return trends.available();
            case "trends/place":
                return trends.place(parseId(r.get("id")));
            case "trends/:id":
                return trends.place(pathId(r));
            case "trends/daily":
            case "trends/weekly":
                return trends.byDate(r.get("date"), key.equals("trends/weekly"));
            // ---------------------------------------------------------- search
            case "search/tweets": {
                List<Status> found = page(search(r, me), r);
                // completed_in is a fixed 0.001, here and in legacySearch, rather than the time
                // the search took.
                return Json.obj("statuses", statuses(found, me), "search_metadata", Json.obj(
                        "max_id", found.isEmpty() ? 0 : found.get(0).id, "since_id", r.num("since_id", 0),
                        "count", count(r, 15, 100), "query", r.get("q"), "completed_in", 0.001));
            }
            default:
                if (key.startsWith("lists")) {
                    return lists(r, key, me);
                }
                throw notFound();
        }
    }

    // ---------------------------------------------------------------- lists

    private Object lists(Req r, String key, User me) {
        switch (key) {
            case "lists/list": {
                User target = target(r, "user_id", "screen_name", true);
                List<Object> out = new ArrayList<>();
                for (UserList l : store.lists(me, l -> l.ownerId == target.id)) {
                    out.add(store.listJson(l, me));
                }
                for (UserList l : store.lists(me, l -> l.subscribers.contains(target.id))) {
                    out.add(store.listJson(l, me));
                }
                return out;
            }
            case "lists": {
                User target = target(r, "user_id", "screen_name", true);
                return cursored("lists", store.lists(me, l -> l.ownerId == target.id), r, 20, 1000,
                        l -> store.listJson(l, me));
            }
            case "lists/subscriptions": {
                User target = target(r, "user_id", "screen_name", true);
                return cursored("lists", store.lists(me, l -> l.subscribers.contains(target.id)), r, 20, 1000,
                        l -> store.listJson(l, me));
            }
            case "lists/memberships": {
                User target = target(r, "user_id", "screen_name", true);
                boolean owned = r.flag("filter_to_owned_lists", false);
                return cursored("lists", store.lists(me, l -> l.members.contains(target.id)
                        && (!owned || l.ownerId == me.id)), r, 20, 1000, l -> store.listJson(l, me));
            }
            case "lists/show":
                return store.listJson(list(r, me), me);
            case "lists/statuses": {
                UserList l = list(r, me);
                boolean rts = r.flag("include_rts", false);
                return statuses(page(store.select(s -> l.members.contains(s.userId) && (rts || s.retweetOf == null)
                        && store.canRead(me, store.user(s.userId))), r), me);
            }
            case "lists/members":
                return cursored("users", store.listMembers(list(r, me)), r, 20, 5000,
                        id -> store.userJson(store.user(id), me, true));
            case "lists/subscribers":
                return cursored("users", store.listSubscribers(list(r, me)), r, 20, 5000,
                        id -> store.userJson(store.user(id), me, true));
            case "lists/members/show":
            case "lists/subscribers/show": {
                UserList l = list(r, me);
                User u = target(r, "user_id", "screen_name", false);
                boolean in = key.startsWith("lists/members") ? l.members.contains(u.id) : l.subscribers.contains(u.id);
                if (!in) {
                    throw new ApiError(404, key.startsWith("lists/members") ? 109 : 109,
                            "The specified user is not a " + (key.startsWith("lists/members") ? "member" : "subscriber")
                                    + " of this list.", "Not found");
                }
                return store.userJson(u, me, true);
            }
            case "lists/members/create":
            case "lists/members/create_all":
            case "lists/members/destroy":
            case "lists/members/destroy_all": {
                requirePost(r);
                UserList l = ownList(r, me);
                boolean add = key.contains("create");
                List<User> who = new ArrayList<>();
                for (String id : split(r.get("user_id"))) {
                    User u = parseId(id) == null ? null : store.user(parseId(id));
                    if (u == null) {
                        throw notFound();
                    }
                    who.add(u);
                }
                for (String name : split(r.get("screen_name"))) {
                    User u = store.userByScreenName(name);
                    if (u == null) {
                        throw notFound();
                    }
                    who.add(u);
                }
                if (who.isEmpty()) {
                    throw badRequest("Missing required parameter: user_id or screen_name");
                }
                for (User u : who) {
                    if (add) {
                        store.addListMember(l, u);
                    } else {
                        store.removeListMember(l, u);
                    }
                }
                return store.listJson(l, me);
            }
            case "lists/subscribers/create": {
                requirePost(r);
                UserList l = list(r, me);
                store.subscribeList(l, me);
                return store.listJson(l, me);
            }
            case "lists/subscribers/destroy": {
                requirePost(r);
                UserList l = list(r, me);
                store.unsubscribeList(l, me);
                return store.listJson(l, me);
            }
            case "lists/create": {
                requirePost(r);
                String name = r.get("name");
                if (name == null || name.trim().isEmpty()) {
                    throw forbidden(38, "Missing required parameter: name");
                }
                if (store.list(me, new UserList(0, 0, name.trim(), 0).slug) != null) {
                    throw forbidden(38, "You already have a list with that name.");
                }
                UserList l = store.createList(me, name.trim(), "private".equals(r.get("mode")));
                if (r.get("description") != null) {
                    l.description = r.get("description");
                }
                return store.listJson(l, me);
            }
            case "lists/update": {
                requirePost(r);
                UserList l = ownList(r, me);
                synchronized (store) {
                    if (r.get("name") != null) {
                        l.rename(r.get("name").trim());
                    }
                    if (r.get("mode") != null) {
                        l.isPrivate = "private".equals(r.get("mode"));
                    }
                    if (r.params.containsKey("description")) {
                        l.description = r.params.get("description");
                    }
                }
                return store.listJson(l, me);
            }
            case "lists/destroy": {
                requirePost(r);
                UserList l = ownList(r, me);
                Map<String, Object> json = store.listJson(l, me);
                store.deleteList(l);
                return json;
            }
            default:
                throw notFound();
        }
    }

    private UserList list(Req r, User me) {
        UserList l = null;
        Long id = parseId(r.get("list_id"));
        if (id != null) {
            l = store.list(id);
        } else if (r.get("slug") != null) {
            User owner = target(r, "owner_id", "owner_screen_name", false);
            l = store.list(owner, r.get("slug"));
        } else {
            throw badRequest("Missing required parameter: list_id or slug");
        }
        if (l == null || !store.canSee(me, l)) {
            throw notFound();
        }
        return l;
    }

    private UserList ownList(Req r, User me) {
        UserList l = list(r, me);
        if (l.ownerId != me.id) {
            throw forbidden(110, "You aren't allowed to change this list.");
        }
        return l;
    }

    // ---------------------------------------------------------------- helpers

    private Object update(Req r, User me) {
        requirePost(r);
        String text = r.params.get("status");
        if (text == null || text.trim().isEmpty()) {
            throw forbidden(170, "Missing required parameter: status.");
        }
        int length = text.codePointCount(0, text.length());
        Matcher urls = Pattern.compile("https?://\\S+").matcher(text);
        while (urls.find()) {
            int n = urls.group().length();
            // Here each link counts as at most 22 characters, and a shorter link keeps its own
            // length. The service counts every link at one fixed wrapped length, so a short link
            // counts for more there than here.
            length -= Math.max(0, n - 22);
        }
        if (length > 140) {
            throw forbidden(186, "Status is over 140 characters.");
        }
        for (Status s : store.userTimeline(me, false)) {
            if (s.text.equals(text)) {
                throw forbidden(187, "Status is a duplicate.");
            }
        }
        Long replyTo = parseId(r.get("in_reply_to_status_id"));
        Double lat = r.dbl("lat");
        Double lon = r.dbl("long");
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            lat = null;
            lon = null;
        }
        Status s = store.post(me, text, replyTo, lat, lon, Store.DEFAULT_SOURCE);
        return store.statusJson(s, me, true);
    }

    private Status visibleStatus(Req r, User me) {
        Long id = pathId(r);
        if (id == null) {
            id = parseId(r.get("id"));
        }
        if (id == null) {
            throw badRequest("Missing required parameter: id");
        }
        Status s = store.status(id);
        if (s == null) {
            throw notFound();
        }
        if (!store.canRead(me, store.user(s.userId))) {
            throw forbidden(179, "Sorry, you are not authorized to see this status.");
        }
        return s;
    }

    private SavedSearch ownSearch(Req r, User me) {
        Long id = pathId(r);
        SavedSearch s = id == null ? null : store.savedSearch(id);
        if (s == null || s.userId != me.id) {
            throw notFound();
        }
        return s;
    }

    private DirectMessage ownMessage(Req r, User me) {
        Long id = pathId(r);
        if (id == null) {
            id = parseId(r.get("id"));
        }
        DirectMessage dm = id == null ? null : store.directMessage(id);
        if (dm == null || (dm.senderId != me.id && dm.recipientId != me.id)) {
            throw notFound();
        }
        return dm;
    }

    private static Long pathId(Req r) {
        Matcher m = Pattern.compile("(?:^|/)(\\d+)(?:/|$)").matcher(r.resource);
        return m.find() ? Long.valueOf(m.group(1)) : null;
    }

    private static Long parseId(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** The user named by idParam / nameParam (or "id": number or screen name), else the caller. */
    private User target(Req r, String idParam, String nameParam, boolean defaultToCaller) {
        String id = r.get(idParam);
        String name = r.get(nameParam);
        if (id == null && name == null && idParam.equals("user_id") && r.get("id") != null) {
            if (parseId(r.get("id")) != null && store.user(parseId(r.get("id"))) != null) {
                id = r.get("id");
            } else {
                name = r.get("id");
            }
        }
        User u;
        if (id != null) {
            Long n = parseId(id);
            u = n == null ? null : store.user(n);
        } else if (name != null) {
            u = store.userByScreenName(name.replaceFirst("^@", ""));
        } else if (defaultToCaller) {
            return r.user;
        } else {
            throw badRequest("Missing required parameter: " + idParam + " or " + nameParam);
        }
        if (u == null) {
            throw notFound();
        }
        return u;
    }

    private void readable(User me, User target) {
        if (!store.canRead(me, target)) {
            throw new ApiError(401, 179, "Sorry, you are not authorized to see this status.", "Not authorized");
        }
    }

    private static void requirePost(Req r) {
        if (!r.method.equals("POST")) {
            throw new ApiError(400, 86, "This method requires a POST.", "This method requires a POST.");
        }
    }

    private Map<String, Object> relationship(User source, User target) {
        // marked_spam, all_replies and notifications_enabled are always false here, even after
        // report_spam, whereas the service reports the account's actual settings.
        return Json.obj("relationship", Json.obj(
                "source", Json.obj("id", source.id, "id_str", String.valueOf(source.id), "screen_name", source.screenName,
                        "following", store.isFollowing(source.id, target.id),
                        "followed_by", store.isFollowing(target.id, source.id),
                        "can_dm", store.isFollowing(target.id, source.id) && !store.isBlocking(target.id, source.id),
                        "blocking", store.isBlocking(source.id, target.id), "marked_spam", false,
                        "want_retweets", store.isFollowing(source.id, target.id) && store.wantsRetweets(source.id, target.id),
                        "all_replies", false, "notifications_enabled", false),
                "target", Json.obj("id", target.id, "id_str", String.valueOf(target.id), "screen_name", target.screenName,
                        "following", store.isFollowing(target.id, source.id),
                        "followed_by", store.isFollowing(source.id, target.id))));
    }

    private static int count(Req r, int def, int max) {
        long n = r.num("count", -1);
        if (n < 0) {
            n = r.num("per_page", -1);
        }
        if (n < 0) {
            n = r.num("rpp", def);
        }
        return (int) Math.max(1, Math.min(max, n));
    }

    /** since_id, max_id, count (or per_page / rpp) and page over a newest-first list. */
    private static List<Status> page(List<Status> newestFirst, Req r) {
        long since = r.num("since_id", 0);
        long max = r.num("max_id", Long.MAX_VALUE);
        List<Status> kept = new ArrayList<>();
        for (Status s : newestFirst) {
            if (s.id > since && s.id <= max) {
                kept.add(s);
            }
        }
        return pageList(kept, r, 20, 200);
    }

    private static <T> List<T> pageList(List<T> all, Req r, int def, int max) {
        int count = count(r, def, max);
        long page = Math.max(1, r.num("page", 1));
        long from = (page - 1) * count;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + count)));
    }

    private List<DirectMessage> pageMessages(List<DirectMessage> newestFirst, Req r) {
        long since = r.num("since_id", 0);
        long max = r.num("max_id", Long.MAX_VALUE);
        List<DirectMessage> kept = new ArrayList<>();
        for (DirectMessage dm : newestFirst) {
            if (dm.id > since && dm.id <= max) {
                kept.add(dm);
            }
        }
        return pageList(kept, r, 20, 200);
    }

    private List<Object> statuses(List<Status> list, User me) {
        List<Object> out = new ArrayList<>();
        for (Status s : list) {
            out.add(store.statusJson(s, me, true));
        }
        return out;
    }

    private List<Object> messages(List<DirectMessage> list, User me) {
        List<Object> out = new ArrayList<>();
        for (DirectMessage dm : list) {
            out.add(store.messageJson(dm, me));
        }
        return out;
    }

    /**
     * A cursored page: cursor -1 (or absent) is the first page, a positive cursor is an offset,
     * a negative one below -1 is -(offset + 1) for going back; 0 ends the list.
     */
    private static <T> Map<String, Object> cursored(String key, List<T> all, Req r, int def, int max,
            Function<T, Object> render) {
        long cursor = r.num("cursor", -1);
        int count = count(r, def, max);
        if (r.num("count", -1) == 0) {
            count = def;
        }
        long offset = cursor == 0 ? all.size() : cursor > 0 ? cursor : -cursor - 1;
        List<Object> items = new ArrayList<>();
        for (long i = offset; i < Math.min(all.size(), offset + count); i++) {
            items.add(render.apply(all.get((int) i)));
        }
        long next = offset + count < all.size() ? offset + count : 0;
        long previous = offset > 0 ? -(Math.max(0, offset - count) + 1) : 0;
        return Json.obj(key, items, "next_cursor", next, "next_cursor_str", String.valueOf(next),
                "previous_cursor", previous, "previous_cursor_str", String.valueOf(previous));
    }

    // ---------------------------------------------------------------- search

    private List<Status> search(Req r, User me) {
        String q = r.get("q");
        if (q == null) {
            throw badRequest("Missing required parameter: q");
        }
        List<String> terms = new ArrayList<>();
        for (String t : q.split("\\s+")) {
            // OR is dropped and every remaining term must match, so "cats OR dogs" finds only
            // statuses that contain both words, whereas on the service OR matches either word.
            if (!t.isEmpty() && !t.equalsIgnoreCase("OR")) {
                terms.add(t.toLowerCase(Locale.ROOT));
            }
        }
        String lang = r.get("lang");
        return store.select(s -> {
            if (!store.canRead(me, store.user(s.userId)) || (me != null && store.isBlocking(me.id, s.userId))) {
                return false;
            }
            // A retweet is found by its "RT @name: text" form; "-word" leaves out what has the word.
            String text = ((String) store.statusJson(s, me, false).get("text")).toLowerCase(Locale.ROOT);
            if (lang != null && !lang.equals(Store.lang(text))) {
                return false;
            }
            for (String t : terms) {
                if (t.length() > 1 && t.startsWith("-")) {
                    if (Pattern.compile("(?<![\\w@#])" + Pattern.quote(t.substring(1)) + "(?!\\w)").matcher(text).find()) {
                        return false;
                    }
                } else if (t.startsWith("from:")) {
                    if (!store.user(s.userId).screenName.equalsIgnoreCase(t.substring(5).replace("@", ""))) {
                        return false;
                    }
                } else if (t.startsWith("to:")) {
                    if (!text.startsWith("@" + t.substring(3).replace("@", ""))) {
                        return false;
                    }
                } else if (!text.contains(t.replace("\"", ""))) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The old search API on search.twitter.com (no account needed). */
    private Object legacySearch(Req r) {
        synchronized (store) {
            User me = store.userByToken(r.get("oauth_token"));
            List<Status> found = page(search(r, me), r);
            List<Object> results = new ArrayList<>();
            for (Status s : found) {
                User u = store.user(s.userId);
                Map<String, Object> st = store.statusJson(s, me, false);
                String to = (String) st.get("in_reply_to_screen_name");
                results.add(Json.obj("created_at", Store.date(s.createdAt, "EEE, dd MMM yyyy HH:mm:ss Z"), "id", s.id, "id_str", String.valueOf(s.id),
                        "text", s.text, "source", s.source.replace("&", "&amp;").replace("<", "&lt;")
                                .replace(">", "&gt;").replace("\"", "&quot;"),
                        "from_user", u.screenName, "from_user_id", u.id, "from_user_id_str", String.valueOf(u.id),
                        "from_user_name", u.name, "profile_image_url", u.profileImageUrl(),
                        "to_user", to, "to_user_id", st.get("in_reply_to_user_id"),
                        "in_reply_to_status_id", s.inReplyToStatusId, "geo", st.get("geo"),
                        "entities", st.get("entities"), "iso_language_code", st.get("lang"),
                        "metadata", Json.obj("result_type", "recent")));
            }
            return Json.obj("results", results, "max_id", found.isEmpty() ? 0 : found.get(0).id,
                    "since_id", r.num("since_id", 0), "page", Math.max(1, r.num("page", 1)),
                    "results_per_page", count(r, 15, 100), "query", r.get("q"), "completed_in", 0.001);
        }
    }
}
