/*
 * Finds the media for a post by fetching its page with a fixed desktop-browser user agent and
 * reading the body as one string. If an og:video meta tag is present, its content URL becomes a
 * type-2 item. Otherwise, for paths shaped like /p/<code>, a /media/ URL is built and returned as
 * a type-1 item. Network and parsing errors are swallowed, so a failure yields an empty list.
 */
package jp.r246.twicca.preview.extractors;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpConfig;
import jp.r246.twicca.http.HttpResponse2;

public final class InstagramExtractor extends MediaExtractor {

    /**
     * Matches a path such as /p/abc123 or /p/abc123/, capturing abc123; nothing may follow the
     * code.
     */
    public static final Pattern pattern = Pattern.compile("^/p/([^/]+)/?\\z");

    public InstagramExtractor(Uri uri) {
        super(uri);
    }

    @Override
    public final ArrayList extract(Uri uri) {

        ArrayList<MediaItem> itemList = new ArrayList<>();
        String urlString = uri.toString();
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36";
        HttpClient httpClient = new HttpClient(httpConfig);

        try {
            HttpResponse2 response = httpClient.get2(urlString);
            if (response.isSuccess()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);  // 8kb buffer
                StringBuffer sb = new StringBuffer();
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine drops line terminators, so the lines are joined with no separator
                    // between them.
                    sb.append(line);
                }
                br.close();

                String srcStr2 = sb.toString();
                String prefix = "<meta property=\"og:video\" content=\"";

                if (srcStr2.contains(prefix)) {
                    int index = srcStr2.indexOf(prefix);
                    index += prefix.length();
                    int indexEnd = srcStr2.indexOf("\"", index);
                    String videoUrl = srcStr2.substring(index, indexEnd);
                    itemList.add(new MediaItem(this, Uri.parse(videoUrl), 2));
                }
                else {
                    // return images by permlink
                    List<String> ss = uri.getPathSegments();
                    if (ss.size() >= 2) {
                        if ("p".equals(ss.get(0))) {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("https://instagram.com/");
                            sb2.append("p/");
                            sb2.append(ss.get(1));
                            sb2.append("/media/");

                            itemList.add(new MediaItem(this, Uri.parse(sb2.toString()), 1));
                        }
                    }
                }
            }

        }
        catch (IOException e) {

        }
        catch (Exception e) {

        }
        finally {
            try {
                // Disconnects on every path, including after exceptions; disconnect errors are
                // ignored.
                httpClient.disconnect();
            }
            catch (Exception e) {

            }
        }

        return itemList;
    }

}
