/*
 * Receives the credits load result on the UI thread: loaded data or failure.
 */
package jp.r246.twicca.about;

public interface CreditsCallback {
    public void onCreditsLoaded(final Credits credits);
    public void onCreditsFailed();
}
