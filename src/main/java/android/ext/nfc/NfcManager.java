package android.ext.nfc;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;

public class NfcManager {

    /** Shares uri by Android Beam while the activity is in front; null shares nothing. */
    public static void setNdefPushMessage(Activity activity, Uri uri) {
        // Beam is gone from API 34 on
        if (Build.VERSION.SDK_INT >= 34) {
            return;
        }
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.setNdefPushMessage(uri != null ? new NdefMessage(NdefRecord.createUri(uri)) : null, activity);
        }
    }
}
