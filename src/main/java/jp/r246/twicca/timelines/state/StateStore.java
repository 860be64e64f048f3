/*
 * Common interface for timeline state storage: callers read and set the latest id, read id and
 * scroll position, then call save to persist them.
 */
package jp.r246.twicca.timelines.state;

/**
 * 状態保存系
 */
public abstract class StateStore {
    public abstract long getLatestId();

    public abstract void setScrollPosition(int position);

    public abstract void setLatestId(long newId);

    public abstract long getReadId();

    public abstract void setReadId(long readId);

    public abstract int getScrollPosition();

    public abstract void save();
}
