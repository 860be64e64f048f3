/*
 * Serializable holder for the three state values; each field starts at 0.
 */
package jp.r246.twicca.timelines.state;

import java.io.Serializable;

/**
 * 状態を持ってくだけのコンテナ
 */
public final class StateData implements Serializable {
    public long latestId;
    public long readId;
    public int scrollPosition;
}
