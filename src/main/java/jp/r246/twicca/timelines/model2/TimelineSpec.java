package jp.r246.twicca.timelines.model2;

/**
 * Holds a timeline's label, kind and size as plain mutable fields.
 */
public final class TimelineSpec {

	public String label;
	public int kind;
	public int size;
	
}
