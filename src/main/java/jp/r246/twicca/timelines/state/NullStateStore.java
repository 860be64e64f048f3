/*
 * A StateStore that keeps nothing: setters and save do nothing, and every getter returns -1.
 */
package jp.r246.twicca.timelines.state;

/**
 * NONEな状態保存
 */
public final class NullStateStore extends StateStore {
    @Override
    public long getLatestId() {
        // -1 is returned whatever was set before.
        return -1;
    }

    @Override
    public void setScrollPosition(int position) {
        return;
    }

    @Override
    public void setLatestId(long newId) {
        return;
    }

    @Override
    public long getReadId() {
        return -1;
    }

    @Override
    public void setReadId(long readId) {
        return;
    }

    @Override
    public int getScrollPosition() {
        return -1;
    }

    @Override
    public void save() {
        return;
    }
}
