/*
 * Scrapes a video URL from a page fetched with a fixed desktop-browser user agent, read as one
 * joined string. A "Page not found" title gives no items. URLs ending in postcard or simple take
 * the first <source src=" value and prefix it with https:. Other URLs take the content of the
 * twitter:player:stream meta tag. Every found URL becomes a type-2 item, and any exception,
 * including a failed substring on unexpected markup, leaves the list empty.
 */
package jp.r246.twicca.preview.extractors;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpConfig;
import jp.r246.twicca.http.HttpResponse2;

public final class TwitterPageExtractor extends MediaExtractor {

    public static Pattern pattern = Pattern.compile("^https?://twitter\\.?com/(?:#!/)?([0-9a-zA-Z_]+?)/status(?:es)?/([0-9]+?)/photo/([0-9]+?)/?");

    public TwitterPageExtractor(Uri uri) {
        super(uri);
    }

    @Override
    public final ArrayList extract(Uri uri) {

        ArrayList<MediaItem> itemList = new ArrayList<>();
        String url = uri.toString();
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36";
        HttpClient httpClient = new HttpClient(httpConfig);

        try {
            HttpResponse2 response = httpClient.get2(url);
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

                String srcStr = sb.toString();
                if (srcStr.contains("<title>Page not found")) {
                    // page not found
                }
                else if (url.endsWith("postcard") || url.endsWith("simple")) {
                    int index = srcStr.indexOf("<source src=\"");
                    String preMp4url = srcStr.substring(index + 13, srcStr.indexOf("\" type", index));
                    String mp4url = "https:" + preMp4url;
                    itemList.add(new MediaItem(this, Uri.parse(mp4url), 2));
                }
                else if (url.endsWith("embed") && url.endsWith("/")) {
                    // nothing to extract
                }
                else {
                    int index = srcStr.indexOf("property=\"twitter:player:stream\"");
                    int indexStart = srcStr.indexOf("content=\"", index) + "content=\"".length();
                    int indexEnd = srcStr.indexOf("\">", index);

                    String mp4url = srcStr.substring(indexStart, indexEnd);
                    itemList.add(new MediaItem(this, Uri.parse(mp4url), 2));
                }
            }


        }
        catch (IOException e) {

        }
        catch (Exception e) {

        }
        finally {
            try {
                // Always attempted once extraction ends; disconnect errors are ignored.
                httpClient.disconnect();
            }
            catch (Exception e) {

            }
        }

        return itemList;
    }
}
