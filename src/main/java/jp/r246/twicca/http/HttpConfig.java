package jp.r246.twicca.http;

/**
 * HTTP通信時の設定
 *
 */
public final class HttpConfig
{
// region フィールド

    /**
     * User-Agent (nullなら既定値を使用)
     */
    public String userAgent = null;

    /**
     * Referer (nullなら送らない)
     */
    public String referer = null;

    /**
     * リダイレクトを追う最大回数
     */
    public int maxRedirects = 1;

// endregion

// region コンストラクタ

    public HttpConfig() { }

// endregion
}
