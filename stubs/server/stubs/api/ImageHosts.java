/*
 * Stand-in for the image and video hosts whose links the app previews (the photo and video sharing
 * services, their APIs and image servers, and the short-link host moby.to): it keeps the images
 * and videos a test puts there, by service and ID, and answers each host's page, API and image
 * URLs from them in the shapes the viewers parse. Served by ApiServer on the same ports; the
 * names are in the pom's stubs.hosts. Used by the tests and tries; it is not any real service.
 */
package stubs.api;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.api.ApiServer.Resp;

public final class ImageHosts {
    /** What a test put: an image (PNG of a size) or a video. */
    private static final class Media {
        final byte[] png;
        final boolean video;

        Media(byte[] png, boolean video) {
            this.png = png;
            this.video = video;
        }
    }

    private final Map<String, Media> media = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** Keeps an image (a solid square PNG) for service/id, e.g. put("flickr", "123", 64). */
    public void putImage(String service, String id, int size) {
        media.put(service + "/" + id, new Media(ApiServer.png(size, id.hashCode() & 0xffffff), false));
    }

    /** Keeps a video for service/id; the hosts' pages then point at its MP4. */
    public void putVideo(String service, String id) {
        media.put(service + "/" + id, new Media(null, true));
    }

    /** Every request so far, as "host/path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The hosts served here (the pom's stubs.hosts holds them too). */
    static boolean serves(String host) {
        return ROUTES.containsKey(host);
    }

    private interface Route {
        Resp answer(ImageHosts hosts, String path, Map<String, String> query);
    }

    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();

    private static void route(String hosts, Route r) {
        for (String h : hosts.split(" ")) {
            ROUTES.put(h, r);
        }
    }

    static {
        route("img.f.hatena.ne.jp", (h, p, q) -> {
            Matcher m = match("^/images/fotolife/(.)/([^/]+)/([0-9]{8})/([0-9]+)\\.jpg$", p);
            return m != null && m.group(2).startsWith(m.group(1)) && m.group(4).startsWith(m.group(3))
                    ? h.image("hatena", m.group(2) + "/" + m.group(4)) : null;
        });
        route("api.photozou.jp", (h, p, q) -> p.equals("/rest/photo_info") && h.has("photozou", q.get("photo_id"))
                ? xml("<rsp stat=\"ok\"><info><photo><photo_id>" + q.get("photo_id") + "</photo_id><image_url>"
                        + "http://photozou.jp/p/img/" + q.get("photo_id") + "</image_url><url>http://photozou.jp/photo/show/1/"
                        + q.get("photo_id") + "</url></photo></info></rsp>")
                : xml("<rsp stat=\"fail\"><err code=\"NOT_FOUND\"/></rsp>"));
        route("photozou.jp", (h, p, q) -> h.image("photozou", group("^/p/img/([0-9]+)$", p)));
        route("static.ow.ly", (h, p, q) -> h.image("owly", group("^/photos/normal/([0-9a-zA-Z]+)\\.jpg$", p)));
        // Flickr's real flickr.photos.getInfo rejects calls without a valid api_key, but this stub
        // ignores every argument except method and photo_id. It also always reports server 7, farm
        // 1 and the secret "s" plus the ID, so the image URL a client builds from the answer lands
        // on the farm1.static.flickr.com route below.
        route("api.flickr.com", (h, p, q) -> "flickr.photos.getInfo".equals(q.get("method")) && h.has("flickr", q.get("photo_id"))
                ? xml("<rsp stat=\"ok\"><photo id=\"" + q.get("photo_id") + "\" secret=\"s" + q.get("photo_id")
                        + "\" server=\"7\" farm=\"1\"><urls><url type=\"photopage\">https://www.flickr.com/photos/someone/"
                        + q.get("photo_id") + "/</url></urls></photo></rsp>")
                : xml("<rsp stat=\"fail\"><err code=\"1\" msg=\"Photo not found\"/></rsp>"));
        route("farm1.static.flickr.com", (h, p, q) -> h.image("flickr", group("^/7/([0-9]+)_s\\1_z\\.jpg$", p)));
        route("image.movapic.com", (h, p, q) -> h.image("movapic", group("^/pic/m_([0-9a-zA-Z]+)\\.jpeg$", p)));
        route("molo.me", (h, p, q) -> h.image("molome", group("^/photos/pop_big/([^/]+)$", p)));
        route("mobypicture.com www.mobypicture.com i.mobypicture.com", (h, p, q) -> {
            String id = group("^/user/[^/]+/view/([0-9]+)$", p);
            if (id != null) {
                return h.has("moby", id) ? page("<meta property=\"og:image\" content=\"http://img.mobypicture.com/"
                        + id + "_view.jpg\" />") : null;
            }
            return p.equals("/") && q.size() == 1 ? h.image("moby", group("^([0-9a-zA-Z]+):medium$", q.keySet().iterator().next())) : null;
        });
        route("img.mobypicture.com", (h, p, q) -> h.image("moby", group("^/([0-9]+)_view\\.jpg$", p)));
        route("moby.to", (h, p, q) -> {
            String id = group("^/([0-9a-zA-Z]+):medium$", p);
            if (id != null) {
                return h.image("moby", id);
            }
            id = group("^/([0-9a-zA-Z]+)$", p);
            return id != null && h.has("moby", id) ? redirect("http://www.mobypicture.com/user/mobyuser/view/" + id) : null;
        });
        route("img.ly", (h, p, q) -> h.image("imgly", group("^/show/medium/([0-9a-zA-Z]+)$", p)));
        route("yfrog.com", (h, p, q) -> h.image("yfrog", group("^/([0-9a-zA-Z]+):iphone$", p)));
        route("p.twipple.jp", (h, p, q) -> h.image("twipple", group("^/show/large/([^/.]+)$", p)));
        route("twitgoo.com", (h, p, q) -> h.image("twitgoo", group("^/([0-9a-zA-Z]+)/img$", p)));
        route("jigokuno.com", (h, p, q) -> p.equals("/") && h.has("misawa", q.get("eid"))
                ? page("<div><img class=\"pict\" height=\"300\" src=\"http://jigokuno.img.jugem.jp/" + q.get("eid")
                        + "_1.png\" width=\"300\" alt=\"misawa\" /></div>") : null);
        route("jigokuno.img.jugem.jp", (h, p, q) -> h.image("misawa", group("^/([0-9]+)_1\\.png$", p)));
        route("8796.jp", (h, p, q) -> h.image("hanakuro", group("^/t/([^/]+)\\.jpg$", p)));
        route("fxc.am www.fxc.am", (h, p, q) -> {
            String id = group("^/p/([0-9a-zA-Z]+)$", p);
            if (id != null) {
                return h.has("fxcamera", id) ? page("<meta property=\"og:image\" content=\"http://fxc.am/img/" + id + ".jpg\">") : null;
            }
            return h.image("fxcamera", group("^/img/([0-9a-zA-Z]+)\\.jpg$", p));
        });
        route("pics.brizzly.com", (h, p, q) -> h.image("brizzly", group("^/thumb_lg_([0-9a-zA-Z]+)\\.jpg$", p)));
        route("decoty.jp", (h, p, q) -> p.equals("/api/GetMessageImage") ? h.image("decoty", q.get("m")) : null);
        route("api.plixi.com tweetphotoapi.com", (h, p, q) -> {
            String url = q.get("url");
            if (!p.equalsIgnoreCase("/api/tpapi.svc/imagefromurl") || url == null) {
                return null;
            }
            Matcher m = match("^http://(plixi\\.com/p|lockerz\\.com/s|tweetphoto\\.com)/([0-9a-zA-Z]+)/?$", url);
            return m == null ? null : h.image(m.group(1).replaceAll("\\..*", ""), m.group(2));
        });
        route("via.me", (h, p, q) -> h.image("viame", group("^/-(.+)/thumb/r600x600$", p)));
        route("lightbox.com", (h, p, q) -> {
            String id = group("^/([0-9a-zA-Z]+)$", p);
            if (id != null) {
                return h.has("lightbox", id) ? page("<a href=\"/\">lightbox</a>\n<img src=\"http://lightbox.com/photos/"
                        + id + "_lrg.jpg\" />") : null;
            }
            return h.image("lightbox", group("^/photos/([0-9a-zA-Z]+)_lrg\\.jpg$", p));
        });
        route("photomemo.jp", (h, p, q) -> {
            String id = group("^/[^/]+/([0-9]+)/?$", p);
            if (id != null) {
                return h.has("photomemo", id) ? page("<img src=\"/show_image/show_image/" + id + ".jpg\">") : null;
            }
            return h.image("photomemo", group("^/show_image/show_image/([0-9]+)\\.jpg$", p));
        });
        route("picplz.com", (h, p, q) -> {
            String id = group("^/([0-9a-zA-Z]+)$", p);
            if (id != null) {
                return h.has("picplz", id) ? redirect("http://picplz.com/user/someone/pic/" + id + "/") : null;
            }
            id = group("^/user/[^/]+/pic/([0-9a-zA-Z]+)/$", p);
            if (id != null) {
                return h.has("picplz", id) ? page("{\"pic\": {\"large_url\": \"http://picplz.com/" + id + "/thumb/800\"}}") : null;
            }
            return h.image("picplz", group("^/([0-9a-zA-Z]+)/thumb/800$", p));
        });
        route("posterous.com", (h, p, q) -> {
            if (p.equals("/api/getpost")) {
                return h.has("postly", q.get("id"))
                        ? xml("<rsp stat=\"ok\"><post><url>http://post.ly/" + q.get("id") + "</url><link>http://someone.posterous.com/"
                                + q.get("id") + "</link><media><type>image</type><medium><url>http://posterous.com/getfile/"
                                + q.get("id") + ".jpg</url></medium></media></post></rsp>")
                        : xml("<rsp stat=\"fail\"><err code=\"3001\" msg=\"Invalid post id\"/></rsp>");
            }
            return h.image("postly", group("^/getfile/([0-9a-zA-Z]+)\\.jpg$", p));
        });
        route("streamzoo.com", (h, p, q) -> {
            String id = group("^/i/([0-9a-zA-Z]+)$", p);
            if (id != null) {
                return h.has("streamzoo", id) ? page("<meta property=\"og:" + (h.isVideo("streamzoo", id) ? "video" : "image")
                        + "\" content=\"http://streamzoo.com/media/" + id + (h.isVideo("streamzoo", id) ? ".mp4" : ".jpg") + "\" />") : null;
            }
            return h.image("streamzoo", group("^/media/([0-9a-zA-Z]+)\\.jpg$", p));
        });
        route("pbs.twimg.com", (h, p, q) -> h.image("twitter", group("^/media/([0-9a-zA-Z]+)\\.png:large$", p)));
        route("twitpic.com", (h, p, q) -> h.image("twitpic", group("^/show/iphone/([0-9a-zA-Z]+)$", p)));
        route("vine.co", (h, p, q) -> {
            Matcher m = match("^/v/([0-9a-zA-Z]+)(/embed/simple)?$", p);
            if (m == null || !h.has("vine", m.group(1))) {
                return null;
            }
            String mp4 = "//v.cdn.vine.co/r/videos/" + m.group(1) + ".mp4";
            return page(m.group(2) != null ? "<video><source src=\"" + mp4 + "\" type=\"video/mp4\"></video>"
                    : "<meta property=\"twitter:player:stream\" content=\"https:" + mp4 + "\">");
        });
        route("instagram.com www.instagram.com", (h, p, q) -> {
            Matcher m = match("^/p/([^/]+)(/media)?/?$", p);
            if (m == null || !h.has("instagram", m.group(1))) {
                return null;
            }
            if (m.group(2) != null) {
                return redirect("https://scontent.cdninstagram.com/" + m.group(1) + ".jpg");
            }
            return page(h.isVideo("instagram", m.group(1)) ? "<meta property=\"og:video\" content=\"https://scontent.cdninstagram.com/"
                    + m.group(1) + ".mp4\" />" : "<meta property=\"og:image\" content=\"https://scontent.cdninstagram.com/"
                    + m.group(1) + ".jpg\" />");
        });
        route("scontent.cdninstagram.com", (h, p, q) -> h.image("instagram", group("^/([^/]+)\\.jpg$", p)));
    }

    /** Answers a request for one of the hosts; unknown pages and gone images are 404. */
    Resp handle(String host, String path, String rawQuery) {
        synchronized (this) {
            requests.add(host + path + (rawQuery == null ? "" : "?" + rawQuery));
        }
        Map<String, String> query = new java.util.LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Resp r = ROUTES.get(host).answer(this, path, query);
        return r != null ? r : Resp.text(404, "<html><head><title>Page not found</title></head></html>", "text/html");
    }

    private boolean has(String service, String id) {
        return id != null && media.containsKey(service + "/" + id);
    }

    private boolean isVideo(String service, String id) {
        Media m = media.get(service + "/" + id);
        return m != null && m.video;
    }

    private Resp image(String service, String id) {
        Media m = id == null ? null : media.get(service + "/" + id);
        // Every image is answered as PNG bytes with type image/png, even at paths ending .jpg or
        // .jpeg, where a real host such as Flickr's static server sends JPEG.
        return m == null || m.video ? null : new Resp(200, m.png, "image/png");
    }

    private static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    private static String group(String regex, String s) {
        Matcher m = match(regex, s);
        return m == null ? null : m.group(1);
    }

    private static Resp page(String body) {
        return Resp.text(200, "<html><head>\n" + body + "\n</head><body></body></html>", "text/html; charset=utf-8");
    }

    private static Resp xml(String body) {
        return Resp.text(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body, "text/xml; charset=utf-8");
    }

    private static Resp redirect(String location) {
        Resp r = new Resp(302, new byte[0], null);
        r.headers.put("Location", location);
        return r;
    }
}
