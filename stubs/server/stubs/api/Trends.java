/*
 * Stand-in for the microblogging service's trends (API 1 trends/:woeid, trends/daily,
 * trends/weekly and trends/available; API 1.1 trends/place and trends/available): trends are
 * counted from the hashtags of the tweets the store holds, a place's from the tweets of users
 * whose profile location names that place. Used by the tests and tries; it is not the real service.
 */
package stubs.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stubs.api.Store.Status;
import stubs.api.Store.User;

final class Trends {
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    /** The places with trends: woeid, name, country, country code, parent woeid, type code, type. */
    private static final Object[][] PLACES = {
        {1L, "Worldwide", "", null, 0L, 19, "Supername"},
        {23424856L, "Japan", "Japan", "JP", 1L, 12, "Country"},
        {1118370L, "Tokyo", "Japan", "JP", 23424856L, 7, "Town"},
        {15015370L, "Osaka", "Japan", "JP", 23424856L, 7, "Town"},
        {23424977L, "United States", "United States", "US", 1L, 12, "Country"},
        {2459115L, "New York", "United States", "US", 23424977L, 7, "Town"},
        {23424975L, "United Kingdom", "United Kingdom", "GB", 1L, 12, "Country"},
        {44418L, "London", "United Kingdom", "GB", 23424975L, 7, "Town"},
    };

    private final Store store;

    Trends(Store store) {
        this.store = store;
    }

    /** trends/available. */
    List<Object> available() {
        List<Object> out = new ArrayList<>();
        // Only these eight places are listed, while the real trends/available lists several
        // hundred.
        for (Object[] p : PLACES) {
            out.add(Json.obj("name", p[1], "country", p[2], "countryCode", p[3], "woeid", p[0],
                    "parentid", p[4], "placeType", Json.obj("code", p[5], "name", p[6]),
                    "url", "http://where.yahooapis.com/v1/place/" + p[0]));
        }
        return out;
    }

    /** trends/place?id= (1.1) and trends/:woeid (1): the last hour's trends of the place. */
    List<Object> place(Long woeid) {
        Object[] p = woeid == null ? null : find(woeid);
        if (p == null) {
            throw ApiServer.notFound();
        }
        long now = System.currentTimeMillis();
        String at = Store.date(now, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        return Json.arr(Json.obj("trends", top(p, now - HOUR, now + 1, true), "as_of", at, "created_at", at,
                "locations", Json.arr(Json.obj("name", p[1], "woeid", p[0]))));
    }

    /** trends/daily (the given UTC day) and trends/weekly (the seven days that end with it). */
    Map<String, Object> byDate(String date, boolean weekly) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long day;
        try {
            day = date == null ? System.currentTimeMillis() / DAY * DAY : f.parse(date).getTime();
        } catch (ParseException e) {
            throw ApiServer.badRequest("Invalid date");
        }
        long from = weekly ? day - 6 * DAY : day;
        String key = weekly ? f.format(day) : f.format(day) + " 00:00";
        return Json.obj("trends", Json.obj(key, top(PLACES[0], from, day + DAY, false)),
                "as_of", System.currentTimeMillis() / 1000);
    }

    private static Object[] find(long woeid) {
        for (Object[] p : PLACES) {
            if ((Long) p[0] == woeid) {
                return p;
            }
        }
        return null;
    }

    /** True when the user's location names the place, or a town of it (everyone is in Worldwide). */
    private static boolean inPlace(User u, Object[] place) {
        String where = u.location == null ? "" : u.location.toLowerCase(Locale.ROOT);
        if ((Long) place[0] == 1L || where.contains(((String) place[1]).toLowerCase(Locale.ROOT))) {
            return true;
        }
        for (Object[] town : PLACES) {
            if (town[4].equals(place[0]) && where.contains(((String) town[1]).toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** The ten hashtags used by the most tweets in [from, to), most used first. */
    private List<Object> top(Object[] place, long from, long to, boolean withUrl) {
        Map<String, String> shown = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        synchronized (store) {
            for (Status s : store.select(s -> s.createdAt >= from && s.createdAt < to)) {
                if (!inPlace(store.user(s.userId), place)) {
                    continue;
                }
                for (String tag : Store.hashtags(s.text)) {
                    String k = tag.toLowerCase(Locale.ROOT);
                    shown.putIfAbsent(k, tag);
                    counts.merge(k, 1, Integer::sum);
                }
            }
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort((a, b) -> counts.get(b) - counts.get(a));
        List<Object> out = new ArrayList<>();
        // At most ten trends, all of them hashtags; the real API 1.1 trends/place gives up to 50
        // topics, which need not be hashtags.
        for (String k : keys.subList(0, Math.min(10, keys.size()))) {
            String query = "%23" + shown.get(k);
            // There is no tweet_volume field, which the real API 1.1 puts on each trend.
            Map<String, Object> t = Json.obj("name", "#" + shown.get(k), "query", query,
                    "promoted_content", null, "events", null);
            if (withUrl) {
                t.put("url", "http://twitter.com/search?q=" + query);
            }
            out.add(t);
        }
        return out;
    }
}
