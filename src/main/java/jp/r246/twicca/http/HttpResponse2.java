package jp.r246.twicca.http;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 戻り値用のクラス
 *
 */
public final class HttpResponse2
{
// region フィールド

    /**
     * HTTP 200 OK
     */
    public static int statusOk = 200;

    /**
     * HTTP 201 Created
     */
    public static int statusCreated = 201;

    /**
     * HTTP 400 Bad Request
     */
    public static int statusBadRequest = 400;

    /**
     * HTTP 401 Unauthorized
     */
    public static int statusUnauthorized = 401;

    /**
     * HTTP 403 Forbidden
     */
    public static int statusForbidden = 403;

    /**
     * HTTP 404 Not Found
     */
    public static int statusNotFound = 404;

    /**
     * HTTP 500 Internal Server Error
     */
    public static int statusServerError = 500;

    /**
     * HTTPステータスコード
     */
    public int statusCode = -1;

    /**
     * HTTPコンテンツ
     */
    public InputStream content;

    /**
     * 最後にアクセスした実際のURL
     */
    public String url;

    /**
     * MIMEタイプ
     */
    public String contentType;

    /**
     * HTTPヘッダhashmap (キーは小文字)
     */
    public HashMap headers = new HashMap();

// endregion

// region プロパティ

    /**
     * いずれかの正常終了コードを受信しているか
     * @return boolean
     */
    public final boolean isSuccess() {
        // Subtracting the remainder rounds down to the hundreds, e.g. 204 becomes 200. The value
        // -1 means no status has been read yet.
        return statusCode != -1 && statusCode - statusCode % 100 == statusOk;
    }

    /**
     * いずれかのエラーコードを受信しているか
     * @return boolean
     */
    public final boolean isError() {
        // This is true for any 4xx or 5xx code, e.g. 503 becomes 500.
        return (statusCode != -1 && statusCode - statusCode % 100 == statusBadRequest)
                || (statusCode != -1 && statusCode - statusCode % 100 == statusServerError);
    }

// endregion

// region コンストラクタ

    /**
     * インスタンス化
     */
    public HttpResponse2() { }

// endregion
}
