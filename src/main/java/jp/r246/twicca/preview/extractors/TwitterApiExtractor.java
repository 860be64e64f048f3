/*
 * Resolves a tweet photo URL to its media. It matches the URL, requests the tweet through an
 * OAuth-signed status-show call, parses the JSON with TweetParser, and turns each entity pair into
 * an item. Entities whose second value is "animated_gif" become type 2, and all others type 1. A
 * URL that does not match returns an empty list without network access, and any request or parse
 * error also leaves the list empty.
 */
package jp.r246.twicca.preview.extractors;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.timelines.model.StringPair;

import org.json.JSONException;
import org.json.JSONObject;

public final class TwitterApiExtractor extends MediaExtractor {

    public static Pattern pattern = Pattern.compile("^https?://twitter\\.?com/(?:#!/)?([0-9a-zA-Z_]+?)/status(?:es)?/([0-9]+?)/photo/([0-9]+?)/?");

    public TwitterApiExtractor(Uri uri) {
        super(uri);
    }

    @Override
    public final ArrayList extract(Uri uri) {

        ArrayList<MediaItem> itemList = new ArrayList<>();
        String url = uri.toString();
        Matcher matcher = pattern.matcher(url);

        // find rather than matches, so text after the optional trailing slash is accepted.
        if (matcher.find()) {
            String screenName = matcher.group(1);
            String tweetId = matcher.group(2);
            String photoIndex = matcher.group(3);

            OAuthSigner oAuthSigner = OAuthSigner.create();

            HttpClient httpClient = new HttpClient();
            try {
                // The digits are parsed as a long; a value beyond the long range throws
                // NumberFormatException, which the generic catch absorbs.
                String tweetUri = oAuthSigner.buildSignedUrl("GET", TwitterEndpoints.statusShowUrl(Long.valueOf(tweetId)));
                HttpResponse2 response = httpClient.get2(tweetUri);
                if (response.isSuccess()) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);  // 8kb buffer
                    StringBuffer sb = new StringBuffer();
                    while (true) {
                        String line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        sb.append(line);
                    }
                    br.close();

                    JSONObject json = new JSONObject(sb.toString());
                    // In each pair, first is parsed as the media URL and second is compared
                    // against the media kind.
                    for (StringPair ss : (List<StringPair>) TweetParser.parseStatusWithQuotes(json, false).entities) {
                        if (ss.second.equals("animated_gif")) {
                            itemList.add(new MediaItem(this, Uri.parse(ss.first), 2));
                        }
                        else {
                            itemList.add(new MediaItem(this, Uri.parse(ss.first), 1));
                        }
                    }
                }
            }
            catch (IOException e) {

            }
            catch (JSONException e) {

            }
            catch (Exception e) {

            }
            finally {
                try {
                    // Runs after success or failure; disconnect errors are ignored.
                    httpClient.disconnect();
                }
                catch (Exception e) {

                }
            }

        }

        return itemList;
    }
}
