/*
 * Issues HTTP GET and form-encoded POST requests through HttpURLConnection, following a limited
 * number of 301/302 redirects by reissuing the request to the Location header. Each call keeps its
 * open connection in an instance field so that disconnect can close it later. Each call also
 * publishes the finished HttpResponse2 in a static field, readable through getLastResponse and
 * shared by every instance. The returned content stream is read from that same connection, which
 * disconnect closes.
 */
package jp.r246.twicca.http;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.net.ConnectionUtils;
import jp.r246.twicca.net.UrlEncoder;

/**
 * HttpURLConnection を使ってGET/POSTを行うクラス
 *
 */
public final class HttpClient
{
// region フィールド

    /**
     * エンドポイント用URLコネクション
     */
    private HttpURLConnection connection = null;

    /**
     * 現在までのリダイレクト回数
     */
    private int redirectCount = 0;

    /**
     * HTTP通信の設定
     */
    private HttpConfig config;

    /**
     * 直近に取得したレスポンス
     */
    private static HttpResponse2 lastResponse = null;

// endregion

// region プロパティ
    /**
     * 直近に取得したレスポンス
     */
    public static HttpResponse2 getLastResponse() {
        // Shared across all instances and threads; it holds whichever get2 or post call finished
        // last.
        return lastResponse;
    }

// endregion

// region コンストラクタ

    /**
     * インスタンス化
     */
    public HttpClient() {
        config = new HttpConfig();
    }

    /**
     * インスタンス化 設定はconfigのものを使用します
     * @param config HTTP通信の設定
     */
    public HttpClient(HttpConfig config) {
        this.config = config;
    }

// endregion

// region 公開メソッド

// region public

    /**
     * GETでレスポンスを取得
     * @param url Javaで処理できるURL文字列
     * @return HttpResponseオブジェクト
     * @throws java.io.IOException HTTP通信処理上の問題
     */
    public final HttpResponse2 get2(String url) throws IOException {
        HttpResponse2 response;
        // Each pass opens a new connection. A 301 or 302 with a Location header loops again with
        // that URL while redirectCount is below config.maxRedirects, and every other case breaks
        // out. With the default maxRedirects of 1, a redirect that leads to a second redirect
        // returns the second 302 response.
        while (true) {
            response = new HttpResponse2();
            // HTTPコネクションを用意
            connection = (HttpURLConnection) ConnectionUtils.openConnection(new URL(url));
            connection.setUseCaches(false);

            // GETメソッドを指定
            connection.setRequestMethod("GET");


            if (config.userAgent != null) {
                // UserAgent
                connection.setRequestProperty("User-Agent", config.userAgent);
            } else {
                connection.setRequestProperty("User-Agent", AppConstants.userAgent);
            }
            if (config.referer != null) {
                connection.setRequestProperty("Referer", config.referer);
            }

            // GET waits up to 60 seconds each for connecting and reading; post uses five minutes.
            connection.setReadTimeout(1000 * 60);
            connection.setConnectTimeout(1000 * 60);

            // HTTP通信を実行
            connection.connect();

            // レスポンスを取得
            response.statusCode = connection.getResponseCode();

            if (response.statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || response.statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                if (redirectCount < config.maxRedirects) {
                    redirectCount++;
                    // リダイレクトの場合は、新しいURLで再リクエスト
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    if (headers.containsKey("Location")) {
                        // Only the first value of the Location header is used.
                        url = headers.get("Location").get(0);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        // Only 200 and 201 read the body stream; any other status, including 204 or an unfollowed
        // redirect, reads the error stream, which can be null.
        if (response.statusCode == HttpURLConnection.HTTP_OK || response.statusCode == HttpURLConnection.HTTP_CREATED) {
            // 正常なら
            response.content = connection.getInputStream();
        } else {
            // エラーなら
            response.content = connection.getErrorStream();
        }
        // 最後に処理したURL
        response.url = connection.getURL().toString();

        // Content-Typeのセット
        try {
            response.contentType = connection.getHeaderField("Content-Type");
        } catch (Exception e) {
            response.contentType = null;
        }

        // HTTPヘッダ一覧を保持
        Map<String, List<String>> headers = connection.getHeaderFields();
        // Header names are lower-cased with Locale.US so lookups do not depend on the server's
        // casing or the device locale. The status line appears under a null name and is skipped.
        // Only the first value of a repeated header is kept.
        for (String name : headers.keySet()) {
            String value = headers.get(name).get(0);
            if (name != null) {
                response.headers.put(name.toLowerCase(Locale.US), value);
            }
        }

        // 直近の結果をセット
        lastResponse = response;
        // Reset here on normal return, so the next call on this instance starts its redirect
        // budget at zero.
        redirectCount = 0;
        return response;
    }

    /**
     * POSTでレスポンスを取得
     * @param url   Javaで処理できるURL文字列
     * @param param 引数
     * @return HttpResponseオブジェクト
     * @throws IOException HTTP通信処理上の問題
     */
    public final HttpResponse2 post(String url, List param) throws IOException {
        HttpResponse2 response;
        while (true) {
            response = new HttpResponse2();

            // HTTPコネクションを用意
            connection = (HttpURLConnection) ConnectionUtils.openConnection(new URL(url));
            connection.setUseCaches(false);
            // Required before getOutputStream so the request body can be written.
            connection.setDoOutput(true);

            // POSTメソッドを指定
            connection.setRequestMethod("POST");

            if (config.userAgent != null) {
                // UserAgent
                connection.setRequestProperty("User-Agent", config.userAgent);
            } else {
                connection.setRequestProperty("User-Agent", AppConstants.userAgent);
            }

            connection.setReadTimeout(5 * 60 * 1000);
            connection.setConnectTimeout(5 * 60 * 1000);

            // HTTP通信を実行
            connection.connect();

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            StringBuffer buf = new StringBuffer();
            // Builds name=value pairs joined by &, with each side URL-encoded; param must hold
            // only NameValuePair objects or the cast throws.
            for (Object aParam : param) {
                NameValuePair p = (NameValuePair) aParam;
                if (buf.length() > 0) {
                    buf.append("&");
                }
                buf.append(UrlEncoder.encode(p.name));
                buf.append("=");
                buf.append(UrlEncoder.encode(p.value));
            }
            wr.write(buf.toString());

            wr.flush();
            // Closing the writer finishes the body before getResponseCode reads the response.
            wr.close();

            // レスポンスを取得
            response.statusCode = connection.getResponseCode();

            if (response.statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || response.statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // A redirected POST is resent as a POST to the new URL with the same body, since
                // the whole loop, body writing included, repeats.
                if (redirectCount < config.maxRedirects) {
                    // リダイレクトの場合は、そのまま対応
                    redirectCount++;
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    if (headers.containsKey("Location")) {
                        url = headers.get("Location").get(0);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        // Unlike get2, any 2xx status counts as success here through isSuccess.
        if (response.isSuccess()) {
            // 正常なら
            response.content = connection.getInputStream();
        } else {
            // エラーなら
            response.content = connection.getErrorStream();
        }

        // HTTPヘッダ一覧を保持
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (String name : headers.keySet()) {
            String value = headers.get(name).get(0);
            if (name != null) {
                response.headers.put(name.toLowerCase(Locale.US), value);
            }
        }

        // 最後に処理したURL
        response.url = connection.getURL().toString();

        // Content-Typeのセット
        try {
            response.contentType = connection.getHeaderField("Content-Type");
        } catch (Exception e) {
            response.contentType = null;
        }

        // レスポンスを返す
        lastResponse = response;
        redirectCount = 0;
        return response;
    }

    /**
     * HTTPコネクションを切断します。
     */
    public final void disconnect() {
        try {
            // コネクションを切断
            if (connection != null) {
                connection.disconnect();
                // Cleared so that a repeated call does nothing.
                connection = null;
            }
        } catch (Exception e) {
            // とりあえず例外は無視
        }
    }

// endregion

// endregion
}
