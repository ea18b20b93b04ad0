package com.packetzoom.speed;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Logs the mobile signal level (0 none to 4 great) while the app is in the foreground.
 */
class SignalStrengthListener extends PhoneStateListener {

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        PZLog.d("libpz", "signal level " + signalStrength.getLevel());
    }
}
