/*
 * Keeps one process-wide list of SavedSearch objects plus a loaded flag, created lazily by
 * getInstance and shared by SavedSearchDialog and the create and destroy tasks.
 */
package jp.r246.twicca.savedsearches;

import java.util.ArrayList;

public final class SavedSearchCache
{
	private static SavedSearchCache instance;

	public ArrayList searches;
	public boolean loaded;

	private SavedSearchCache()
	{
		this.searches = new ArrayList();
		this.loaded = false;
	}

	public static SavedSearchCache getInstance()
	{
		if (instance == null)
		{
			instance = new SavedSearchCache();
		}

		return instance;
	}

	public final void removeSearch(long searchId)
	{
		// Removes only the first entry whose id matches; an unknown id leaves the list unchanged.
		short i = 0;

		while (i < this.searches.size())
		{
			if (((SavedSearch)this.searches.get(i)).id == searchId)
			{
				this.searches.remove(i);
				break;
			}

			++i;
		}
	}

	public final void addSearch(SavedSearch savedSearch)
	{
		this.searches.add(savedSearch);
	}

	public final void clear()
	{
		this.searches.clear();
		// Resetting loaded as well means the next SavedSearchDialog start fetches the list again.
		this.loaded = false;
	}
}
