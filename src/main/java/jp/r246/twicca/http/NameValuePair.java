package jp.r246.twicca.http;

import java.io.Serializable;

/**
 * POSTパラメータの項目名と項目値の組
 *
 */
public final class NameValuePair implements Serializable
{
// region フィールド

    /**
     * 項目名
     */
    public String name;

    /**
     * 項目値
     */
    public String value;

// endregion

// region コンストラクタ

    /**
     * インスタンス化
     * @param name  項目名
     * @param value 項目値
     */
    public NameValuePair(String name, String value) {
        // Nothing is checked here. post() passes name and value to UrlEncoder exactly as given.
        this.name = name;
        this.value = value;
    }

// endregion
}
