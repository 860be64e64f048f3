/*
 * Serializable holder for one saved search, passed between activities in intent extras.
 */
package jp.r246.twicca.savedsearches;

import java.io.Serializable;

public final class SavedSearch implements Serializable
{
	public long id;
	public long createdAt;
	public String name;
	public String query;
	public String url;
}
