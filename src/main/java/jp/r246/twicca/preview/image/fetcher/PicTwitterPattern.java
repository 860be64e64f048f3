/*
 * Finds the preview image for a photo link inside a status. The photo URL passed as tweetUrl is
 * split into screen name, status id and photo digits. The response body is read in full, parsed as
 * JSON into a Tweet by TweetParser, and the Tweet's extras are searched for an entry whose first
 * string yields the same three captures. That entry's third string is returned as the preview URL.
 */
package jp.r246.twicca.preview.image.fetcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.timelines.model.StringTriple;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONObject;

public final class PicTwitterPattern extends RequestTask {
    /**
     * Anchored at the start. Both tweetUrl and each extras entry go through this same pattern, so
     * their captures compare like for like.
     */
    public static Pattern twitterPattern = Pattern.compile(
            "^https?://twitter\\.?com/(?:#!/)?([0-9a-zA-Z_]+?)/status(?:es)?/([0-9]+?)/photo/([0-9]+?)/?"
            );

    private String tweetUrl;

    @Override
    protected final String parse(InputStream stream) {
        final StringBuffer sb = new StringBuffer();
        // The URL is checked before the stream is touched; a non-matching URL returns null without
        // reading the body.
        final Matcher m = twitterPattern.matcher(this.tweetUrl);

        String screenName = null;
        String tweetId = null;
        String photoId = null;

        if (m.find()) {
            screenName = m.group(1);
            tweetId    = m.group(2);
            photoId    = m.group(3);
        } else {
            return null;
        }

        BufferedReader in = null;
        String previewUrl = null;

        try {
            in = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8192);
            String line = null;

            while (null != (line = in.readLine())) {
                // Lines are joined without separators, which keeps the JSON parseable as long as
                // no string value spans lines.
                sb.append(line);
            }

            in.close();

            JSONObject json = new JSONObject(sb.toString());
            Tweet status = TweetParser.parseStatusWithQuotes(json, false);

            Iterator iterator = status.extras.keySet().iterator();
            while (iterator.hasNext()) {
                StringTriple element = (StringTriple) status.extras.get(iterator.next());

                // Entries that lack a first or third string are skipped, so they can never match.
                if (element.first == null || element.third == null) continue;

                Matcher matcher = twitterPattern.matcher(element.first);

                // All three captures must be equal for the entry to be accepted.
                if (matcher.find() &&
                        screenName.equals(matcher.group(1)) &&
                        tweetId.equals(matcher.group(2)) &&
                        photoId.equals(matcher.group(3)))
                {
                    previewUrl = element.third;
                    break;
                }
            }

        } catch (Exception ex) { }

        // Stays null when no entry matches or when reading or parsing throws.
        return previewUrl;
    }

    protected PicTwitterPattern(ResultCallback listener, String url, String tweetUrl) {
        super(listener, url);
        this.tweetUrl = tweetUrl;
    }
}
