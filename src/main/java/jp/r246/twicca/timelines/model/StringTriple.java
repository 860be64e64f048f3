/*
 * A serializable triple of three public, mutable string fields.
 */
package jp.r246.twicca.timelines.model;

import java.io.Serializable;

public final class StringTriple implements Serializable {
    public String first;
    public String second;
    public String third;
}
