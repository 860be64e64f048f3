/*
 * Stand-in for the outside services the composer reaches besides the REST API: the long-post
 * service (www.twitlonger.com: api_post stores a post, api_read serves it back), the two media
 * hosts (p.twipple.jp and yfrog.com: an upload signed with an OAuth Echo header is checked against
 * the API stand-in's users, stored, and answered with its page URL), and a web host whose pages
 * tests put in (pages.example.com: served back, e.g. for the composer's page-title fetch). Served by
 * ApiServer by Host header. Used by the tests and tries; it is none of the real services.
 */
package stubs.api;

import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SideHosts {
    public static final String LONG_POSTS = "www.twitlonger.com";
    public static final String PAGES = "pages.example.com";

    /** A stored long post. */
    public static final class LongPost {
        public final String id;
        public final String user;
        public final String message;
        public final String inReplyTo;

        LongPost(String id, String user, String message, String inReplyTo) {
            this.id = id;
            this.user = user;
            this.message = message;
            this.inReplyTo = inReplyTo;
        }
    }

    /** A stored upload: who sent it, its bytes and its type. */
    public static final class Upload {
        public final String host;
        public final String id;
        public final String screenName;
        public final byte[] data;
        public final String type;

        Upload(String host, String id, String screenName, byte[] data, String type) {
            this.host = host;
            this.id = id;
            this.screenName = screenName;
            this.data = data;
            this.type = type;
        }
    }

    private final Store store;
    private final Map<String, LongPost> longPosts = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, String> pages = new LinkedHashMap<>();

    SideHosts(Store store) {
        this.store = store;
    }

    /** The media hosts' pages and images are ImageHosts'; their upload APIs are served here. */
    static boolean serves(String host, String path) {
        return host.equals(LONG_POSTS) || host.equals(PAGES)
                || ((host.equals("p.twipple.jp") || host.equals("yfrog.com")) && path.startsWith("/api/"));
    }

    /** Puts a page (its HTML) on pages.example.com at the given path; returns its URL. */
    public synchronized String putPage(String path, String html) {
        pages.put(path, html);
        return "http://" + PAGES + path;
    }

    public synchronized LongPost longPost(String id) {
        return longPosts.get(id);
    }

    /** The upload behind a page URL the media hosts gave out, or null. */
    public synchronized Upload upload(String pageUrl) {
        return uploads.get(pageUrl);
    }

    synchronized ApiServer.Resp answer(ApiServer.Req req, Headers headers, byte[] body) {
        switch (req.host) {
            case LONG_POSTS:
                return longPost(req);
            case PAGES: {
                String html = pages.get(req.path);
                return html == null ? ApiServer.Resp.text(404, "<html><head><title>Not found</title></head></html>",
                        "text/html") : ApiServer.Resp.text(200, html, "text/html; charset=utf-8");
            }
            default:
                return upload(req, headers, body);
        }
    }

    private ApiServer.Resp longPost(ApiServer.Req req) {
        String xml = "application/xml; charset=utf-8";
        if (req.method.equals("POST") && req.path.equals("/api_post")) {
            String message = req.get("message");
            String user = req.get("username");
            if (message == null || user == null || req.get("application") == null || req.get("api_key") == null) {
                return ApiServer.Resp.text(400, "<error>Missing parameter</error>", xml);
            }
            String id = Long.toString(0x1000L + longPosts.size() * 7919L, 36);
            longPosts.put(id, new LongPost(id, user, message, req.get("in_reply")));
            return ApiServer.Resp.text(200, "<twitlonger><post><id>" + id + "</id><link>http://www.twitlonger.com/show/"
                    + id + "</link><short>http://tl.gd/" + id + "</short><content>" + escape(message)
                    + "</content></post></twitlonger>", xml);
        }
        Matcher m = Pattern.compile("^/api_read/([0-9a-zA-Z]+)$").matcher(req.path);
        LongPost p = m.matches() ? longPosts.get(m.group(1)) : null;
        if (p == null) {
            return ApiServer.Resp.text(404, "<error>Post not found</error>", xml);
        }
        return ApiServer.Resp.text(200, "<twitlonger><post><id>" + p.id + "</id><user>" + p.user + "</user><content>"
                + escape(p.message) + "</content></post></twitlonger>", xml);
    }

    /** Twipple's /api/upload2 and yfrog's /api/xauth_upload: OAuth Echo, then one "media" file. */
    private ApiServer.Resp upload(ApiServer.Req req, Headers headers, byte[] body) {
        String xml = "application/xml; charset=utf-8";
        String path = req.host.equals("yfrog.com") ? "/api/xauth_upload" : "/api/upload2";
        if (!req.method.equals("POST") || !req.path.equals(path)) {
            return ApiServer.Resp.text(404, "<rsp stat=\"fail\"><err code=\"404\" msg=\"Not found\"/></rsp>", xml);
        }
        String echo = headers.getFirst("X-VERIFY-CREDENTIALS-AUTHORIZATION");
        String provider = headers.getFirst("X-AUTH-SERVICE-PROVIDER");
        Matcher t = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(echo == null ? "" : echo);
        Store.User user = t.find() ? store.userByToken(ApiServer.decodeParam(t.group(1))) : null;
        if (user == null || provider == null || !provider.contains("/account/verify_credentials.")) {
            // Only the oauth_token is looked up; the Echo signature is never checked, whereas a
            // real OAuth Echo host forwards the header to verify_credentials, which rejects a bad
            // signature.
            return ApiServer.Resp.text(401, "<rsp stat=\"fail\"><err code=\"401\" msg=\"Unauthorized\"/></rsp>", xml);
        }
        String type = headers.getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        byte[] data = null;
        String partType = null;
        if (b.find()) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split >= 0 && part.substring(0, split).contains("name=\"media\"")) {
                    String value = part.substring(split + 4);
                    value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
                    data = value.getBytes(StandardCharsets.ISO_8859_1);
                    Matcher ct = Pattern.compile("Content-Type: *(\\S+)").matcher(part.substring(0, split));
                    partType = ct.find() ? ct.group(1) : "application/octet-stream";
                }
            }
        }
        if (data == null || data.length == 0) {
            return ApiServer.Resp.text(400, "<rsp stat=\"fail\"><err code=\"400\" msg=\"No media\"/></rsp>", xml);
        }
        String id = Long.toString(0x5000L + uploads.size() * 104729L, 36);
        String page = "http://" + (req.host.equals("yfrog.com") ? "yfrog.com/" : "p.twipple.jp/") + id;
        uploads.put(page, new Upload(req.host, id, user.screenName, data, partType));
        return ApiServer.Resp.text(200, "<rsp stat=\"ok\"><mediaid>" + id + "</mediaid><mediaurl>" + page
                + "</mediaurl></rsp>", xml);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
