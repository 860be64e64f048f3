/*
 * A serializable pair of two public, mutable string fields.
 */
package jp.r246.twicca.timelines.model;

import java.io.Serializable;

public final class StringPair implements Serializable {
    public String first;
    public String second;
}
