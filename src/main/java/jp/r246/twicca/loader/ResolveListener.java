package jp.r246.twicca.loader;

/**
 * Exactly one of the two methods is called per resolve, and only if the task was not cancelled.
 */
public interface ResolveListener {
	public void onResolved(String resolvedUrl);

	public void onResolveFailed();
}
