/*
 * Builds the NDEF message that Android Beam pushes for its NfcPusher, reading the owner's url and
 * appPackage at the moment a push happens.
 */
package jp.r246.twicca.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

final class NfcMessageCallback implements NfcAdapter.CreateNdefMessageCallback {

    final NfcPusher owner;

    NfcMessageCallback(NfcPusher owner) {
        this.owner = owner;
    }

    @Override
    public final NdefMessage createNdefMessage(NfcEvent event) {
        // A null url yields a null message, so nothing is pushed. Without a package only the URI
        // record is sent; otherwise an application record follows it, so that app is opened on the
        // receiving device.
        return owner.url == null ? null
                : owner.appPackage == null
                ? new NdefMessage(new NdefRecord[] {
                        NdefRecord.createUri(owner.url)
                    })
                : new NdefMessage(new NdefRecord[] {
                        NdefRecord.createUri(owner.url),
                        NdefRecord.createApplicationRecord(owner.appPackage)
                    });
    }

}
