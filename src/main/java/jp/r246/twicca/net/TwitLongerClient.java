/*
 * Posts a message to a remote long-post service and reads one back over HTTP, pulling fields out
 * of the XML-like replies with regular expressions. postMessage sends form parameters to POST_URL
 * and returns the text between the short tags. readPost fetches READ_URL plus that id and returns
 * the content and user in a map. Each call opens its own HttpClient and disconnects it in finally.
 * Every exception is swallowed, so null is the only failure signal.
 */
package jp.r246.twicca.net;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.http.NameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitLongerClient {

    /** API Key for twicca. */
    private static final String API_KEY = "YOUR_TWITLONGER_API_KEY";
    private static final String POST_URL = "http://www.twitlonger.com/api_post";
    private static final String READ_URL = "http://www.twitlonger.com/api_read/";

    /**
     * Lookbehind and lookahead keep the tags out of group(); DOTALL lets the text span lines, the
     * greedy .+ reaches the last closing tag, and an empty element does not match.
     */
    private static final Pattern shortPattern = Pattern.compile("(?<=<short>).+(?=</short>)",Pattern.DOTALL);
    private static final Pattern contentPattern = Pattern.compile("(?<=<content>).+(?=</content>)",Pattern.DOTALL);
    private static final Pattern userPattern = Pattern.compile("(?<=<user>).+(?=</user>)",Pattern.DOTALL);

    public static String postMessage(String message, String username, String inReplyId, String inReplyUsername) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new NameValuePair("application", "twicca"));
        parameters.add(new NameValuePair("api_key", API_KEY));
        parameters.add(new NameValuePair("username", username));
        parameters.add(new NameValuePair("message", message));
        // Reply id and reply user are sent only when non-null.
        if (inReplyId != null) {
            parameters.add(new NameValuePair("in_reply", inReplyId));
        }
        if (inReplyUsername != null) {
            parameters.add(new NameValuePair("in_reply_user", inReplyUsername));
        }

        String shortId = null;
        HttpClient client = null;
        try {
            client = new HttpClient();
            HttpResponse2 response = client.post(POST_URL, parameters);

            int statusCode = response.statusCode;
            // Only status 200 or 201 is parsed; any other status leaves the result null.
            if (statusCode == HttpURLConnection.HTTP_OK
                    || statusCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                StringBuffer buffer = new StringBuffer();
                String line;
                // readLine strips line breaks and none are added back, so the lines of a
                // multi-line reply are joined together.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                Matcher matcher = shortPattern.matcher(buffer.toString());
                // Null when the reply has no short element.
                String found = matcher.find() ? matcher.group() : null;

                reader.close();
                shortId = found;
            }
        } catch (Exception ignore) {
            // NOP
        } finally {
            try {
                // If the HttpClient constructor threw, client is null and the NullPointerException
                // raised here is swallowed as well.
                client.disconnect();
            } catch (Exception ignore) {
                // NOP
            }
        }
        return shortId;
    }

    public static HashMap<String, String> readPost(String shortId) {
        HashMap<String, String> response = new HashMap<String, String>();
        // shortId is appended to the path as given, without encoding.
        String url = READ_URL + shortId;

        HttpClient client = null;
        try {
            client = new HttpClient();
            HttpResponse2 getResponse = client.get2(url);
            if (getResponse.isSuccess()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(getResponse.content, "UTF-8"), 8192);
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Unlike postMessage, newlines are kept, so multi-line content survives.
                    buffer.append(line).append('\n');
                }
                reader.close();
                
                Matcher matcher;

                // Content is looked up first and user only after content matched; if either is
                // missing the result becomes null, so callers get both keys or null.
                matcher = contentPattern.matcher(buffer.toString());
                if (matcher.find()) {
                	response.put("content", matcher.group());
                	matcher = userPattern.matcher(buffer.toString());
                	if (matcher.find()) {
                		response.put("user", matcher.group());
                	} else {
                		response = null;
                	}
                } else {
                	response = null;
                }
            } else {
                response = null;
            }
        } catch (Exception ignore) {
        	// Any exception, including a failed read, yields null.
        	response = null;
        } finally {
            try {
                client.disconnect();
            } catch (Exception ignore) {
                // NOP
            }
        }
        
        return response;
    }

}
