/*
 * Holds the shared list cache in one lazily created instance: getInstance builds it on the first
 * call and returns that same object on every later call.
 */
package jp.r246.twicca.listcache;

import jp.r246.twicca.lists.adapter.ListItemStore;

/**
 * リストキャッシュをおく共有保存場所
 */
public final class SharedListsHolder extends ListItemStore {
    private static SharedListsHolder instance;

    /**
     * シングルトンオブジェクトを生成する
     * 
     * @return このクラスのインスタンス
     */
    public static SharedListsHolder getInstance () {
        if (instance == null) {
            instance = new SharedListsHolder();
        }

        return instance;
    }

}
