/*
 * Scans an HTML page line by line for meta tags whose property is og:image or og:video, and
 * returns the first content value found. Each line is matched on its own, so a meta tag split
 * across lines is not seen.
 */
package jp.r246.twicca.preview.image.fetcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OpenGraph Preview Image Fetcher
 *
 */
public final class OpenGraphImageTask extends RequestTask {
    private static Pattern metaPattern = Pattern.compile("<meta[^>]+>", Pattern.CASE_INSENSITIVE);
    private static Pattern ogPropertyPattern = Pattern.compile("property=['\"]?og:(image|video)['\"]?",
            Pattern.CASE_INSENSITIVE);
    /**
     * The captured value stops at a quote or space, e.g. content='pic.jpg' yields pic.jpg.
     */
    private static Pattern contentPattern = Pattern.compile("content=['\"]?([^'\" ]+)['\"]?",
            Pattern.CASE_INSENSITIVE);

    public OpenGraphImageTask(ResultCallback listener, String url) {
        super(listener, url);
    }

    @Override
    protected final String parse(InputStream stream) {
        String result = null;
        InputStreamReader sr = null;
        BufferedReader in = null;

        try {
            sr = new InputStreamReader(stream, "UTF-8");
            in = new BufferedReader(sr, 8192);
            String line;

            while (null != (line = in.readLine())) {
                Matcher m = metaPattern.matcher(line);

                // The property and content patterns are searched only inside the current tag text,
                // so attribute order within the tag does not matter.
                while (m.find()) {
                    String token = m.group();
                    Matcher mp = ogPropertyPattern.matcher(token);

                    if (mp.find()) {
                        Matcher mc = contentPattern.matcher(token);

                        if (mc.find()) {
                            result = mc.group(1);
                        }
                    }

                    // This break and the one after the outer loop stop reading at the first hit.
                    if (result != null) break;
                }

                if (result != null) break;
            }

        } catch (Exception ex) {
        } finally {
            // Closes the reader chain and the stream, ignoring any error raised while closing.
            try {
                sr.close();
                in.close();
                stream.close();
            } catch (Exception e) { /* NOP */ }
        }

        return (result);
    }
}
