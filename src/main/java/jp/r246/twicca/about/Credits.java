/*
 * Holds the HTML fragment for each credit tier, with null meaning the tier is empty.
 */
package jp.r246.twicca.about;

public final class Credits {
    final CreditsTask loader;
    String high;
    String mid;
    String low;
    String lowExtra;
    String thanks1;
    String thanks2;
    String thanks3;

    public Credits(CreditsTask creditsTask) {
        this.loader = creditsTask;
    }
}
