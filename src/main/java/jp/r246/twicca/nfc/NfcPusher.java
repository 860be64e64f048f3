package jp.r246.twicca.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;

/**
 * Handles AndroidBeam / NFC message pushing.
 *
 * Nothing is sent while the URL is "null".
 */
public final class NfcPusher {

    /**
     * The URL to send.
     */
    public String url;

    /**
     * An "Application" launched to consume the URL, or "null" to run default app.
     */
    String appPackage;

    private NfcAdapter adapter;

    /**
     * Creates a NfcPusher and attaches it to the Activity.
     *
     * @param activity The base activity.
     */
    public NfcPusher(Activity activity) {
        // getDefaultAdapter returns null on devices without NFC, so the callback is registered
        // only when an adapter exists.
        adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.setNdefPushMessageCallback(new NfcMessageCallback(this), activity);
        }
    }

    /**
     * Sets an url to send via NFC.
     *
     * @param url  URL to send.
     */
    public final void setUrl(String url) {
        this.url = url;
        // Each new URL clears any previously set package, so a stale application record is never
        // sent with a different URL.
        this.appPackage = null;  // <-- null, run default app!
    }

}
