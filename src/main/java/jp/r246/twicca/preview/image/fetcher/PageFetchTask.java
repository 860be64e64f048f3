/*
 * Applies a caller-supplied regex to each line of a UTF-8 response and returns the chosen capture
 * group from the first matching line. The three-argument constructor defaults to group 1.
 */
package jp.r246.twicca.preview.image.fetcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PageFetchTask extends RequestTask {
    /**
     * Matched against one line at a time, so a match cannot span lines.
     */
    private Pattern pattern;
    private int group;

    public PageFetchTask(ResultCallback listener, String url, Pattern pattern) {
        this(listener, url, pattern, 1);
    }

    public PageFetchTask(ResultCallback listener, String url, Pattern pattern, int group) {
        super(listener, url);

        this.pattern = pattern;
        // Must be a group index that the pattern defines; otherwise group() throws, the exception
        // is swallowed and the result stays null.
        this.group = group;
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
                Matcher m = pattern.matcher(line);

                // The first matching line wins, and the remaining lines are never read.
                if (m.find()) {
                    result = m.group(this.group);
                    break;
                }
            }

        } catch (Exception ex) {
        } finally {
            try {
                sr.close();
                in.close();
                stream.close();
            } catch (Exception e) { /* NOP */ }
        }

        return (result);
    }
}
